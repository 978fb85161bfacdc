package unnamed;

/**
 * Names the handset the MIDlet runs on.
 */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    /**
     * The microedition.platform property, or "unknown".
     */
    public static String detect() {
        String platform = System.getProperty("microedition.platform");
        return platform == null || platform.length() == 0 ? "unknown" : platform;
    }
}

package unnamed;

/**
 * Static container for client configuration.
 */
public final class Config {

    /**
     * These are plain public statics. Any write changes the value for the whole program, and
     * nothing in this class stores them.
     */
    public static boolean verbose = false;

    public static boolean silent = false;

    public static int retryCount = 0;

    /**
     * Name and version of Yapp client.
     */
    public static String version = "Yapp! beta 2.11";

    public static int timeout = 0;

    public static String proxyHost = "";

    public static int proxyPort = 0;

    public static boolean autoConnect = true;

    public static boolean soundEnabled = true;
    public static int mode = 0;

    /**
     * Server connection URL.
     */
    public static String serverUrl = "socket://localhost:6666";

    public static boolean fullScreen = true;
    public static short colorScheme = 0;

}

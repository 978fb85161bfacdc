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

    /**
     * Hex modulus of the server's public key from the JAD property Key; null keeps the built-in key.
     */
    public static String serverKey = null;

    public static int protocolVersion = 0;

    /**
     * Yapp! Live id of the logged-in user; every packet carries it, "" before login.
     */
    public static String userName = "";

    public static int connectFailures = 0;

    public static int platform = 0;

    public static String device = "";

    public static boolean pimAvailable = false;

    public static boolean cameraAvailable = false;

    /**
     * False once the sms://:10000 push connection is found registered.
     */
    public static boolean smsPush = true;

    /**
     * Key code of the right soft key, which goes back.
     */
    public static int backKey = -7;

    public static boolean fullScreen = true;
    public static short colorScheme = 0;

}

package unnamed;

/**
 * Debug output to the console.
 */
public final class Log {
    private Log() {
    }

    public static void print(String text) {
        System.out.println(text);
    }
}

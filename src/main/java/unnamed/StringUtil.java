package unnamed;

import java.util.Vector;

/**
 * String helpers that CLDC lacks, and the platform guess from the system properties.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /**
     * Splits on every occurrence of separator, keeping empty pieces. "a\t\tb" gives a, "", b.
     */
    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int index;
        while ((index = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, index));
            start = index + separator.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static String join(String[] parts, String separator) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; parts != null && i < parts.length; i++) {
            if (i > 0) sb.append(separator);
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * Platform code from microedition.platform: 1 Nokia, 2 Sony Ericsson, 3 Motorola, 4 Samsung,
     * 5 Siemens, 0 anything else.
     */
    public static int detectPlatform() {
        String platform = System.getProperty("microedition.platform");
        if (platform == null) return 0;
        platform = platform.toLowerCase();
        String[] names = {"nokia", "sonyericsson", "moto", "samsung", "siemens"};
        for (int i = 0; i < names.length; i++) {
            if (platform.indexOf(names[i]) >= 0) return i + 1;
        }
        return 0;
    }
}

package de.cm.osm2po.misc;

import java.util.Locale;

public final class Utils {

    private Utils() {
    }

    /**
     * Keeps head and tail of a longer string around "...", max characters in all. Example:
     * ("abcdefghij", 7) gives "ab...ij".
     */
    public static String stringCropMid(String s, int max) {
        if (s.length() <= max) {
            return s;
        }
        int tail = (max - 3) / 2;
        int head = max - 3 - tail;
        return s.substring(0, head) + "..." + s.substring(s.length() - tail);
    }

    /**
     * Four decimals with a point, whatever the default locale.
     */
    public static String DF4(double d) {
        return String.format(Locale.ROOT, "%.4f", d);
    }
}

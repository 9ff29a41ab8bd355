/*
 * Formats byte, int, short and long arrays as strings. Each method forwards its array unchanged to
 * the matching ArrayFormat method.
 */
package app.format;

public final class ArrayStrings extends ArrayFormat {
    public static String bytesToString(byte[] value) {
        return ArrayFormat.formatBytes(value);
    }

    public static String intsToString(int[] value) {
        return ArrayFormat.formatInts(value);
    }

    public static String shortsToString(short[] value) {
        return ArrayFormat.formatShorts(value);
    }

    public static String longsToString(long[] value) {
        return ArrayFormat.formatLongs(value);
    }
}

/*
 * Formats a string's hashCode as zero-padded lowercase hex.
 */
package app.util;

public class HashUtils {

    public static String hexHash(String text, int len) {
        // Example: "a" has hashCode 97, so len 4 gives "0061".
        return String.format("%0" + len + "x",text.hashCode());
    }

}

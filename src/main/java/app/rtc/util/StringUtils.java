/*
 * Returns true for a null or zero-length string; a whitespace-only string counts as non-empty.
 */
package app.rtc.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

}

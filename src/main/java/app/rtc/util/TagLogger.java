/*
 * Writes a debug line through the file logger with the tag prefixed by "kewl-", so tag "A" appears
 * as [kewl-A][D]/.
 */
package app.rtc.util;

public class TagLogger {

    public static void log(String tag, final String msg) {
        FileLogger.logDebug("kewl-" + tag, msg);
    }

}

/*
 * Sends engine log lines either to the file logger or to Logging.d, depending on debugEnabled.
 * Each line is formatted as "[tag]-[thread]  msg". startLogging must run for file-bound lines to
 * reach disk; until then they are buffered.
 */
package app.rtc.util;

import com.lanvitor.rtc.internal.src.Logging;

import app.config2.AppInfo;

public class RtcEngineLogger {
    private static final String LOG_TAG = "LMRtcEngineTag";
    public static boolean debugEnabled = true;

    public static void setDebugEnabled(String vendor) {
        // File logging stays on only when the vendor check returns true for the given vendor;
        // otherwise lines go to Logging.d.
        debugEnabled = AppInfo.VendorCheck.isZego(vendor);
    }

    public static void startLogging() {
        FileLogger.getInstance().initAsync();
    }

    public static void log(String tag, String s) {
        if (debugEnabled) {
            // For tag "Mic", thread "main" and message "on", the file line is
            // "[LMRtcEngineTag][D]/ [Mic]-[main]  on".
            FileLogger.logDebug(LOG_TAG, "["+tag+"]-["+Thread.currentThread().getName()+"]  "+s);
        } else {
            Logging.d(LOG_TAG, "["+tag+"]-["+Thread.currentThread().getName()+"]  "+s);
        }
    }
}

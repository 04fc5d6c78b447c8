package device.util;

import android.util.Log;

/**
 * The SDKs' debug log: lines are written only while debug mode is on (Reporter.setDebug).
 */
public class DebugLog {

    public static final String TAG = "DalneLio";

    public static volatile boolean debug = false;

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        DebugLog.debug = debug;
    }

    public static void log(String message) {
        log(TAG, message);
    }

    public static void log(String tag, String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }
}

package orion.base.core.util;

import android.util.Log;

import device.util.DebugLog;

/**
 * The crash SDK's log: information only in debug mode, warnings and throwables always.
 */
public class Logger {

    public static final String TAG = "OrionHawk";

    public static void logInfo(String message) {
        DebugLog.log(TAG, message);
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }

    public static void logThrowable(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}

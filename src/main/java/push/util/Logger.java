/*
 * Wraps android.util.Log under the CMPushSDK tag and drops each message unless CMPushSDK.isDebug()
 * is true at the moment of the call.
 */
package push.util;

import android.util.Log;

import com.cmcm.sdk.push.api.CMPushSDK;

/**
 * The push SDK's log, written only while CMPushSDK is in debug mode.
 */
public class Logger {
    public static final String TAG = "CMPushSDK";

    public static void debug(String msg) {
        if (CMPushSDK.isDebug()) {
            Log.d(TAG, msg);
        }
    }

    public static void info(String msg) {
        if (CMPushSDK.isDebug()) {
            Log.i(TAG, msg);
        }
    }

    public static void error(String msg) {
        if (CMPushSDK.isDebug()) {
            Log.e(TAG, msg);
        }
    }

    /**
     * Same as debug.
     */
    public static void log(String msg) {
        debug(msg);
    }
}

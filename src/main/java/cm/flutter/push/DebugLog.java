/*
 * Writes messages to logcat at error level only while enabled is true.
 */
package cm.flutter.push;

import android.util.Log;

public class DebugLog {
    public static boolean enabled = false;
    public static void log(String tag, String log) {
        if (enabled) {
            Log.e(tag, log);
        }
    }
}

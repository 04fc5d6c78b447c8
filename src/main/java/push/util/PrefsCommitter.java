/*
 * Writes an editor's changes with apply, which queues the disk write without blocking the caller.
 */
package push.util;

import android.content.SharedPreferences;

public class PrefsCommitter {
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}

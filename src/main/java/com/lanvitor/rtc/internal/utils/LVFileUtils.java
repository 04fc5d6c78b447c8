package com.lanvitor.rtc.internal.utils;

import android.content.Context;

import java.io.File;

/**
 * The directory of the engine's "linkv_*" log files.
 */
public class LVFileUtils {
    public static final String LOG_DIR = "linkv_log";

    /**
     * Returns the log directory in the app's files, created if needed, or null when there is no
     * context or it cannot be created.
     */
    public static File getLogFileDir(Context context) {
        if (context == null) {
            return null;
        }
        File dir = new File(context.getFilesDir(), LOG_DIR);
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }
}

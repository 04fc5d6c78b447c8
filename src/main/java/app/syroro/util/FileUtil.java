package app.syroro.util;

import android.content.Context;

import java.io.File;

public class FileUtil {
    /**
     * The folder subPath under the app's cache dir, created when missing.
     */
    public static File getCacheFile(Context context, String subPath) {
        File dir = new File(context.getCacheDir(), subPath);
        dir.mkdirs();
        return dir;
    }
}

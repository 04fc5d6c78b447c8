package app.support;

import android.content.Context;

import java.io.File;

/**
 * Event files are written to one directory and read from another: the read directory takes over
 * the written files only once it is empty, so clearing a sent batch never deletes an unsent file.
 */
public class StorageDirs {

    public static File getWriteDir(Context context, String prefix) {
        return dir(context, prefix + "write");
    }

    public static File getReadDir(Context context, String prefix) {
        File read = dir(context, prefix + "read");
        File write = dir(context, prefix + "write");
        if (read == null || write == null) {
            return read;
        }
        String[] held = read.list();
        File[] written = write.listFiles();
        if (held != null && held.length == 0 && written != null) {
            for (File file : written) {
                file.renameTo(new File(read, file.getName()));
            }
        }
        return read;
    }

    public static boolean isAvailable(Context context) {
        File files = context.getFilesDir();
        return files != null && files.isDirectory() && files.canWrite();
    }

    private static File dir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        return dir.mkdirs() || dir.isDirectory() ? dir : null;
    }
}

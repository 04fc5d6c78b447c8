package device.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import android.content.Context;

/**
 * Crash reports kept as files until they are uploaded, named so that they list oldest first.
 */
public class ReportStorage {

    public static final String SUFFIX = ".report";

    public final File dir;

    public ReportStorage(Context context, String dir) {
        this.dir = new File(context.getFilesDir(), dir);
    }

    public File save(String report) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, System.currentTimeMillis() + "_" + UUID.randomUUID() + SUFFIX);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(report.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } finally {
            out.close();
        }
        return file;
    }

    public File[] list() {
        File[] files = dir.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    public byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}

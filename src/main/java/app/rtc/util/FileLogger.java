/*
 * Writes log lines to a set of rotating files, doing all file work on the single LogExecutor
 * thread. Lines that arrive before the file handler exists are held in a capped in-memory buffer
 * and written out once initAsync has built the handler, so initAsync must run for anything to
 * reach disk. The log directory comes from the app's external files directory when storage is
 * mounted, then the app data directory, then the cache directory. A custom formatter stamps each
 * line with the time of formatting. One shared instance is used through getInstance.
 */
package app.rtc.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import app.AppContext;

public class FileLogger {
    public Logger logger = null;
    public static SimpleDateFormat dateFormat;
    public FileHandler fileHandler = null;
    public static File logDir;

    public static SimpleDateFormat setDateFormat(SimpleDateFormat dateFormat) {
        FileLogger.dateFormat = dateFormat;
        return dateFormat;
    }

    public static SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    /**
     * Returns null when there is no context (the NullPointerException is caught) or when the
     * platform call throws.
     */
    public static File getExternalDir() {
        File dataDir = null;
        try {
            dataDir = AppContext.getContext().getExternalFilesDir(null);
        } catch (NullPointerException | SecurityException | ArrayIndexOutOfBoundsException e) {
        }
        return dataDir;
    }


    /**
     * Returns a path ending in a separator, or null only when no context is available.
     */
    public static String getLogRootPath() {
        String logPath = null;

        Context context = AppContext.getContext();
        if (context == null) {
            return null;
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalDir = getExternalDir();
            if (externalDir != null) {
                if (!externalDir.exists()) {
                    externalDir.mkdirs();
                }
                logPath = withTrailingSeparator(externalDir.getPath());
            }
            if (logPath != null) {
                final File sdlogDir = new File(logPath);
                // mkdir returns false for an existing directory, so the exists check, not the
                // return value, decides whether the external path is kept.
                sdlogDir.mkdir();
                if (!sdlogDir.exists()) {
                    logPath = null;
                }
            }
        }
        // Reached when storage is not mounted, no external directory was found, or it could not be
        // created.
        if (logPath == null) {
            logPath = withTrailingSeparator(context.getApplicationInfo().dataDir);
        }

        return logPath;
    }

    public static FileLogger instance = new FileLogger();

    public static synchronized FileLogger getInstance() {
        return FileLogger.instance;
    }


    /**
     * The cache directory is only consulted when the root path is null or empty.
     */
    public static String getCacheOrRootPath() {
        String rootPath = getLogRootPath();
        if (!TextUtils.isEmpty(rootPath)) {
            return rootPath;
        }
        Context context = AppContext.getContext();
        File cacheDir = context.getCacheDir();
        if (cacheDir != null) {
            return cacheDir.getAbsolutePath();
        }
        return null;
    }


    /**
     * The directory is computed once and cached in a static field, so later storage changes do not
     * move it.
     */
    public static File getLogDir() {
        if (logDir == null) {
            logDir = new File(getCacheOrRootPath(), "cmbeam");
        }
        return logDir;
    }

    public static class LogFormatter extends SimpleFormatter {

        public LogFormatter() {
        }

        @Override
        public synchronized String format(LogRecord record) {
            // The date format is created lazily and shared through a static field; format is
            // synchronized on this formatter instance.
            if (getDateFormat() == null) {
                setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US));
            }
            StringBuilder sb = new StringBuilder();
            Throwable thrown = record.getThrown();
            long time = System.currentTimeMillis();
            if (thrown != null) {
                sb.append(String.format("%s [%s] [%s]: %s\n%s\n"
                        , "" + time
                        , "" + FileLogger.getDateFormat().format(time)
                        , "" + record.getMillis(), record.getMessage(), thrown.toString()));
            } else {
                sb.append(String.format("%s [%s] [%s]: %s\n"
                        , "" + time
                        , "" + FileLogger.getDateFormat().format(time)
                        , "" + record.getMillis(), record.getMessage()));
            }
            return sb.toString();
        }
    }


    /**
     * Only the first initAsync call schedules initialization; later calls return even if that
     * attempt left logger null.
     */
    public volatile boolean initScheduled = false;
    public ArrayList<String> pendingLines = new ArrayList<String>();
    /**
     * appendPending rejects a line only once the size is above this value, so the buffer can hold
     * up to 501 lines.
     */
    private static final int MAX_PENDING_LINES = 500;

    public FileLogger() {
    }

    public void initAsync() {
        if (initScheduled) {
            return;
        }
        initScheduled = true;

        // Because LogExecutor runs tasks one at a time in order, writes queued after this task
        // already see the logger. Writes queued earlier run first and are buffered, then flushed
        // here.
        LogExecutor.execute(() -> {
            try {
                if (logger == null) {
                    initFileHandler();
                    if (logger != null) {
                        flushPending();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Writes buffered lines in arrival order, then empties the buffer; does nothing until the
     * logger exists.
     */
    public final synchronized void flushPending() {
        if (logger == null) {
            return;
        }
        if (pendingLines.isEmpty()) {
            return;
        }

        for (String line : pendingLines) {
            logger.info(line);
        }
        pendingLines.clear();
    }

    public final synchronized void appendPending(String line) {
        if( pendingLines.size() > MAX_PENDING_LINES){
            return;
        }

        if (TextUtils.isEmpty(line)) {
            return;
        }
        // The suffix records when the line was buffered, since it reaches the file later, e.g.
        // "msg" becomes "msg currentTimeMillis 1234".
        line += " currentTimeMillis " + System.currentTimeMillis();
        pendingLines.add(line);
    }


    public final void writeAsync(final String line) {
        // The logger is checked twice because appendPending can run while it is still null;
        // exceptions from either path are swallowed.
        LogExecutor.execute(() -> {
            try {
                if (logger == null) {
                    appendPending(line);
                }
                if (logger != null) {
                    logger.info(line);
                }
            } catch (Exception e) {
            }
        });
    }

    /**
     * synchronized, so concurrent callers build the handler once; any failure resets both fields
     * to null so later writes keep buffering.
     */
    public final synchronized void initFileHandler() {
        if (logger != null) {
            return;
        }
        try {
            if (!getLogDir().exists()) {
                if (getLogDir().mkdirs()) {
                    // Printed only when the directory was newly created by this call.
                    System.err.println("CM LOG");
                }
            }

            LogFormatter logFormatter = new LogFormatter();
            String logFileName = "/cmlivesdk_%g.txt";

            // %g is the generation number, so files rotate through cmlivesdk_0.txt to
            // cmlivesdk_7.txt, each capped at 1048576 bytes. Append mode keeps earlier content
            // across restarts.
            fileHandler = new FileHandler(getLogDir().getAbsolutePath() + logFileName, 1024 * 1024, 8, true);

            fileHandler.setLevel(Level.ALL);
            fileHandler.setFormatter(logFormatter); // 将格式附加至FileHandler

            // The named logger keeps its default parent handlers, so records also go wherever the
            // root logger sends them.
            logger = Logger.getLogger("cmlivesdk");
            logger.addHandler(fileHandler);

        } catch (Exception e) {
            logger = null;
            fileHandler = null;
        }
    }

    /**
     * For example, "/data/app" becomes "/data/app/" and a path already ending in the separator is
     * unchanged. A null or empty path yields the bare separator.
     */
    public static String withTrailingSeparator(String path) {
        if (TextUtils.isEmpty(path)) {
            return File.separator;
        }

        char lastChar = path.charAt(path.length() - 1);
        if (lastChar != File.separatorChar) {
            path += File.separatorChar;
        }
        return path;
    }

    public static void logDebug(String tag, final String msg) {
        // For tag "X" and message "hi" the line is "[X][D]/ hi".
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(tag).append("]");
        sb.append("[D]/");
        sb.append(" ").append(msg);
        FileLogger.getInstance().writeAsync(sb.toString());
    }
}

/*
 * Uploads either a single file or a zip of the log directory to a server through LVFileUploader on
 * new background threads, using one shared instance. startUploadFile allows only one upload at a
 * time through the isUploading flag, which is set under the instance lock and cleared by the
 * worker thread. startUploadLog neither checks nor sets that flag. It selects files whose names
 * start with "linkv_", zips them into a timestamped archive in a "tmp" subfolder, uploads the
 * archive, then empties and removes that subfolder. Both entry points return true once work has
 * started, not when the upload succeeds.
 */
package com.lanvitor.rtc.internal.network;

import android.content.Context;
import android.text.TextUtils;

import com.lanvitor.rtc.internal.src.Logging;
import com.lanvitor.rtc.internal.utils.LVFileUtils;
import com.lanvitor.rtc.internal.utils.LVTimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 上传文件管理类
 */
public class LVUploadManager {
    public static final String TAG = "LVUploadManager";

    /**
     * volatile so that the reset done on the worker thread is visible to later callers checking it
     * under the lock.
     */
    public volatile boolean isUploading = false;

    /**
     * Evaluated once when this class is initialized, so it reflects IS_TEST_ENV at that moment;
     * later calls to LVNetHelper.setUseTestEnv do not change the log upload host.
     */
    public static final String URL_FILE_UPLOAD = LVNetHelper.getUploadLogUrl();

    public static final String DIR_LOG_TEMP = "tmp";

    public static LVUploadManager instance = new LVUploadManager();

    public static LVUploadManager getInstance() {
        return instance;
    }

    /**
     * 上传文件
     * @param filePath 文件地址
     * @param uploadUrl 上传地址
     * @param serverDomain 代理ip
     * @param params 参数
     * @return 是否成功
     */
    public boolean startUploadFile(String filePath, String uploadUrl, String serverDomain, Map<String, String> params) {
        // Returns false for a path that does not exist or that names a directory, without starting
        // a thread.
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            return startUploadFile(file, uploadUrl, serverDomain, params);
        }

        return false;
    }

    private synchronized boolean startUploadFile(File file, final String uploadUrl, final String serverDomain, final Map<String, String> params) {
        // The check and the set happen under the instance lock, so two concurrent callers cannot
        // both start. Any call made while a worker is running gets false.
        if (isUploading || TextUtils.isEmpty(uploadUrl) || file == null || !file.exists()) {
            return false;
        }

        isUploading = true;
        new Thread() {
            @Override
            public void run() {
                super.run();

                LVFileUploader.upload(uploadUrl, serverDomain, file, params);

                // Cleared only after upload returns, whatever its result, which lets the next
                // startUploadFile call begin.
                isUploading = false;
            }
        }.start();

        return true;
    }

    /**
     * 上传日志
     * @param context context
     * @param params 参数
     * @return 是否成功
     */
    public boolean startUploadLog(final Context context, final Map<String, String> params) {
        Logging.d(TAG, "startUploadLog: method called.");
        final File logDir = LVFileUtils.getLogFileDir(context);
        if (logDir == null || !logDir.exists()) {
            Logging.e(TAG, "startUploadLog: log dir does not exist.");
            return false;
        }

        // getLogFiles returns null when nothing matches, so an empty log directory makes this
        // method return false.
        final File[] logFiles = getLogFiles(logDir.getPath(), new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("linkv_");
            }
        });
        if (logFiles == null || logFiles.length == 0) {
            Logging.e(TAG, "startUploadLog: log file does not exist.");
            return false;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The archive name is built from LVTimeUtils day and time strings with the
                    // same "linkv_" prefix and a .zip suffix.
                    String fileName = "linkv_" + LVTimeUtils.getDayTime() + "_" + LVTimeUtils.getTime() + ".zip";
                    // 临时文件夹，用于放置压缩文件
                    final File tmpDir = new File(addSlash(logDir.getPath()) + DIR_LOG_TEMP);
                    // If the folder cannot be created, the thread only logs and stops; the caller
                    // has already received true.
                    if (!tmpDir.exists() && !tmpDir.mkdirs()) {
                        Logging.e(TAG, "startUploadLog: create dir failed, dir: " + tmpDir.getAbsolutePath());
                        return;
                    }
                    // 创建压缩文件
                    File logFile = new File(addSlash(tmpDir.getAbsolutePath()) + fileName);
                    if (!logFile.exists()) {
                        logFile.createNewFile();
                    }
                    // 创建压缩文件输出流
                    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(logFile));
                    // One reusable 1 MiB buffer copies each log into its zip entry in chunks.
                    final int byteLen = 1024 * 1024;
                    byte[] buffer = new byte[byteLen];
                    // Entries use bare file names, so the archive is flat. The "tmp" subfolder is
                    // never picked up because its name lacks the "linkv_" prefix.
                    for (final File log : logFiles) {
                        ZipEntry ze = new ZipEntry(log.getName());
                        FileInputStream is = new FileInputStream(log);
                        zos.putNextEntry(ze);
                        int count = 0;
                        while ((count = is.read(buffer)) != -1) {
                            zos.write(buffer, 0, count);
                        }
                        is.close();
                        zos.closeEntry();
                    }
                    zos.finish();
                    zos.close();
                    Logging.d(TAG, "startUploadLog: create zip file success, path: " + logFile.getAbsolutePath());
                    // 上传压缩文件
                    boolean result = LVFileUploader.upload(URL_FILE_UPLOAD, "", logFile, params);
                    Logging.d(TAG, "startUploadLog: upload zip file result: " + result);
                    // 删除文件
                    File[] files = tmpDir.listFiles();
                    for (File file : files) {
                        file.delete();
                    }
                    tmpDir.delete();
                } catch (Exception e) {
                    // Any I/O error ends this run with a log entry only; the caller is not
                    // informed.
                    Logging.e(TAG, "startUploadLog: ", e);
                }
            }
        });
        thread.start();
        return true;
    }

    /**
     * Returns null rather than an empty array when the directory is missing or no names match.
     * Names are sorted in descending string order, so "linkv_1" and "linkv_2" come back as
     * linkv_2, then linkv_1.
     */
    public static File[] getLogFiles(String logDir, FilenameFilter filenameFilter) {
        File dir = new File(logDir);
        if (!dir.exists()) {
            return null;
        }
        String[] fileNames = dir.list(filenameFilter);
        if (fileNames == null || fileNames.length == 0) {
            return null;
        }
        Arrays.sort(fileNames, (o1, o2) -> o2.compareTo(o1));

        File[] files = new File[fileNames.length];
        String prepend = addSlash(logDir);
        for (int i = 0; i < fileNames.length; i++) {
            files[i] = new File(prepend + fileNames[i]);
        }
        return files;
    }

    /**
     * Guarantees a trailing separator so that names can be appended directly. For example,
     * "/a/logs" becomes "/a/logs/", "/a/logs/" is unchanged, and null or "" gives just the
     * separator.
     */
    public static String addSlash(String logDir) {
        if (TextUtils.isEmpty(logDir)) {
            return File.separator;
        }
        if (logDir.charAt(logDir.length() - 1) != File.separatorChar) {
            return logDir + File.separatorChar;
        }
        return logDir;
    }
}

/*
 * Keeps each event as its own AES-encrypted file named "table_process_uuid_millis.ich" in a
 * StorageDirs directory chosen by the configured prefix. Writes use getWriteDir, while reads,
 * trimming and wiping use getReadDir. readAll decrypts every file back into a JSONObject.
 * deleteExpired uses the millisecond value in each file name to remove the oldest files once the
 * directory reaches the file cap.
 */
package e.b.a.k.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.support.AesCipher;
import app.support.DirUtil;
import app.support.FileUtil;
import app.support.ProcessUtil;
import app.support.StorageDirs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * File data manager
 */
public class FileDataManager {

  /**
   * The greedy ".*" makes the group capture the digits after the last underscore before "ich";
   * "t_p_u_12345.ich" yields 12345.
   */
  private static Pattern FILE_NAME_PATTERN = Pattern.compile(".*_(\\d+).ich");

  /**
   * Orders by ascending timestamp, so the PriorityQueue polls the oldest file first.
   */
  private static Comparator<FileEntry> COMPARATOR = new Comparator<FileEntry>() {
    @Override public int compare(FileEntry lhs, FileEntry rhs) {
      return Long.compare(lhs.getTimestamp(), rhs.getTimestamp());
    }
  };

  private Context context;

  private ConfigProvider configProvider = new ConfigProvider();

  private final AesCipher cipher;

  /**
   * Get the timestamp from the file name
   */
  private static long parseTimestamp(String fileName) {
    // Stays 0 for names that don't match, so such files sort first and are deleted first.
    long timestamp = 0;
    //noinspection CatchMayIgnoreException
    try {
      Matcher matcher = FILE_NAME_PATTERN.matcher(fileName);
      if (matcher.matches()) {
        timestamp = Long.parseLong(matcher.group(1));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return timestamp;
  }

  /**
   * Constructor.
   *
   * @param context A Context object for current application,you can get it by calling {@link
   * Context#getApplicationContext() Context.getApplicationContext()}
   */
  FileDataManager(Context context) {
    this.context = context;

    cipher = new AesCipher();
  }

  /**
   * Save the event, return true if the save is successful
   */
  boolean saveEvent(AnalyticsEvent event) {
    String jsonString = event.getJson();
    // An empty JSON string returns false without touching disk; the bytes use the platform default
    // charset.
    return !TextUtils.isEmpty(jsonString) && writeFile(jsonString.getBytes(), event.getTableName());
  }

  /**
   * Delete old files.
   */
  void deleteExpired() {
    File dir = StorageDirs.getReadDir(context, configProvider.getConfig().getFilePrefix());
    if (dir == null) {
      return;
    }

    File[] files = dir.listFiles();

    // Acts only when the entry count reaches getMaxFiles() (2000); with 2100 files, the 500
    // (getBatchSize()) oldest are removed, leaving 1600. The count includes subdirectories, but
    // only regular files are queued.
    if (files != null && files.length >= configProvider.getConfig().getMaxFiles()) {
      // The capacity is only an initial size; the queue grows to hold every file.
      Queue<FileEntry> events = new PriorityQueue<>(configProvider.getConfig().getMaxFiles(),
        COMPARATOR);

      for (File file : files) {
        if (file.isFile()) {
          events.add(new FileEntry(parseTimestamp(file.getName()), file));
        }
      }

      // Stops early if fewer files than the batch size were queued.
      for (int i = configProvider.getConfig().getBatchSize(); i > 0; i--) {
        FileEntry entry = events.poll();
        if (entry == null) {
          return;
        }
        entry.getFile().delete();
      }
    }
  }

  /**
   * Write the data to a file.
   *
   * @param data the data need to write.
   * @param tableName the table name.
   * @return true is success, otherwise is fail.
   */
  private boolean writeFile(byte[] data, String tableName) {
    if (data == null) {
      return false;
    }

    File dir = StorageDirs.getWriteDir(context, configProvider.getConfig().getFilePrefix());

    if (dir == null) {
      return false;
    }

    if (data.length <= 0) {
      return false;
    }

    try {
      FileUtil fileUtil = new FileUtil();
      String fileNameHead = buildFileName(tableName);

      StringBuffer fileBuilder = new StringBuffer();
      // The millisecond value goes last so parseTimestamp's pattern can read it back; the UUID
      // keeps names unique within one millisecond.
      fileBuilder.append(fileNameHead)
        .append('_')
        .append(UUID.randomUUID().toString())
        .append('_')
        .append(System.currentTimeMillis())
        .append(".ich");
      // Encrypted with the same cipher instance that readAll uses to decrypt.
      return fileUtil.writeFile(dir.getAbsolutePath(), fileBuilder.toString(),
        cipher.encrypt(data));
    } catch (IOException e) {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Read all event data from the file collection.
   */
  List<JSONObject> readAll() {
    List<JSONObject> eventList = new ArrayList<>();

    try {
      File dir = StorageDirs.getReadDir(context, configProvider.getConfig().getFilePrefix());

      if (dir == null) {
        return eventList;
      }

      File[] files = dir.listFiles();

      if (files == null || files.length == 0) {
        return eventList;
      }

      for (File file : files) {
        // A file that can't be read is logged and skipped, but one that fails to decrypt or parse
        // still adds an empty JSONObject to the batch.
        byte[] fileData = FileUtil.readFile(file);
        if (fileData != null) {
          JSONObject jsonObject = new JSONObject();
          try {
            byte[] content = cipher.decrypt(fileData);
            jsonObject = new JSONObject(new String(content));
          } catch (Exception e) {
            e.printStackTrace();
          }
          eventList.add(jsonObject);
        } else {
          Log.e("FileDataManager", "file is null, file name = " + file.getName());
        }
      }
    } catch (Exception exp) {
      // Any other failure returns the events gathered so far.
      exp.printStackTrace();
    }

    return eventList;
  }

  /**
   * Clean up all files
   */
  void clearAll() {

    File dir = StorageDirs.getReadDir(context, configProvider.getConfig().getFilePrefix());
    if (dir == null) return;
    // Removes the whole read directory, not just the files readAll returned.
    DirUtil.deleteDirectory(dir.getPath());
  }

  private String buildFileName(String tableName) {
    StringBuffer fileNameHead = new StringBuffer();
    // Yields "tableName_processName", the head of every event file name.
    return fileNameHead.append(tableName).append('_').append(ProcessUtil.getProcessName()).toString();
  }

  /**
   * Defines a class in which timestamps are associated with File objects.
   */
  private class FileEntry {
    private long timestamp;
    private File file;

    FileEntry(long timestamp, File file) {
      this.timestamp = timestamp;
      this.file = file;
    }

    long getTimestamp() {
      return timestamp;
    }

    File getFile() {
      return file;
    }
  }
}

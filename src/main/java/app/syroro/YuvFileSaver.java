/*
 * Writes raw YUV frames to a file in the app cache on one background HandlerThread, reached
 * through a single lazily made instance. startSaving starts the thread once and raises the saving
 * flag; writeYuv posts each frame to the thread, where the first frame opens a file named from its
 * size and timestamp; stopSaving lowers the flag and posts the flush and close, so filePath and
 * outputStream are touched only on that thread.
 */
package app.syroro;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import app.syroro.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class YuvFileSaver {

  public static YuvFileSaver instance;

  public Handler handler = null;

  public BufferedOutputStream outputStream = null;

  public HandlerThread handlerThread = null;

  public static Boolean enabled = true;

  public AtomicBoolean saving = new AtomicBoolean(false);

  public String filePath;
  public Context context;

  public YuvFileSaver(Context context) {
    this.context = context;
  }

  public void startSaving() {
    startThread();
    saving.set(true);
  }

  public void stopSaving() {
    saving.set(false);
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Clearing the path makes the first frame after a restart open a new file.
          filePath = "";
          if (outputStream != null) {
            try {
              outputStream.flush();
            } catch (IOException e) {
              e.printStackTrace();
            } finally {
              try {
                outputStream.close();
              } catch (IOException e) {
                e.printStackTrace();
              } finally {
                outputStream = null;
              }
            }
          }

        }
      });
    }
  }


  public void writeYuv(final byte[] data, final int length, final int width, final int height, final long timestamp, final boolean isCapture) {
    // data is not copied here; its bytes are read when the posted task runs, and only the first
    // length bytes are written.
    if (!saving.get()) return;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Checked again on the thread so frames still queued when stopSaving ran are dropped.
          if (!saving.get()) return;
          // Only the first frame of a run names the file: width 640, height 480 and timestamp
          // 12345 give w_640_h_480_12345.yuv, and later frames append to it whatever their size.
          if (TextUtils.isEmpty(filePath)) {
            openFile(width, height, timestamp, isCapture);
          }
          // If opening failed the path is empty again, so the frame is dropped and the next frame
          // retries the open.
          if (TextUtils.isEmpty(filePath) || outputStream == null) {
            return;
          }
          try {
            outputStream.write(data, 0, length);
          } catch (IOException e) {
            e.printStackTrace();
            String TAG = "YuvFileSaveManager";
            Log.e(TAG, "saveCaptureYuv2File  write data error! e: " + e.getMessage());
          }
        }
      });
    }
  }


  public final synchronized void startThread() {
    if (handlerThread == null) {
      handlerThread = new HandlerThread("yuv_save");
      handlerThread.start();
      handler = new Handler(handlerThread.getLooper());
    }
  }

  public static YuvFileSaver getInstance(Context context) {
    if (instance == null) {
      instance = new YuvFileSaver(context);
    }
    return instance;
  }


  public final void openFile(int width, int height, long timestamp, boolean isCapture) {
    if (this.context == null) return;

    File parentFile = FileUtil.getCacheFile(this.context, isCapture ? "yuv_cache/capture" : "yuv_cache/remote");

    // If the cache directory is missing or not a directory, filePath stays empty and nothing is
    // opened.
    if (parentFile != null && parentFile.isDirectory()) { filePath = parentFile + "/" + buildFileName(width, height, timestamp); }
    if (TextUtils.isEmpty(filePath)) return;

    File file = new File(filePath);
    if (!file.exists()) {
      try {
        if (!file.createNewFile()) {
          filePath = "";
        }
      } catch (IOException e) {
        e.printStackTrace();
        filePath = "";
      }
    }
    if (!TextUtils.isEmpty(filePath) && file.exists()) {
      try {
        // FileOutputStream without append truncates an existing file of the same name.
        outputStream = new BufferedOutputStream(new FileOutputStream(file));
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        filePath = "";
      }
    }
  }

  public final String buildFileName(int width, int height, long timestamp) {
    return "w_" + width + "_h_" + height + "_" + timestamp + ".yuv";
  }

}

/*
 * Turns RGBA_8888 images from an ImageReader into I420 frames and hands them to observers, using
 * two threads. On the handler thread, processOutput copies each newer image's single plane into
 * rgbaBuffer under bufferLock's write lock and records its timestamp and row stride. A separate
 * feed thread polls every 5 ms, copies rgbaBuffer into feedBuffer under the read lock, then
 * converts it into frameBuffer and calls notifyObservers. start builds the reader and both
 * threads; stopReader tears them down, and setResolution runs stopReader and then start.
 */
package camera.reader;

import android.annotation.TargetApi;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import app.rtc.util.RtcEngineLogger;
import com.cm.cmlivesdk.base.Frame;
import com.ksy.recordlib.service.glrecoder.CameraEncoder2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Read RGBA images from an ImageReader and convert them to I420, then output to registered observers.
 */
@TargetApi(19)
public class I420Reader extends BaseReader implements ImageSource, ImageReader.OnImageAvailableListener {

  /**
   * Volatile because the feed thread reads them for every frame while setResolution writes them
   * from the caller's thread.
   */
  public volatile int width, height;
  /**
   * Set by the image callback under the write lock; feedStride is the copy the feed thread takes
   * under the read lock, so the conversion uses the stride that matches feedBuffer.
   */
  public int imageRowStride = 0;
  public int feedStride = 0;
  /**
   * The feed thread converts only when lastImageTimestamp is greater than lastFedTimestamp, so
   * each copied image is fed at most once.
   */
  public long lastImageTimestamp = 0;
  public long lastFedTimestamp = 0;
  /**
   * These counters only drive periodic logging and the error report after 100 failed acquires.
   */
  public long imageCount = 0;
  public long imageNullCount = 0;
  public long imageSkipCount = 0;
  public long imageCallbackCount = 0;
  public long imageExceptionCount = 0;
  public long readerNonNullCount = 0;

  public ImageReader imageReader;
  public HandlerThread saveThread;
  public Handler saveHandler;
  /**
   * Both are direct buffers reused across frames and reallocated only when too small; rgbaBuffer
   * is filled by the callback thread, feedBuffer by the feed thread.
   */
  public ByteBuffer feedBuffer = null, rgbaBuffer = null;
  public Thread feedThread;
  public ImageFeedRunnable feedRunnable;
  /**
   * One instance is refilled for every frame, so observers always receive the same object.
   */
  public EncodedVideoFrame frameBuffer = new EncodedVideoFrame();

  /**
   * Gates the image callback: resetCounters sets it true, and stopReader clears it before anything
   * else.
   */
  public AtomicBoolean readerOk = new AtomicBoolean(false);
  /**
   * Incremented before each start, so thread names are unique per restart and begin at suffix 2.
   */
  public AtomicInteger threadCounter = new AtomicInteger(1);
  public AtomicBoolean rgbaUpdated = new AtomicBoolean(false);
  public ReentrantReadWriteLock bufferLock = new ReentrantReadWriteLock();
  /**
   * Guarded by bufferLock's write lock so a callback never copies from a reader that stopReader
   * has closed.
   */
  public boolean readerClosed = false;

  public I420Reader(int width, int height) {
    super(5);
    this.width = width;
    this.height = height;
    log("I420Reader()   mWidth: " + this.width + ", mHeight: " + this.height);
  }

  @Override
  public int getHeight() {
    return height;
  }

  @Override
  public Surface getSurface() {
    return imageReader != null ? imageReader.getSurface() : null;
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public void handleFrame(Frame frame) {

  }

  @Override
  public void onImageAvailable(ImageReader reader) {
    // Callbacks from a reader replaced by a restart are ignored and logged.
    if (readerOk.get() && imageReader == reader) {
      processOutput(reader);
    } else if (imageReader != reader) {
      log("onImageAvailable  mReader != reader ,mReader: " + imageReader + ", reader: " + reader);
    }
  }

  @Override
  public void setResolution(int width, int height) {
    log("setResolution  width: " + width + ", height: " + height + ", mWidth: " + this.width + ", mHeight: " + this.height);
    // The old reader and feed thread are torn down before the size fields change, so none of them
    // works at the new size.
    stopReader();
    this.width = width;
    this.height = height;
    start();
  }

  @Override
  public void start() {
    log("onStart  start.");

    threadCounter.incrementAndGet();
    // Up to three images can be held at once; each must be closed to return to the reader.
    imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3);

    saveThread = new HandlerThread("ImageSaver_" + threadCounter.get());
    saveThread.start();
    saveHandler = new Handler(saveThread.getLooper());
    // Callbacks run on saveThread, so processOutput never runs on the caller's thread.
    imageReader.setOnImageAvailableListener(this, saveHandler);

    feedRunnable = new ImageFeedRunnable();
    feedThread = new Thread(feedRunnable, "ImageFeed_" + threadCounter.get());
    feedThread.start();

    resetCounters();
    log("onStart  end.  mImageFeedRunnable: " + feedRunnable);
    super.start();
  }

  @Override
  public void stop() {
    log("onStop  start.");
    stopReader();

    log("onStop  end.");
    super.stop();
  }

  public final void resetCounters() {
    imageCount = 0;
    imageSkipCount = 0;
    imageCallbackCount = 0;
    readerNonNullCount = 0;
    imageExceptionCount = 0;
    imageNullCount = 0;
    readerOk.set(true);
    bufferLock.writeLock().lock();
    readerClosed = false;
    bufferLock.writeLock().unlock();
  }

  public final void convertToI420() {
    // Passes feedStride rather than width*4 because a row may carry padding past its pixels; the
    // result lands in frameBuffer's data.
    CameraEncoder2.rgba2I420(feedBuffer, feedStride, width, height, frameBuffer.getData(), false);
  }

  public final void stopReader() {
    log("stopReader start.");
    // Cleared first so queued callbacks stop acquiring images while teardown proceeds.
    readerOk.set(false);
    if (feedRunnable != null) {
      feedRunnable.cancel();
      feedRunnable = null;
    }
    if (feedThread != null) {
      try {
        // Waits at most one second; a feed thread still running afterwards exits once it next
        // checks its cancelled flag.
        feedThread.join(1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
        log("stopReader  join exception: " + e.getMessage());
      }
      feedThread = null;
    }

    if (imageReader != null) {
      try {
        // The write lock waits out a copy in progress; readerClosed then makes later callbacks
        // skip the copy instead of reading a closed image. A copied image not yet fed is dropped,
        // so the next feed thread never converts it at a new size.
        bufferLock.writeLock().lock();
        rgbaUpdated.set(false);
        imageReader.close();
        readerClosed = true;
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
        log("stopReader  mReader close error!  exception: " + e.getMessage());
      } finally {
        bufferLock.writeLock().unlock();
      }
      imageReader = null;
    }

    if (saveHandler != null) {
      // Drops pending callbacks; quitSafely lets a message already running finish.
      saveHandler.removeCallbacksAndMessages(null);
      saveHandler = null;
    }
    if (saveThread != null) {
      saveThread.quitSafely();
      saveThread = null;
    }
    log("stopReader  end.");
  }

  public final void processOutput(ImageReader reader) {
    Image image = null;
    // Logs on the first callback and then every 100th, since the count is checked before it is
    // incremented.
    if (imageCallbackCount % 100 == 0) {
      log("processOutput  I420Reader imageCallback from " + reader + ", imageCallbackCount=" + imageCallbackCount + ", imageCount=" + imageCount + ", imageSkipCount=" + imageSkipCount +
              ", imageReaderNonNullCount=" + readerNonNullCount + ", imageNullCount=" + imageNullCount + ", imageExceptionCount=" + imageExceptionCount +
              ", mReaderOK=" + readerOk + ", mReader=" + imageReader);
    }
    imageCallbackCount++;

    if (reader != null && readerOk.get()) {
      readerNonNullCount++;

      try {
        // acquireLatestImage skips older queued images and may return null when none is ready.
        image = reader.acquireLatestImage();
        if (image == null) {
          imageNullCount++;
        }
      } catch (RuntimeException e) {
        imageExceptionCount++;
        if (imageExceptionCount % 100 == 0) {
          log("I420Reader acquireLatestImage exception: " + e.toString());
        }
        //异常过多（超过100次）时上报错误
        if (imageExceptionCount > 100 && processorListener != null) {
          // Fires again on each failure after the 100th, e.g. 101, 102, with the running count as
          // the error code.
          processorListener.onProcessorError((int) imageExceptionCount, "");
        }
        if (image != null) {
          image.close();
          image = null;
        }
      }

      if (image != null) {
        try {
          long timestamp = image.getTimestamp();
          // Images not newer than the last copied one are dropped; lastImageTimestamp is kept
          // across restarts, so a new reader's images must also be newer.
          if (timestamp > lastImageTimestamp) {
            Image.Plane[] planes = image.getPlanes();

            // RGBA_8888 has one plane, so any other layout is skipped.
            if (planes != null && planes.length == 1 && planes[0] != null) {
              ByteBuffer rgbaPlane = planes[0].getBuffer();

              if (rgbaPlane != null) {
                int capacity = rgbaPlane.limit();

                // tryLock keeps the callback thread from waiting: while the feed thread or
                // stopReader holds the lock, this image is counted as skipped.
                if (bufferLock.writeLock().tryLock()) {
                  try {
                    if (!readerClosed) {
                      if (rgbaBuffer == null || rgbaBuffer.capacity() < capacity) {
                        rgbaBuffer = ByteBuffer.allocateDirect(capacity);
                      }

                      ((Buffer) rgbaBuffer).clear();
                      ((Buffer) rgbaPlane).rewind();
                      ((Buffer) rgbaBuffer.put(rgbaPlane)).rewind();

                      // Timestamp and stride are recorded only after a complete copy, with
                      // rgbaUpdated set last, so the feed thread sees a matching set.
                      lastImageTimestamp = timestamp;
                      imageRowStride = planes[0].getRowStride();
                      rgbaUpdated.set(true);
                    }
                  } catch (Exception e) {
                    e.printStackTrace();
                    log("processOutput  mRGBABuffer put data error!  exception: " + e.getMessage());
                  }
                  bufferLock.writeLock().unlock();
                } else {
                  imageSkipCount++;
                }
              }
            }
          }
        } catch (RuntimeException e) {
          e.printStackTrace();
          log("processOutput  getTimestamp: " + e.getMessage() + ", reader:" + reader + ", mReader: " + imageReader);
        } finally {
          // Closing in finally returns the image to the reader's pool of three even when the copy
          // fails.
          image.close();
        }
        // Counts every acquired image, including those dropped as stale or skipped.
        imageCount++;
      }
    }
  }

  public final void log(String info) {
    RtcEngineLogger.log("I420Reader", info);
  }

  public class ImageFeedRunnable implements Runnable {
    public AtomicBoolean running;

    public ImageFeedRunnable() {
      running = new AtomicBoolean(true);
    }

    public void cancel() {
      running.set(false);
    }

    @Override
    public void run() {
      log("ImageFeedRunnable  start.  isRunning: " + running + ", id: " + this);
      long feedCount = 0;
      long feedLoop = 0;

      // Polls instead of waiting on a signal; cancel ends the loop after the current pass.
      while (running.get()) {
        int frameLength;
        if (feedLoop % 1000 == 0) {
          log("ImageFeedRunnable  ,feeding loop=" + feedLoop + ", count=" + feedCount + ", mRGBAUpdated\uff1a" + rgbaUpdated.get() + ", id: " + this);
        }
        feedLoop++;
        if (rgbaUpdated.get() && lastImageTimestamp > lastFedTimestamp) {
          feedCount++;

          // Holding the read lock makes the callback's tryLock fail, so images arriving during
          // this copy are skipped.
          bufferLock.readLock().lock();
          // The callback's clear and rewind leave rgbaBuffer's limit at its full capacity, so the
          // whole buffer is copied.
          int capacity = rgbaBuffer.limit();
          if (feedBuffer == null || feedBuffer.capacity() < capacity) {
            feedBuffer = ByteBuffer.allocateDirect(capacity);
          }

          ((Buffer) feedBuffer).clear();
          ((Buffer) rgbaBuffer).rewind();
          ((Buffer) feedBuffer.put(rgbaBuffer)).rewind();
          //feed结束，输入数据无效，重新等待读取
          rgbaUpdated.set(false);
          lastFedTimestamp = lastImageTimestamp;
          feedStride = imageRowStride;
          bufferLock.readLock().unlock();

          // Exits without producing a frame if cancelled during the copy.
          if (running.get() == false) {
            return;
          }

          //数据转换
          frameLength = width * height * 3 / 2;
          // For 1280x720, frameLength is 1280*720*3/2 = 1382400 bytes; width and height are read
          // fresh on each frame.
          frameBuffer.ensureCapacity(frameLength);
          frameBuffer.setLength(frameLength);
          frameBuffer.setTimestamp(lastFedTimestamp);//时间戳
          frameBuffer.setWidth(width);
          frameBuffer.setHeight(height);
          frameBuffer.setRotation(0);

          convertToI420();

          try {
            if (running.get()) {
              // Observers run on this feed thread, and the next frame overwrites frameBuffer.
              notifyObservers(frameBuffer);
            }
          } catch (IllegalStateException e) {
            e.printStackTrace();
            log("ImageFeedRunnable  , notifyFrameListeners error  size: " + frameBuffer.getLength() + ", id: " + this);
          }
        }

        try {
          // An interrupt does not end the loop; only cancel does.
          Thread.sleep(5);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

      log("ImageFeedRunnable  end. feedingCount: " + feedCount + ", feedingLoop: " + feedLoop + ", id: " + this);
    }
  }
}

package camera.reader;

import android.view.Surface;

import com.cm.cmlivesdk.base.Processor;

/**
 * 图像视频源
 */
public interface ImageSource extends Processor {

  /**
   * Get video source height
   */
  int getHeight();

  /**
   * Get image source surface if available
   */
  Surface getSurface();

  /**
   * Get video source width
   */
  int getWidth();

  /**
   * Set image source resolution
   */
  void setResolution(int width, int height);
}

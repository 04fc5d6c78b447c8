package camera.reader;

import com.cm.cmlivesdk.base.Frame;

import java.nio.ByteBuffer;

/**
 * A raw video frame: I420 (format 1, the default) or RGBA (format 4). Strides left at 0 are those
 * of a tightly packed I420 image of the frame's size, and the U and V planes follow the Y plane.
 */
public class EncodedVideoFrame extends Frame {
  /**
   * Sent with a user id when that user's stream ends; END_FRAME and EMPTY_FRAME are one object.
   */
  public static final EncodedVideoFrame END_FRAME = new EncodedVideoFrame();
  public static final EncodedVideoFrame EMPTY_FRAME = END_FRAME;

  public int width;
  public int height;
  public int rotation;
  public int format = 1;
  public String userId;
  public int strideY;
  public int strideU;
  public int strideV;
  public boolean mirrored;
  public int orientation;

  public EncodedVideoFrame() {
    super(0, StreamType.VIDEO);
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public int getRotation() {
    return rotation;
  }

  public void setRotation(int rotation) {
    this.rotation = rotation;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public void setUid(String uid) {
    setUserId(uid);
  }

  public String getRenderId() {
    return userId;
  }

  public int getFormat() {
    return format;
  }

  public int getPixelFormat() {
    return format;
  }

  public void setFrameType(int format) {
    this.format = format;
  }

  public int getStrideY() {
    return strideY > 0 ? strideY : width;
  }

  public int getStride() {
    return getStrideY();
  }

  public void setStrideY(int strideY) {
    this.strideY = strideY;
  }

  public int getStrideU() {
    return strideU > 0 ? strideU : (width + 1) / 2;
  }

  public void setStrideU(int strideU) {
    this.strideU = strideU;
  }

  public int getStrideV() {
    return strideV > 0 ? strideV : (width + 1) / 2;
  }

  public void setStrideV(int strideV) {
    this.strideV = strideV;
  }

  public int getOffsetU() {
    return getStrideY() * height;
  }

  public int getOffsetV() {
    return getOffsetU() + getStrideU() * ((height + 1) / 2);
  }

  public void setBuffer(ByteBuffer buffer) {
    readFrom(buffer);
  }

  public void setMirrored(boolean mirrored) {
    this.mirrored = mirrored;
  }

  public void setOrientation(int orientation) {
    this.orientation = orientation;
  }
}

/*
 * Holds a video frame's size and four margins as doubles, in the units the channel sends them, and
 * builds one from a creation-argument map with fromMap; the frame views read it through the
 * getters and convert each value to pixels.
 */
package app.syroro;

import java.util.Map;

public class FrameParams {
  public double width;
  public double height;
  public double marginLeft;
  public double marginRight;
  public double marginTop;
  public double marginBottom;

  public FrameParams(double width, double height, double marginLeft, double marginRight, double marginTop, double marginBottom) {
    this.width = width;
    this.height = height;
    this.marginLeft = marginLeft;
    this.marginRight = marginRight;
    this.marginTop = marginTop;
    this.marginBottom = marginBottom;
  }

  public double getHeight() {
    return height;
  }

  public double getMarginBottom() {
    return marginBottom;
  }

  public double getMarginLeft() {
    return marginLeft;
  }

  public double getMarginRight() {
    return marginRight;
  }

  public double getMarginTop() {
    return marginTop;
  }

  public double getWidth() {
    return width;
  }

  /**
   * Each of the six keys must be present and hold a Double: a missing key fails when null is
   * unboxed, and a whole number decoded as an Integer fails the cast.
   */
  public static FrameParams fromMap(Map<String, Object> json) {
    double width = (Double) json.get("width");
    double height=(Double)json.get("height");
    double marginLeft=(Double)json.get("marginLeft");
    double marginRight=(Double)json.get("marginRight");
    double marginTop=(Double)json.get("marginTop");
    double marginBottom=(Double)json.get("marginBottom");
    return new FrameParams(width, height, marginLeft, marginRight, marginTop, marginBottom);
  }
}

/*
 * Owns one shared FrameLayout for local video and one for remote video, hands them to the platform
 * views it creates, and resizes them later on request. Both frames live as long as the factory, so
 * each new view of a kind reuses the same layout: create first detaches it from its old parent,
 * and the view's constructor then replaces its layout params. Taps on either frame are sent back
 * over the method channel with no arguments.
 */
package app.syroro;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.syroro.util.DisplayUtil;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class FrameViewFactory extends PlatformViewFactory {

  public FrameLayout localFrame;
  public FrameLayout remoteFrame;

  public final  Activity activity;

  public FrameViewFactory(MessageCodec<Object> createArgsCodec, Activity context, MethodChannel channel) {
    super(createArgsCodec);
    this.activity=context;
    localFrame = new FrameLayout(activity);
    remoteFrame = new FrameLayout(activity);

    localFrame.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        channel.invokeMethod("localFrameLayoutOnClick",null);
      }
    });

    remoteFrame.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        channel.invokeMethod("remoteFrameLayoutOnClick",null);
      }
    });
  }

  public void setLocalFrameSize(double width, double height) {
    // Returns quietly if the public field has been cleared.
    if (localFrame == null) return;
    // Builds fresh params holding only width and height, so margins set earlier by
    // setLocalFrameLayout are dropped; fractional dp values are truncated by the int cast, so
    // 120.9 becomes 120 before dpToPx.
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DisplayUtil.dpToPx(activity, (int) width), DisplayUtil.dpToPx(activity, (int) height));
    localFrame.setLayoutParams(layoutParams);
  }

  public void setRemoteFrameSize(double width, double height) {
    if (remoteFrame == null) return;
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DisplayUtil.dpToPx(activity, (int) width), DisplayUtil.dpToPx(activity, (int) height));
    remoteFrame.setLayoutParams(layoutParams);
  }

  @Override
  public PlatformView create(Context context, int viewId, Object args) {
    if (!(args instanceof Map)) {
      throw new IllegalArgumentException("creationParams must be map");
    }
    Map<String, Object> params = (Map<String, Object>) args;
    String frameType = (String) params.get("frameType");
    if ("localFrames".equals(frameType)) {
      // A View can have only one parent; detaching the shared frame from the view that held it
      // lets the new platform view attach it without Android throwing.
      ViewGroup parent = (ViewGroup) localFrame.getParent();
      if (parent != null) {
        parent.removeView(localFrame);
      }
      return new LocalFrameView(activity, params, localFrame);
    }
    if ("remoteFrames".equals(frameType)) {
      ViewGroup parent = (ViewGroup) remoteFrame.getParent();
      if (parent != null) {
        parent.removeView(remoteFrame);
      }
      return new RemoteFrameView(activity, params, remoteFrame);
    }
    // Any frameType other than the two above, including a missing one, produces null.
    return null;
  }

  public void setLocalFrameLayout(double width, double height, double marginLeft, double marginRight, double marginTop, double marginBottom) {
    if (localFrame == null) return;
    // Edits the params already on the frame, keeping their other fields; this needs the frame to
    // carry FrameLayout.LayoutParams, which a LocalFrameView sets in its constructor, since a
    // newly built FrameLayout has none.
    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) localFrame.getLayoutParams();
    layoutParams.width= DisplayUtil.dpToPx(activity,(int)width);
    layoutParams.height=DisplayUtil.dpToPx(activity,(int)height);
    // setMargins takes left, top, right, bottom, so the top margin goes second although this
    // method's parameters list right before top.
    layoutParams.setMargins(DisplayUtil.dpToPx(activity, (int) marginLeft), DisplayUtil.dpToPx(activity, (int) marginTop),
            DisplayUtil.dpToPx(activity, (int) marginRight), DisplayUtil.dpToPx(activity, (int) marginBottom));
    localFrame.setLayoutParams(layoutParams);
  }

  public void setRemoteFrameLayout(double width, double height, double marginLeft, double marginRight, double marginTop, double marginBottom) {
    if (remoteFrame == null) return;
    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) remoteFrame.getLayoutParams();
    layoutParams.width=DisplayUtil.dpToPx(activity,(int)width);
    layoutParams.height= DisplayUtil.dpToPx(activity,(int)height);
    layoutParams.setMargins(DisplayUtil.dpToPx(activity, (int) marginLeft), DisplayUtil.dpToPx(activity, (int) marginTop),
            DisplayUtil.dpToPx(activity, (int) marginRight), DisplayUtil.dpToPx(activity, (int) marginBottom));
    remoteFrame.setLayoutParams(layoutParams);
  }
}

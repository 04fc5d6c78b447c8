/*
 * Platform view that places the factory's shared local FrameLayout using the size and margins in
 * its creation arguments and then starts the camera preview in it. The constructor does all the
 * work; getView just returns the shared frame.
 */
package app.syroro;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.cm.cmlivesdk.entity.LMDisplayView;

import app.live.rtc.VideoEngine;

import app.syroro.util.DisplayUtil;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

public class LocalFrameView implements PlatformView {
  public final FrameLayout frame;
  public final Activity activity;

  public final String uid;
  public LocalFrameView(Activity activity, Map<String, Object> args, FrameLayout frame) {
    this.activity=activity;
    FrameParams params = FrameParams.fromMap((Map<String, Object>) args.get("layoutParams"));
    uid = (String) args.get("uid");
    this.frame = frame;
    // Replaces the frame's params with new ones built from layoutParams, each dp value truncated
    // to int before dpToPx.
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DisplayUtil.dpToPx(activity, (int) params.getWidth()), DisplayUtil.dpToPx(activity, (int) params.getHeight()));

    layoutParams.setMargins(DisplayUtil.dpToPx(this.activity, (int) params.getMarginLeft()),
            DisplayUtil.dpToPx(this.activity, (int) params.getMarginTop()),
            DisplayUtil.dpToPx(this.activity, (int) params.getMarginRight()),
            DisplayUtil.dpToPx(this.activity, (int) params.getMarginBottom()));
    this.frame.setLayoutParams(layoutParams);
    startLocalPreview();
  }

  /**
   * Registers the frame with the VideoEngine singleton as the local preview container for uid,
   * selects camera 1, unmutes audio and starts capture, in that order.
   */
  public final void startLocalPreview() {
    VideoEngine engine=VideoEngine.getInstance(activity);

    LMDisplayView displayView=new LMDisplayView().setUid(uid).isLocalPreviewView(true).setLayoutContainer(frame);
    engine.addDisplayView(activity,displayView);
    engine.switchCamera(1);
    engine.setAudioMuted(false);
    engine.startCapture();
  }

  @Override
  public View getView() {
    return frame;
  }

  @Override
  public void dispose() {

  }
}

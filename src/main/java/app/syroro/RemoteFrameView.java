/*
 * Platform view that sizes the factory's shared remote FrameLayout from its creation arguments and
 * attaches the remote user's video to it. Unlike the local view it starts no capture; it only
 * registers a display view with the engine.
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

public class RemoteFrameView implements PlatformView {
  public FrameLayout frame;

  public RemoteFrameView(Activity activity, Map<String, Object> args, FrameLayout frame) {
    this.frame=frame;
    // uid names the user whose stream is shown; layoutParams must hold the six keys
    // FrameParams.fromMap reads.
    String uid=(String)args.get("uid");
    FrameParams params=FrameParams.fromMap((Map<String,Object>)args.get("layoutParams"));
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DisplayUtil.dpToPx(activity, (int) params.getWidth()), DisplayUtil.dpToPx(activity, (int) params.getHeight()));
    layoutParams.setMargins(DisplayUtil.dpToPx(activity, (int) params.getMarginLeft()), DisplayUtil.dpToPx(activity, (int) params.getMarginTop()),
            DisplayUtil.dpToPx(activity, (int) params.getMarginRight()), DisplayUtil.dpToPx(activity, (int) params.getMarginBottom()));

    this.frame.setLayoutParams(layoutParams);
    startRemotePreview(activity,uid);
  }

  public final void startRemotePreview(Activity activity,String uid){
    VideoEngine engine=VideoEngine.getInstance(activity);
    // Marked as not a local preview and mirrored horizontally, with frame as its container.
    LMDisplayView displayView=new LMDisplayView().isLocalPreviewView(false).setUid(uid).isFlippedHorizontally(true).setLayoutContainer(frame);
    engine.addDisplayView(activity,displayView);
  }

  @Override
  public View getView() {
    return frame;
  }

  @Override
  public void dispose() {

  }
}

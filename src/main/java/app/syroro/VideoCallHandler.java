/*
 * Receives method calls from Flutter on the "video_call" channel and turns each into calls on the
 * VideoEngine singleton, the frame view factory or the YUV file saver, then answers true. register
 * must run first: it stores the registrar, builds the event forwarders and the factory in static
 * fields, and registers the "videoFrames" view type, and every handler reads those fields.
 * Arguments are taken with direct casts, so a missing or wrongly typed value throws instead of
 * producing an error result.
 */
package app.syroro;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cm.cmlivesdk.entity.LMEngineLoginConfig;
import com.cm.cmlivesdk.entity.LMEngineVideoConfig;

import app.live.rtc.VideoEngine;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.StandardMessageCodec;

public class VideoCallHandler implements MethodChannel.MethodCallHandler {
  /**
   * Set by register and read by every handler for its Context.
   */
  public static PluginRegistry.Registrar registrar;
  public static LoginEventForwarder eventSink;
  public  static LiveEventForwarder reporter;
  public static FrameViewFactory frameFactory;

  public String appId;
  public String appSign;
  public static void register(PluginRegistry.Registrar registrar) {
    VideoCallHandler.registrar = registrar;
    VideoCallHandler handler = new VideoCallHandler();
    MethodChannel channel = new MethodChannel(registrar.messenger(), "video_call");
    channel.setMethodCallHandler(handler);
    // Both forwarders and the factory receive this same channel; the reporter also gets the app
    // context.
    reporter = new LiveEventForwarder(channel,registrar.context());
    eventSink = new LoginEventForwarder(channel);
    frameFactory = new FrameViewFactory(new StandardMessageCodec(), registrar.activity(), channel);
    // Flutter views created with type "videoFrames" are built by frameFactory, which picks local
    // or remote from their frameType argument.
    registrar.platformViewRegistry().registerViewFactory("videoFrames", frameFactory);
  }

  /**
   * Answers true right after asking the engine to start; the engine's own outcome is not reported
   * here, and the other start and stop helpers work the same way.
   */
  public final void startBeam(final Result result) {
    VideoEngine engine=VideoEngine.getInstance(registrar.context());
    engine.startBeam();
    result.success(true);
  }

  public final void startCapture(final Result result) {
    VideoEngine engine=VideoEngine.getInstance(registrar.context());
    engine.startCapture();
    result.success(true);
  }

  public final void stopBeam(final Result result) {
    VideoEngine engine=VideoEngine.getInstance(registrar.context());
    engine.stopBeam();
    result.success(true);
  }

  public final void stopCapture(final Result result) {
    VideoEngine engine=VideoEngine.getInstance(registrar.context());
    engine.stopCapture();
    result.success(true);
  }

  public void enableVideo(MethodCall call, Result result) {
    VideoEngine engine=VideoEngine.getInstance(registrar.context());
    // Casting a missing argument to boolean unboxes null and throws.
    boolean enable=(boolean)call.argument("enable");
    engine.enableVideo(enable);
    result.success(true);
  }

  public final void initSdk(MethodCall call, Result result) {
    VideoEngine engine = VideoEngine.getInstance(registrar.context());
    // Both values are stored in the fields before validation, so they are kept even when the pair
    // is rejected.
    appId = (String) call.argument("appId");
    appSign = (String) call.argument("appSign");
    boolean isTest = (boolean) call.argument("isTest");

    // A null or empty appId or appSign ends the call with an error before the engine is
    // initialized; test mode is set only after this check passes.
    if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSign)) {
      result.error("mAppId or mAppSign is null", null, null);
      return;
    }
    VideoEngine.setTestMode(isTest);
    engine.init(appId, appSign);
    result.success(true);

  }

  public final void login(MethodCall call, Result result) {
    String uid = (String) call.argument("uid");
    String roomId = (String) call.argument("roomId");
    boolean isHost = (boolean) call.argument("isHost");

    VideoEngine engine=VideoEngine.getInstance(registrar.context());
    // Room, host role and uid go into the config; the other settings below are applied to the
    // engine before login starts.
    LMEngineLoginConfig loginConfig=new LMEngineLoginConfig().setRoomId(roomId).isHost(isHost).setUid(uid);
    engine.enableMic(true);
    engine.enableVideo(true);
    engine.setAudioMuted(false);
    // reporter is attached as the event listener before login, while eventSink is passed to login
    // itself.
    engine.setEventListener(reporter);
    engine.setAudioRoute(0);
    engine.enableHardwareEncode(false);
    engine.enableHardwareDecode(false);
    engine.login(loginConfig,eventSink);
    // Answered true as soon as engine.login returns, without waiting for anything passed to
    // eventSink.
    result.success(true);
  }

  public final void saveRemoteYuv(MethodCall call, Result result) {
    boolean isSaveRemoteYuv = (boolean) call.argument("saveYuv");
    // true starts the saver's background thread and saving; false queues closing of the current
    // file on that thread.
    if (isSaveRemoteYuv) {
      YuvFileSaver.getInstance(registrar.context()).startSaving();
    } else {
      YuvFileSaver.getInstance(registrar.context()).stopSaving();
    }
    result.success(true);
  }

  public void setOutputVideoRotation(MethodCall call,Result result){
    VideoEngine engine=VideoEngine.getInstance(registrar.context());
    int rotation=(int)call.argument("rotation");
    int rota=0;
    // Maps a quarter-turn index to degrees: 1 gives 90, 2 gives 180, 3 gives 270, and 0 or any
    // other value gives 0.
    switch (rotation){
      case 1:
        rota=90;
        break;
      case 2:
        rota=180;
        break;
      case 3:
        rota=270;
        break;
      default:
        break;
    }
    engine.setOutputVideoRotation(rota);
    result.success(true);
  }

  public void setPlayVolume(MethodCall call, Result result){
    VideoEngine engine=VideoEngine.getInstance(registrar.context());
    int volume=(int)call.argument("volume");
    engine.setPlayVolume(volume);
    result.success(true);
  }

  public void setVideoConfig(MethodCall call, Result result){
    VideoEngine engine=VideoEngine.getInstance(registrar.context());
    int level=(int)call.argument("level");
    // Level 3 is the default: levels 0 to 6 pass through unchanged, and any other value, say 9,
    // leaves config at level 3.
    LMEngineVideoConfig config=new LMEngineVideoConfig(3);
    switch (level){
      case 0:
        config=new LMEngineVideoConfig(0);
        break;
      case 1:
        config=new LMEngineVideoConfig(1);
        break;
      case 2:
        config=new LMEngineVideoConfig(2);
        break;
      case 3:
        config=new LMEngineVideoConfig(3);
        break;
      case 4:
        config=new LMEngineVideoConfig(4);
        break;
      case 5:
        config=new LMEngineVideoConfig(5);
        break;
      case 6:
        config=new LMEngineVideoConfig(6);
        break;
    }
    engine.setVideoConfig(config);
    result.success(true);
  }

  public void switchCamera(MethodCall call, Result result){
    VideoEngine engine=VideoEngine.getInstance(registrar.context());
    int id=(int)call.argument("cameraId");
    // Only cameraId 1 selects camera 1; every other id, including 2, selects camera 0.
    int camera=0;
    if(id==1) camera=1;
    engine.switchCamera(camera);
    result.success(true);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // Names not listed here get notImplemented, so Flutter sees a missing-method error.
    switch (call.method) {
      case "init":
        initSdk(call, result);
        break;
      case "login":
        login(call, result);
        break;
      case "startBeam":
        startBeam(result);
        break;
      case "stopBeam":
        stopBeam(result);
        break;
      case "startCapture":
        startCapture(result);
        break;
      case "stopCapture":
        stopCapture(result);
        break;
      case "switchCamera":
        switchCamera(call,result);
        break;
      case "enableVideo":
        enableVideo(call,result);
        break;
      case "enableMic":
        enableMic(call,result);
        break;
      case "setOutputVideoRotation":
        setOutputVideoRotation(call,result);
        break;
      case "setPlayVolume":
        setPlayVolume(call,result);
        break;
      case "setVideoConfig":
        setVideoConfig(call,result);
        break;
      case "logout":
        logout(result);
        break;
      case "changeLocalFramesLayoutParams":
        changeLocalFramesLayoutParams(call,result);
        break;
      case "changeRemoteFramesLayoutParams":
        changeRemoteFramesLayoutParams(call,result);
        break;
      case "changeLocalFramesSize":
        changeLocalFramesSize(call,result);
        break;
      case "changeRemoteFramesSize":
        changeRemoteFramesSize(call,result);
        break;
      case "saveRemoteYuv":
        saveRemoteYuv(call, result);
        break;
      default:
        result.notImplemented();
    }
  }

  public final void changeLocalFramesSize(MethodCall call, Result result) {
    // The cast needs a Double; a width sent from Dart as a whole-number int arrives as an Integer
    // and fails here.
    double width = (double) call.argument("width");

    double height = (double) call.argument("height");

    // Replaces the local frame's params with size-only ones, which discards its margins.
    frameFactory.setLocalFrameSize(width, height);
    result.success(true);
  }

  public final void changeRemoteFramesLayoutParams(MethodCall call, Result result) {
    double width = (double) call.argument("width");

    double height = (double) call.argument("height");

    double marginLeft = (double) call.argument("marginLeft");

    double marginRight = (double) call.argument("marginRight");

    double marginTop = (double) call.argument("marginTop");

    double marginBottom = (double) call.argument("marginBottom");
    // Unlike the size-only call, this keeps the frame's existing params and updates size and all
    // four margins; it relies on a remote view having been created first.
    frameFactory.setRemoteFrameLayout(width, height, marginLeft, marginRight, marginTop, marginBottom);
    result.success(true);
  }

  public final void changeRemoteFramesSize(MethodCall call, Result result) {
    double width = (double) call.argument("width");
    double height = (double) call.argument("height");
    frameFactory.setRemoteFrameSize(width, height);
    result.success(true);
  }

  public void enableMic(MethodCall call,Result result){
    VideoEngine engine=VideoEngine.getInstance(registrar.context());
    boolean enable=(boolean) call.argument("enable");
    engine.enableMic(enable);
    result.success(true);
  }

  public final void logout(final Result result) {
    VideoEngine engine=VideoEngine.getInstance(registrar.context());
    // Only asks the engine to log out; frames and the YUV saver are left as they are.
    engine.logout();
    result.success(true);
  }

  public final void changeLocalFramesLayoutParams(MethodCall call, Result result) {
    double width = (double) call.argument("width");
    double height = (double) call.argument("height");
    double marginLeft = (double) call.argument("marginLeft");
    double marginRight = (double) call.argument("marginRight");
    double marginTop = (double) call.argument("marginTop");
    double marginBottom = (double) call.argument("marginBottom");
    frameFactory.setLocalFrameLayout(width, height, marginLeft, marginRight, marginTop, marginBottom);
    result.success(true);
  }

}

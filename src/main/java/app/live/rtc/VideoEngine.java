/*
 * Wraps one live-streaming session, created at login as a SyroRoSession or a ZegoLiveSession,
 * together with camera capture and the views that show local and remote video. init authenticates
 * with LVRTCEngine; setters store their value and also push it to mLiveClient when a session
 * exists, so doLogin can replay everything stored onto a fresh session. login asks RtcNetManager
 * for a vendor, then posts doLogin to the main thread, which builds the session, applies settings,
 * starts it and connects the local preview renderer's output to it. CameraCapture size reports
 * drive setUpLocalRender, and displayViewMap, guarded by displayLock, maps each uid to its view,
 * surface and renderer. Session events pass through EngineEventListener to eventListener, and
 * logout tears everything down and marks the engine logged out.
 */
package app.live.rtc;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.cm.cmlivesdk.entity.LMDisplayView;
import com.cm.cmlivesdk.entity.LMDisplayViewInfo;
import com.cm.cmlivesdk.entity.LMEngineAudioConfig;
import com.cm.cmlivesdk.entity.LMEngineLoginConfig;
import com.cm.cmlivesdk.entity.LMEngineVideoConfig;
import com.cm.cmlivesdk.entity.LMRtcStream;
import com.cm.cmlivesdk.entity.LMStreamQuality;
import com.cm.cmlivesdk.ui.DisplaySurfaceView;
import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.LVRTCEngine;

import live.callback.CaptureCallback;
import live.callback.LiveStreamCallback;
import live.callback.MessageCallback;
import live.callback.StreamListCallback;
import live.callback.SurfaceTextureCallback;
import app.camera.CameraCapture;
import app.camera.TextureTransporter;
import app.config2.AppInfo;
import app.config2.StatusCodes;
import app.AppContext;
import app.live.engine.BaseLiveEngine;
import app.live.engine.SyroRoSession;
import app.live.engine.ZegoLiveSession;
import camera.reader.I420Reader;
import live.render.VideoRenderer;
import app.rtc.util.DeviceUtils;
import app.rtc.util.NtpTimeHelper;
import app.rtc.util.RtcEngineLogger;
import rtc.vendornet.RtcNetManager;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VideoEngine {
    private static final String TAG = "LMRtcEngineProxy";
    /**
     * Set once by getInstance; nothing in this class clears it, so the same engine and its stored
     * settings outlive logout.
     */
    public static VideoEngine instance;

    /**
     * The one engine of the process, on the application context of the first caller.
     */
    public static synchronized VideoEngine getInstance(Context context) {
        // The method is synchronized on the class, so two threads making the first call still
        // create a single engine; the context argument of later calls is ignored.
        if (instance == null) {
            // AppContext receives the context exactly as passed, which may be an Activity, while
            // the engine itself keeps only the application context.
            AppContext.setContext(context);
            instance = new VideoEngine(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Static, so it can be called before any engine exists; it sets the flag on LVRTCEngine and on
     * ZegoLiveSession together so the two back ends agree on the environment.
     */
    public static void setTestMode(boolean isTestEnv) {
        LVRTCEngine.setUseTestEnv(isTestEnv);
        ZegoLiveSession.useTestEnv = isTestEnv;
        log("setUseTestEnv  isTestEnv: " + isTestEnv);
    }
    /**
     * The value is stored so doLogin can replay it onto a session created later; with a live
     * session it is also applied at once.
     */
    public   void enableMic(boolean enable) {
        log("enableMic  enable: " + enable);
        micEnable = enable;
        if (mLiveClient != null) {
            mLiveClient.enableMic(micEnable);
        }
    }
    public Context appContext;
    public Handler mainHandler;
    public CameraCapture capture;
    /**
     * -1 means no format was chosen, and configureCapture then leaves the camera's format alone;
     * resetState puts it back to -1.
     */
    public int captureFormat = -1;
    /**
     * switchCamera accepts only 0, 1 and 2, and setUpLocalRender treats 1 as the front camera when
     * configuring the preview renderer.
     */
    public int cameraFacing = 1;
    public LMEngineVideoConfig videoConfig;
    public LMEngineAudioConfig audioConfig;
    public LiveStreamCallback eventListener;
    public StreamListCallback loginCallback;
    public VideoEngine.EmptyLiveCallback emptyLiveCallback;
    public   CaptureCallback captureListener;
    public MessageCallback vendorListener;
    /**
     * Null before doLogin and after logout, which is why every call on it here is preceded by a
     * null check.
     */
    public      BaseLiveEngine mLiveClient;
   /**
    * Taken from the first local preview view added, reused for later local views, and cleared only
    * by logout.
    */
   public VideoRenderer localPreviewRenderer;
    public SurfaceTextureCallback textureListener;
    /**
     * Exactly one of localSurface and textureRenderer is used as the preview renderer's output,
     * chosen by useTextureInput in checkRenderOutputSurface.
     */
    public I420Reader localSurface;
    public TextureTransporter textureRenderer;
    /**
     * 0 means idle, 1 a login pending or done, 2 logged out; volatile so a value written on one
     * thread is seen in the vendor-request callback.
     */
    public volatile int loginState = 0;
    /**
     * Passed as it stands to setAudioModel in doLogin; -1 means no value was chosen here.
     */
    public int audioModel = -1;
    /**
     * outputWidth, outputHeight and the alt pair are filled by
     * RenderDelegate.updateOutputResolution, zeroed by setVideoConfig and read by doLogin.
     */
    public int outputWidth;
    public int outputHeight;
    public int altWidth;
    public int altHeight;
    /**
     * -1 means no capture size has been seen, so the first size report in setUpLocalRender always
     * counts as a change.
     */
    public volatile int captureRealWidth = -1;
    public volatile int captureRealHeight = -1;
    public int renderOrientation;
    /**
     * -1 defers to LVRTCEngine's own setting, 1 selects texture input, and any other value selects
     * buffer input.
     */
    public int textureInputType = -1;
    public boolean micEnable = true;

    public boolean videoEnable = true;
    public boolean speakerEnable = true;
    public boolean externalAudioCaptureEnable = false;
    /**
     * LVRTCEngine's encoder and decoder modes: 1 software, 0 hardware, -1 the engine's own choice.
     */
    public int videoEncoderMode = -1;
    public int videoDecoderMode = -1;
    public boolean mirrorEnable = true;
    /**
     * There is no setter for it here; doLogin replays it onto each new session.
     */
    public boolean autoVideoResolutionEnable = true;
    public boolean echoCancellationEnable = true;
    public   boolean noiseSuppressionEnable = true;

    /**
     * Applied to the preview renderer at once and reapplied by DisplaySurfaceHolderCallback
     * whenever mirrorEnable is false.
     */
    public int outputRotation;
/**
 * Null before the first login and empty after resetState; removeLocalDisplayView uses it as the
 * key of the local preview entry.
 */
public    String mUid;
    /**
     * Decides in onRoomDisconnect whether all display views are dropped: a host keeps them.
     */
    public boolean mHost;

    /**
     * Guards displayViewMap only; renderer and view calls in addDisplayView run after the lock is
     * released.
     */
    public final Object displayLock = new Object();
    /**
     * Keyed by uid, so adding a view with a uid already present replaces that entry in the map.
     */
    public Map<String, LMDisplayViewInfo> displayViewMap = new HashMap();

    /**
     * Public, so a caller can build an engine outside getInstance; the handler posts work onto the
     * main looper, which view creation and listener reports rely on.
     */
    public VideoEngine(Context context) {
        this.appContext = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        RtcEngineLogger.startLogging();
    }

    /**
     * With a known uid it removes that entry; otherwise it scans for the first entry flagged as
     * local preview, and in neither path is the shared preview renderer released, so it can be
     * reused.
     */
    public final void removeLocalDisplayView() {
        log("removeLocalDisplayView mUid: " + mUid);
        if (!TextUtils.isEmpty(mUid)) {
            removeDisplayViewByUid(mUid);
        } else {
            synchronized (displayLock) {
                if (displayViewMap == null || displayViewMap.isEmpty()) {
                    return;
                }
                Collection<LMDisplayViewInfo> values = displayViewMap.values();
                Iterator<LMDisplayViewInfo> iterator = values.iterator();
                while (iterator.hasNext()) {
                    LMDisplayViewInfo displayViewInfo = iterator.next();
                    if (displayViewInfo != null && displayViewInfo.isLocalPreviewView()) {
                        DisplaySurfaceView displaySurfaceView = displayViewInfo.getDisplaySurfaceView();
                        ViewGroup layoutContainer = displayViewInfo.getLayoutContainer();
                        VideoRenderer displayRender = displayViewInfo.getDisplayRender();
                        if (displaySurfaceView != null && layoutContainer != null) {
                            layoutContainer.removeView(displaySurfaceView);
                        }
                        if (mLiveClient != null) {
                            // Detaches the renderer from the session even though the renderer
                            // itself is kept in localPreviewRenderer.
                            mLiveClient.remove(displayRender);
                        }
                        iterator.remove();
                        // only the first local preview view is removed
                        break;
                    }
                }
            }
        }
    }

    /**
     * Restores per-session defaults only. Echo cancellation, noise suppression, mirror, audio model,
     * output rotation and texture input type survive a logout.
     */
    public final void resetState() {
        // Empty rather than null, so TextUtils.isEmpty checks such as removeLocalDisplayView's
        // still see no uid.
        this.mUid = "";
        this.captureFormat = -1;
        this.audioConfig = null;
        this.videoConfig = null;
        this.emptyLiveCallback = null;
        this.mHost = false;
        this.micEnable = true;
        this.speakerEnable = true;
        this.videoEnable = true;
        this.externalAudioCaptureEnable = false;
        this.cameraFacing = 1;
    }

    /**
     * Re-applies the stored video config, facing and format each time capture starts, so changes
     * made while stopped take effect on the next start.
     */
    public final void configureCapture() {
        // Whatever object getInstance returns is kept in capture until stopCapture clears the
        // field.
        capture = CameraCapture.getInstance(appContext);
        if (videoConfig != null) {
            capture.setCaptureResolution(videoConfig.getCaptureDataWidth(), videoConfig.getCaptureDataHeight());
            capture.setCaptureAdapter(videoConfig.isCaptureAdapter());
        }
        if (cameraFacing != -1) {
            // Passes false here, whereas switchCamera passes true when changing facing on a
            // running camera.
            capture.setCameraFacing(cameraFacing, false);
        }
        if (captureFormat != -1) {
            capture.setCaptureFormat(captureFormat, false);
        }
        // Every capture size or orientation report is funnelled into setUpLocalRender, which
        // updates the preview renderer and the encoder config.
        capture.setStateListener((change, newCaptureWidth, newCaptureHeight, newOrientation, newMode) -> {
            log("OnCaptureSizeChange  start. change: " + change + ", mCaptureRealWidth:" + captureRealWidth + ", mCaptureRealHeight: " + captureRealHeight + ", new captureWidth: " + newCaptureWidth + ", new captureHeight:" + newCaptureHeight + ", orientation: " + newOrientation + ", mode: " + newMode);
            setUpLocalRender(newCaptureWidth, newCaptureHeight, newOrientation, newMode);
            log("OnCaptureSizeChange  end.  mCaptureRealWidth:" + newCaptureWidth + ", mCaptureRealHeight:" + newCaptureHeight);
        });
        capture.setCaptureListener(new CameraCapture.CaptureListener() {
            @Override
            public void onError(int error) {
                // Posted to the main thread, and captureListener is read when the runnable runs,
                // so the listener current at that moment is the one notified.
                if (mainHandler != null) {
                    mainHandler.post(() -> {
                        if (captureListener != null) {
                            captureListener.onError(error);
                        }
                    });
                }
            }

            @Override
            public void onCaptureError(int api, int errorCode) {
                logInfo("onCaptureError  errorCode: " + errorCode);
                if (mainHandler != null) {
                    mainHandler.post(() -> {
                        if (captureListener != null) {
                            captureListener.onCaptureError(api, errorCode);
                        }
                        // A capture error is also reported to eventListener as
                        // StatusCodes.captureError.
                        if (eventListener != null) {
                            eventListener.onError(StatusCodes.captureError);
                        }
                    });
                }
            }
        });
    }


  /**
   * Only starts publishing on an existing session; camera capture is started separately with
   * startCapture, and before login this does nothing.
   */
  public   void startBeam() {
        logInfo("startBeam call.");
        if (mLiveClient != null) {
            mLiveClient.startPublishing();
        }
    }

  /**
   * Always returns true. The camera is set up here; its preview starts once the renderer calls
   * RenderDelegate.setPreviewTexture.
   */
  public   boolean startCapture() {
      logInfo("startCapture call.");
        // Runs before startCapture so the listeners and settings are in place before the camera
        // produces its first size report.
        configureCapture();
        boolean bSuccess = true;
        capture.startCapture();
        // Restarts a stopped reader left from an earlier session so buffer frames flow again; with
        // no reader nothing changes.
        if (localSurface != null) {
            if (!localSurface.isActive()) {
                localSurface.start();
            }
        }
        return bSuccess;
    }


  /**
   * Stops publishing first and then the camera, so the session stops sending before its frame
   * source goes away.
   */
  public   void stopBeam() {
        logInfo("stopBeam call.");
        if (mLiveClient != null) {
            mLiveClient.stopPublishing();
        }
        stopCapture();
    }

  public   boolean stopCapture() {
        log("stopCapture  start.");
        // Returns false only when capture was never configured or was already stopped; otherwise
        // the result is true.
        if (capture == null) {
            return false;
        }
        boolean bSuccess = true;
      // The size listener is detached before anything is torn down so late reports cannot drive
      // setUpLocalRender during the stop.
      capture.setStateListener((CameraCapture.CaptureStateListener) null);
        if (localPreviewRenderer != null) {
            localPreviewRenderer.stopWorking();
        }
        releaseLocalSurface();
        releaseTextureRenderer();
        capture.stopCapture();
        removeLocalDisplayView();
        // Clearing capture and resetting both sizes to -1 makes the next startCapture's first
        // report count as a size change, which restarts the preview renderer.
        capture = null;
        captureRealWidth = -1;
        captureRealHeight = -1;
        log("stopCapture  end.");
        return bSuccess;
    }

    /**
     * Stops the reader, detaches it from the session and drops it so setupLocalSurface or
     * checkRenderOutputSurface build a new one.
     */
    public final void releaseLocalSurface() {
        if (localSurface != null) {
            localSurface.stop();
            localSurface.remove(mLiveClient);
            localSurface = null;
        }
    }

    /**
     * Dropping the reference makes checkRenderOutputSurface create a new transporter with the
     * encode size current at that time.
     */
    public final void releaseTextureRenderer() {
        if (textureRenderer != null) {
            textureRenderer.stop();
            textureRenderer = null;
        }
    }


    /**
     * Returns null for a null view or context; the renderer is not set here, addDisplayView
     * attaches it after choosing one.
     */
    public final LMDisplayViewInfo createDisplayViewInfo(Context context, LMDisplayView displayView) {
        if (displayView == null || context == null) {
            return null;
        }
        LMDisplayViewInfo displayViewInfo = new LMDisplayViewInfo();
        displayViewInfo.setUid(displayView.getUid());
        displayViewInfo.isLocalPreviewView(displayView.isLocalPreviewView());
        displayViewInfo.setDisplaySurfaceView(displayView.getDisplaySurfaceView());
        displayViewInfo.setLayoutContainer(displayView.getLayoutContainer());
        displayViewInfo.isFlippedHorizontally(displayView.isFlippedHorizontally());
        displayViewInfo.setDisplayContext(context);
        return displayViewInfo;
    }

    /**
     * Not stored, so a volume set before login does not reach the session that doLogin creates.
     */
    public   void setPlayVolume(int volume) {
        if (mLiveClient != null) {
            mLiveClient.setPlayVolume(volume);
        }
    }

    /**
     * Muted keeps the engine from taking the microphone (external audio input). Kept for login.
     */
    public void setAudioMuted(boolean muted) {
        log("setAudioMuted  muted: " + muted);
        externalAudioCaptureEnable = muted;
        if (mLiveClient != null) {
            mLiveClient.enableExternalAudioInput(muted);
        }
    }

    /**
     * Route 0 is the loudspeaker, any other the earpiece. Kept for login.
     */
    public void setAudioRoute(int route) {
        log("setAudioRoute  route: " + route);
        // Route 0 gives speakerEnable true; route 1 or any other value gives false, and the stored
        // value is replayed at login.
        speakerEnable = route == 0;
        if (mLiveClient != null) {
            mLiveClient.enableSpeakerphone(speakerEnable);
        }
    }

    /**
     * Applied to LVRTCEngine at login, where it takes effect when the room is entered.
     */
    public void enableHardwareEncode(boolean enable) {
        videoEncoderMode = enable ? 0 : 1;
    }

    /**
     * Same mapping as enableHardwareEncode: true gives 0, false gives 1, and the value reaches
     * LVRTCEngine only in doLogin.
     */
    public void enableHardwareDecode(boolean enable) {
        videoDecoderMode = enable ? 0 : 1;
    }

    /**
     * Returns false when the facing equals the current one or lies outside 0 to 2; for example, 1
     * to 0 on a running camera pauses preview output and switches, returning true.
     */
    public   boolean switchCamera(int facing) {
        log("switchCameraWithFacing  cameraFacing: " + facing);
        if (cameraFacing != facing) {
            if (facing != 1 && facing != 0 && facing != 2) {
                return false;
            } else {
                if (localPreviewRenderer != null) {
                    //first setOutputPaused
                    localPreviewRenderer.setOutputPaused(true);
                }
                if (capture != null) {
                    capture.setCameraFacing(facing, true);
                }
                // Stored even without a running camera, so the next configureCapture opens the
                // requested facing.
                cameraFacing = facing;
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Unlike removeDisplayViewByUid, this releases every renderer, the local preview one included,
     * while localPreviewRenderer still refers to it until logout clears the field.
     */
    public final void releaseAllDisplayViews() {
        synchronized (displayLock) {
            if (displayViewMap == null || displayViewMap.isEmpty()) {
                return;
            }
            Collection<LMDisplayViewInfo> values = displayViewMap.values();
            Iterator<LMDisplayViewInfo> iterator = values.iterator();
            while (iterator.hasNext()) {
                LMDisplayViewInfo displayViewInfo = iterator.next();
                if (displayViewInfo != null) {
                    DisplaySurfaceView displaySurfaceView = displayViewInfo.getDisplaySurfaceView();
                    ViewGroup layoutContainer = displayViewInfo.getLayoutContainer();
                    VideoRenderer displayRender = displayViewInfo.getDisplayRender();
                    if (displaySurfaceView != null && layoutContainer != null) {
                        layoutContainer.removeView(displaySurfaceView);
                    }
                    if (displayRender != null) {
                        displayRender.release();
                    }
                    if (mLiveClient != null) {
                        mLiveClient.remove(displayRender);
                    }
                }
                // Runs for null values too, so every entry leaves the map.
                iterator.remove();
            }
        }
    }

    /**
     * Releases the camera but leaves the capture field set; stopCapture is the method that clears
     * it.
     */
    public final void releaseCapture() {
        if (capture != null) {
            capture.release();
        }
    }


    /**
     * A second logout returns at once because loginState is already 2. The order is: stop the
     * session and detach its callback, drop queued main-thread work, release views, surfaces and
     * camera, stop NTP, then reset settings.
     */
    public   void logout() {
        log("logout  mLoginState: " + loginState);
        if (loginState == 2) {
            return;
        }
        if (mLiveClient != null) {
            mLiveClient.stop();
            mLiveClient.setEventCallback((BaseLiveEngine.EventCallback) null);
        }
        if (mainHandler != null) {
            // Passing null removes every queued runnable of this handler, including a doLogin
            // posted by login's vendor callback and pending listener reports.
            mainHandler.removeCallbacksAndMessages((Object) null);
        }
        releaseAllDisplayViews();
        releaseLocalSurface();
        releaseTextureRenderer();
        releaseCapture();
        NtpTimeHelper.stop();
        resetState();
        // State 2 also makes a vendor response that arrives later return without logging in.
        loginState = 2;
        eventListener = null;
        loginCallback = null;
        mLiveClient = null;
        localPreviewRenderer = null;
        log("logout  end.");
    }

    /**
     * For example, type -1 returns LVRTCEngine's isTextureInput, type 1 returns true, and type 0
     * returns false.
     */
    public final   boolean useTextureInput() {
        if (textureInputType == -1) {
            return LVRTCEngine.getInstance(appContext).isTextureInput();
        }
        return textureInputType == 1;
    }

  /**
   * Applied to both the preview renderer's output and the session, and stored for doLogin.
   */
  public   void enableVideo(boolean enable) {
        log("enableVideo  enable: " + enable);
        videoEnable = enable;
        if (localPreviewRenderer != null) {
            localPreviewRenderer.enableVideoOutput(enable);
        }
        if (mLiveClient != null) {
            mLiveClient.enableVideo(enable);
        }
    }

    public static void logInfo(String msg) {
        log(msg);
    }


    /**
     * Every message goes to RtcEngineLogger under the one TAG, whatever part of the class logs it.
     */
    public static void log(String msg) {
        RtcEngineLogger.log(TAG, msg);
    }


   public   void setTextureInputType(int textureInputType) {
        this.textureInputType = textureInputType;
    }

   /**
    * The id and key are stored in AppInfo before authentication, since login refuses to start
    * while the app id is empty.
    */
   public  void init(String appId, String appSign) {
        AppInfo.setAppId(appId);
        AppInfo.setAppKey(appSign);
        Context context = this.appContext;
        if (context != null) {
            LVRTCEngine.getInstance(context).setISOCountryCode("CN");
            // Authentication is asynchronous and uses mUid as it is now, which before any login is
            // null or empty; the result code alone sets SyroRoSession.sdkInitialized.
            LVRTCEngine.getInstance(this.appContext).auth(appId, appSign, mUid, result -> {
                log("initSDK  onInitResult  result: " + result);
                SyroRoSession.sdkInitialized = result.intValue() == 0;
                // Any nonzero result files an error alarm carrying LVRTCEngine's version number.
                if (result.intValue() != 0) {
                    RtcNetManager.reportErrorAlarm(appId, "", mUid, "octopus",
                            Integer.toString(LVRTCEngine.versionNumber()),
                            Integer.toString(RtcNetManager.ErrorCodes.sdkLoginFailed));
                }
            });
        }
        // Logged even when the context is null, in which case authentication was skipped with no
        // other report.
        log("initSDK  appId: " + appId);
    }

   /**
    * Invalid arguments are only logged. A container that is already in use, compared by identity,
    * stops the call; otherwise an entry is stored under the lock and a renderer is chosen,
    * attached to the session and, for remote views, given a surface view.
    */
   public   void addDisplayView(Context displayContext, LMDisplayView displayView) {
        if (displayView == null || displayContext == null) {
            log("invalid params!!  displayContext: " + displayContext + ", displayView: " + displayView);
        } else {
            log("addDisplayView  displayContext: " + displayContext + ", displayView: " + displayView.toString());
            this.initDisplayContext(displayContext);
            LMDisplayViewInfo displayViewInfo;
            synchronized (displayLock) {
                if (!displayViewMap.isEmpty()) {
                    Collection<LMDisplayViewInfo> values = displayViewMap.values();
                    Iterator<LMDisplayViewInfo> iterator = values.iterator();
                    while (iterator.hasNext()) {
                        LMDisplayViewInfo existingInfo = iterator.next();
                        if (existingInfo != null && existingInfo.getLayoutContainer() == displayView.getLayoutContainer()) {
                            log("addDisplayView   already has the same layout. don't need set anymore.");
                            return;
                        }
                    }
                }
                displayViewInfo = createDisplayViewInfo(displayContext, displayView);
                // An entry already present under this uid is replaced.
                displayViewMap.put(displayView.getUid(), displayViewInfo);
            }
            VideoRenderer renderer;
            // A local preview view reuses the existing preview renderer and renames its render id
            // to the new uid, which is how setUpLocalRender later finds this entry.
            if (displayViewInfo.isLocalPreviewView() && localPreviewRenderer != null) {
                localPreviewRenderer.setRenderId(displayView.getUid());
                renderer = localPreviewRenderer;
            } else {
                // Each remote view gets its own renderer whose delegate is bound to this entry.
                renderer = new VideoRenderer(displayViewInfo.getUid(), new RenderDelegate(displayViewInfo));
                renderer.startWorking();
            }
            if (displayViewInfo.isLocalPreviewView()) {
                if (localPreviewRenderer == null) {
                    // The first local preview view's renderer becomes the shared preview renderer,
                    // and checkRenderOutputSurface connects its output once a session exists.
                    localPreviewRenderer = renderer;
                }
                checkRenderOutputSurface();
            }
            renderer.setLocalPreviewMirror(displayView.isFlippedHorizontally());
            displayViewInfo.setDisplayRender(renderer);
            if (mLiveClient != null) {
                mLiveClient.add(renderer);
            }
            // Local preview views get their surface view later, from setUpLocalRender once a
            // capture size has arrived.
            if (displayViewInfo.getDisplaySurfaceView() == null && !displayViewInfo.isLocalPreviewView()) {
                this.setDisplaySurfaceView(displayContext, displayViewInfo);
            }
            log("addDisplayView  end. mDisplayViewMap.size: " + displayViewMap.size() + ", uid: " + displayView.getUid());
        }
    }


    public final void initDisplayContext(Context context) {
        DeviceUtils.init(context.getApplicationContext());
    }

    public final int queryDeviceRotation() {
        return DeviceUtils.getRotation();
    }

    /**
     * The holder callback captures the entry's current renderer, so this must run after
     * setDisplayRender, as it does in both callers.
     */
    public final void setDisplaySurfaceView(Context displayContext, LMDisplayViewInfo displayViewInfo) {
        log("setDisplaySurfaceView  displayContext: " + displayContext + ", displayViewInfo: " + displayViewInfo);
        if (displayViewInfo != null && displayViewInfo.getLayoutContainer() != null && displayContext != null) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            DisplaySurfaceView surfaceView = new DisplaySurfaceView(displayContext);
            surfaceView.getHolder().addCallback(new DisplaySurfaceHolderCallback(displayViewInfo.getDisplayRender(), surfaceView));
            displayViewInfo.setDisplaySurfaceView(surfaceView);
            displayViewInfo.getLayoutContainer().addView(surfaceView, params);
            // A media-overlay surface is drawn above ordinary SurfaceViews in the same window,
            // which keeps the local preview over remote video.
            if (displayViewInfo.isLocalPreviewView()) {
                surfaceView.setZOrderMediaOverlay(true);
            } else {
                surfaceView.setZOrderMediaOverlay(false);
            }
            log("setDisplaySurfaceView  ok.  isLocal: " + displayViewInfo.isLocalPreviewView());
        } else {
            log("setDisplaySurfaceView  params error!!  displayViewInfo: " + displayViewInfo + ", layoutContainer: " + (displayViewInfo == null ? "null" : displayViewInfo.getLayoutContainer()));
        }
    }

   /**
    * Returns false without calling the listener when a login is already pending or done, or when
    * the listener is null; bad arguments make it report StatusCodes.loginInvalid and return false.
    * Otherwise it returns true before the vendor request finishes.
    */
   public   boolean login(LMEngineLoginConfig loginConfig, StreamListCallback listener) {
        log("login  mLoginState: " + this.loginState + ", loginConfig: " + (loginConfig == null ? "null" : loginConfig.toString()));
        if (loginState != 1 && listener != null) {
            if (loginConfig != null && !TextUtils.isEmpty(AppInfo.getAppId()) && !TextUtils.isEmpty(loginConfig.getRoomId())) {
                loginState = 1;
                loginCallback = listener;
                // The server answers with a vendor; on success a vendor named in loginConfig
                // overrides it, so a response of one vendor with the config naming another logs in
                // with the config's one.
                RtcNetManager.requestVendor(AppInfo.getAppId(), loginConfig.getRoomId(), (resultCode, vendor, extraMsg) -> {
                    RtcEngineLogger.setDebugEnabled(vendor);
                    log("login  requestVendor  response:  resultCode: " + resultCode + ", vendor: " + vendor + ", mLoginState: " + loginState);
                    // A logout during the request leaves state 2, and the response is then
                    // dropped.
                    if (loginState == 2) {
                        return;
                    }
                    if (resultCode == 200 && !TextUtils.isEmpty(vendor)) {
                        if (!TextUtils.isEmpty(loginConfig.getVendor())) {
                            vendor = loginConfig.getVendor();
                        }
                        if (vendorListener != null) {
                            vendorListener.onMessage(vendor);
                        }
                        NtpTimeHelper.start();
                        String finalVendor = vendor;
                        // Posted to the main thread with a clone of the config, so the caller
                        // changing its object afterwards does not affect the login; loginCallback
                        // is read when the runnable runs.
                        mainHandler.post(() -> {
                            doLogin(loginConfig.clone(), finalVendor, loginCallback);
                        });
                    } else {
                        // On failure the listener gets the raw resultCode and a null list; a 403
                        // also sends StatusCodes.forbidden to eventListener.
                        mainHandler.post(() -> {
                            if (loginCallback != null) {
                                log("login  requestVendor  error! resultCode: " + resultCode + ", mLoginState: " + loginState);
                                loginCallback.onStreamListUpdated(resultCode, (List) null);
                            }
                            if (resultCode == 403) {
                                if (eventListener != null) {
                                    eventListener.onError(StatusCodes.forbidden);
                                }
                            }

                        });
                        // "0" stands in for the SDK version when no client exists yet.
                        String sdkVersion = mLiveClient == null ? "0" : this.mLiveClient.getSdkVersion();
                        String errCode = Integer.toString(RtcNetManager.ErrorCodes.vendorRequestFailed);
                        RtcNetManager.reportErrorAlarm(AppInfo.getAppId(), loginConfig.getRoomId(), mUid, vendor, sdkVersion, errCode);
                        // Reset only from 1, so a logout's state 2 is never overwritten, and a
                        // later login can be tried.
                        if (loginState == 1) {
                            loginState = 0;
                        }
                    }
                });
                return true;
            } else {
                log("login ParamIllegal!!  appId: " + AppInfo.getAppId() + ", roomId: " + (loginConfig != null ? loginConfig.getRoomId() : "loginConfig is null."));
                // Parameter errors are reported through the listener as
                // StatusCodes.loginInvalid, and login returns false.
                listener.onStreamListUpdated(StatusCodes.loginInvalid, (List) null);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The vendor must pass AppInfo.VendorCheck as octopus or zego, and setVideoConfig must have
     * run before login; each failure sends StatusCodes.loginInvalid. A state of 2 from a logout
     * makes it do nothing.
     */
    public final void doLogin(LMEngineLoginConfig loginConfig, String vendor, StreamListCallback listener) {
        // All three inputs are required, otherwise it returns silently. loginState stays 1 until
        // LoginResultListener reports a result or a 205 ends the pending login here.
        if (!TextUtils.isEmpty(vendor) && loginConfig != null && listener != null) {
            if (!AppInfo.VendorCheck.isOctopus(vendor) && !AppInfo.VendorCheck.isZego(vendor)) { // check vendor limit for octopus and zego
                log("doLogin  vendor is invalid. vendor: " + vendor);
                listener.onStreamListUpdated(StatusCodes.loginInvalid, (List) null);
                if (loginState == 1) {
                    loginState = 0;
                }
            } else if (videoConfig == null) {
                log("doLogin  mVideoConfig is null！！");
                listener.onStreamListUpdated(StatusCodes.loginInvalid, (List) null);
                if (loginState == 1) {
                    loginState = 0;
                }
            } else if (loginState != 2) {
                this.mUid = loginConfig.getUid();
                this.mHost = loginConfig.isHost();
                // An octopus vendor selects SyroRoSession and any other accepted vendor
                // ZegoLiveSession; both get a fresh LoginResultListener for the login result.
                if (AppInfo.VendorCheck.isOctopus(vendor)) { // to create mLiveClient by vendor
                    mLiveClient = new SyroRoSession(appContext, loginConfig.getRoomId(), loginConfig.getUid(), loginConfig.isHost(), loginConfig.isAudioLive(), new LoginResultListener());
                } else {
                    mLiveClient = new ZegoLiveSession(appContext, loginConfig.getRoomId(), loginConfig.getUid(), loginConfig.isHost(), loginConfig.isAudioLive(), new LoginResultListener());
                }
                // The renderer is attached and every stored setting is pushed before start, so
                // the session starts with the values set before login.
                if (localPreviewRenderer != null) {
                    mLiveClient.add(localPreviewRenderer);
                }
                // Events go through EngineEventListener, which reads eventListener on each call,
                // so the listener can be changed at any time.
                mLiveClient.setRtcCallback(new EngineEventListener());
                mLiveClient.enableExternalAudioInput(externalAudioCaptureEnable);
                mLiveClient.enableVideo(videoEnable);
                mLiveClient.enableMic(micEnable);
                mLiveClient.enableSpeakerphone(speakerEnable);
                mLiveClient.enableAutoVideoResolution(autoVideoResolutionEnable);
                mLiveClient.setAudioModel(audioModel);
                mLiveClient.enableEchoCancellation(echoCancellationEnable);
                mLiveClient.enableNoiseSuppression(noiseSuppressionEnable);
                // outputWidth/outputHeight come from the renderer's updateOutputResolution and are
                // 0 after setVideoConfig. SyroRoSession encodes at the alt size, other sessions
                // at w x h. For example, altW=540, altH=960, w=720, h=1280 gives 540x960 for
                // SyroRoSession and 720x1280 otherwise. The config is cloned so the stored encode
                // size is kept.
                int w = outputWidth;
                int h = outputHeight;
                if (w > 0 && h > 0) {
                    int outW = mLiveClient instanceof SyroRoSession ? altWidth : w;
                    int outH = mLiveClient instanceof SyroRoSession ? altHeight : h;
                    mLiveClient.applyVideoConfig(videoConfig.clone().setVideoEncodeWidth(outW).setVideoEncodeHeight(outH));
                } else {
                    mLiveClient.applyVideoConfig(videoConfig);
                }
                mLiveClient.applyAudioConfig(audioConfig);
                // Texture input here and the output chosen in checkRenderOutputSurface both come
                // from useTextureInput, so they match.
                mLiveClient.setTextureInput(useTextureInput());
                // The encoder and decoder modes reach LVRTCEngine before start, with -1 unless the
                // enable methods were called.
                LVRTCEngine.getInstance(appContext).setVideoEncoderMode(videoEncoderMode);
                LVRTCEngine.getInstance(appContext).setVideoDecoderMode(videoDecoderMode);
                mLiveClient.start();
                // Runs after start so the preview renderer's output is connected to a running
                // session.
                checkRenderOutputSurface();
                log("doLogin  end. vendor: " + vendor + ", mExternalAudioCaptureEnable: " + externalAudioCaptureEnable + ", mVideoEnable: " + videoEnable + ", mMicEnable: " + micEnable + ", mSpeakerEnable: " + speakerEnable + ", mVideoConfig: " + videoConfig + ", mAudioConfig: " + audioConfig + ", isTextureInput: " + useTextureInput() + ", mTextureInputType: " + textureInputType);
            }
        }
    }

    /**
     * Needs both the preview renderer and a session; videoConfig is read directly because
     * mLiveClient is only created by doLogin with a non-null config and logout clears both
     * together.
     */
    public final void checkRenderOutputSurface() {
        log("checkAndSetRenderOutputSurface start. mLocalPreviewRenderer: " + localPreviewRenderer + ", mLiveClient: " + mLiveClient);
        if (localPreviewRenderer != null && mLiveClient != null) {
            int w = videoConfig.getVideoEncodeWidth();
            int h = videoConfig.getVideoEncodeHeight();
            log("checkAndSetRenderOutputSurface  w: " + w + ", h: " + h);
            localPreviewRenderer.setFrameRate(videoConfig.getVideoFps());
            if (!this.useTextureInput()) {
                // Buffer input builds a new I420Reader at the encode size on each call.
                this.setupLocalSurface(w, h);
                localPreviewRenderer.setOutputSurface(localSurface);
            } else {
                // The transporter is created only once, with the encode size at that time; later
                // calls reuse it.
                if (textureRenderer == null) {
                    textureRenderer = new TextureTransporter(mLiveClient, w, h);
                }
                localPreviewRenderer.setOutputSurface(textureRenderer);
                if (!textureRenderer.isActive()) {
                    textureRenderer.start();
                }
            }
            // The output resolution is set after the output target, using the encode size read
            // from the config above.
            localPreviewRenderer.setOutputResolution(w, h);
        }
    }

    /**
     * Does nothing without a session; the old reader is released first so only one reader stays
     * attached to the session.
     */
    public final void setupLocalSurface(int w, int h) {
        if (mLiveClient == null) {
            return;
        }
        releaseLocalSurface();
        localSurface = new I420Reader(w, h);
        localSurface.add(mLiveClient);
        if (!localSurface.isActive()) {
            localSurface.start();
        }
    }

    /**
     * Any code other than loginSuccess ends the pending login. Afterwards the engine's event
     * callback is replaced by an EmptyLiveCallback.
     */
    public class LoginResultListener implements StreamListCallback {
        public LoginResultListener() {
        }

        @Override
        public void onStreamListUpdated(int errorCode, List<LMRtcStream> streamList) {
            logInfo("onLoginResult  code: " + errorCode);
            // Success leaves loginState at 1, so login keeps refusing until logout or a failure
            // sets another state.
            if (errorCode != StatusCodes.loginSuccess) {
                loginState = 0;
            }
            if (loginCallback != null) {
                loginCallback.onStreamListUpdated(errorCode, streamList);
            }
            // Created on the first result and reused until resetState clears it; the session's
            // event callback is then replaced.
            if (emptyLiveCallback == null) {
                emptyLiveCallback = new EmptyLiveCallback();
            }
            if (mLiveClient != null) {
                mLiveClient.setEventCallback(emptyLiveCallback);
            }
            if (mLiveClient instanceof SyroRoSession) {
                // Only SyroRoSession failures file the alarm.
                if (errorCode != 200) {
                    RtcNetManager.reportErrorAlarm(AppInfo.getAppId(), "", mUid, "octopus",
                            Integer.toString(LVRTCEngine.versionNumber()),
                            Integer.toString(RtcNetManager.ErrorCodes.sdkLoginFailed));
                }
            }
        }
    }

    /**
     * Forwards each session event to eventListener, read at call time and only if set; nothing
     * here posts to another thread, so the listener runs on whatever thread the session uses.
     */
    public class EngineEventListener implements LiveStreamCallback {
        public EngineEventListener() {
        }

        @Override
        public void onFirstRemoteVideoDisplay(String userId, int width, int height) {
            logInfo("onFirstRemoteVideoDisplay  uid: " + userId + ", width: " + width + ", height: " + height);
            if (eventListener != null) {
                eventListener.onFirstRemoteVideoDisplay(userId, width, height);
            }
        }

        @Override
        public void onFirstLocalVideoFrame(int width, int height) {
            logInfo("onFirstRemoteVideoDisplay  width: " + width + ", height: " + height);
            if (eventListener != null) {
                eventListener.onFirstLocalVideoFrame(width, height);
            }
        }


        @Override
        public void onPublishNetworkStateUpdate(int state, int mediaType) {
            if (eventListener != null) {
                eventListener.onPublishNetworkStateUpdate(state, mediaType);
            }
        }

        @Override
        public void onAudioMixStream(byte[] output, int outputSize, int sampleRate, int channelNum, int bitDepth, LVConstants.AudioRecordType audioRecordType) {
            if (eventListener != null) {
                eventListener.onAudioMixStream(output, outputSize, sampleRate, channelNum, bitDepth, audioRecordType);
            }
        }

        @Override
        public void onError(int errorCode) {
            logInfo("onError  code: " + errorCode);
            if (eventListener != null) {
                eventListener.onError(errorCode);
            }
        }

        @Override
        public void onPublishStateUpdate(int state) {
            logInfo("onPublishStateUpdate  state:" + state);
            if (eventListener != null) {
                eventListener.onPublishStateUpdate(state);
            }
        }

        @Override
        public void onPlayStateUpdate(String userId, int state) {
            logInfo("onPlayStateUpdate  uid: " + userId + ", state: " + state);
            if (eventListener != null) {
                eventListener.onPlayStateUpdate(userId, state);
            }
        }

        @Override
        public void onStreamRemoved(LMRtcStream stream) {
            // The listener is told before the view for that uid is removed and its renderer
            // released.
            logInfo("onRemoveStream  uid: " + stream.getUid());
            if (eventListener != null) {
                eventListener.onStreamRemoved(stream);
            }
            removeDisplayViewByUid(stream.getUid());
        }

        @Override
        public void onRoomDisconnect(int errorCode, String roomId) {
            logInfo("onRoomDisconnect  errorCode: " + errorCode + ", roomId: " + roomId);
            if (eventListener != null) {
                eventListener.onRoomDisconnect(errorCode, roomId);
            }
            // Only non-host users lose their views, the local preview view included, when the room
            // disconnects.
            if (!mHost) {
                releaseAllDisplayViews();
            }
        }

        @Override
        public void onRemoteVideoResolutionUpdate(String userId, int width, int height) {
            if (eventListener != null) {
                eventListener.onRemoteVideoResolutionUpdate(userId, width, height);
            }
        }

        @Override
        public void onStreamAdded(LMRtcStream stream) {
            logInfo("onAddStream  uid: " + stream.getUid());
            if (eventListener != null) {
                eventListener.onStreamAdded(stream);
            }
        }

        @Override
        public void onPlayNetworkStateUpdate(int state, String userId, int mediaType) {
            if (eventListener != null) {
                eventListener.onPlayNetworkStateUpdate(state, userId, mediaType);
            }
        }

        @Override
        public void onVideoEncodeResolutionUpdate(int width, int height) {
            if (eventListener != null) {
                eventListener.onVideoEncodeResolutionUpdate(width, height);
            }
        }

        @Override
        public String getMediaSideInfo(long timestamp) {
            // Returns an empty string when no listener is set.
            if (eventListener != null) {
                return eventListener.getMediaSideInfo(timestamp);
            } else {
                return "";
            }
        }

        @Override
        public void onReceiveMediaSideInfo(String uid, long timestamp, String mediaSideInfo) {
            if (eventListener != null) {
                eventListener.onReceiveMediaSideInfo(uid, timestamp, mediaSideInfo);
            }
        }

        @Override
        public void onQualityChanged(LMStreamQuality stat) {
            if (eventListener != null) {
                eventListener.onQualityChanged(stat);
            }
        }

        @Override
        public void onUserQualityChanged(String userId, LMStreamQuality stat) {
            if (eventListener != null) {
                eventListener.onUserQualityChanged(userId, stat);
            }
        }

        @Override
        public void onLocalVideoFrame(byte[] data, int length, int stride, int width, int height, int rotation, int format, long timestamp) {
            if (eventListener != null) {
                eventListener.onLocalVideoFrame(data, length, stride, width, height, rotation, format, timestamp);
            }
        }

        @Override
        public void onVideoFrame(ByteBuffer byteBuffer, int width, int height, long timestamp) {
            if (eventListener != null) {
                eventListener.onVideoFrame(byteBuffer, width, height, timestamp);
            }
        }
    }

 /**
  * Encode size differing, it zeroes the stored output sizes so doLogin uses the config as given
  * until the renderer reports again.
  */
 public   void setVideoConfig(LMEngineVideoConfig videoConfig) {
        if (videoConfig != null) {
            // Returns early when both the encode width and the encode height equal the current
            // ones. A null config is only logged.
            if (this.videoConfig != null && (videoConfig.getVideoEncodeWidth() == this.videoConfig.getVideoEncodeWidth() && videoConfig.getVideoEncodeHeight() == this.videoConfig.getVideoEncodeHeight())) {
                log("setVideoConfig  config: " + " is the same level.  encode_width: " + this.videoConfig.getVideoEncodeWidth());
                return;
            }
            this.outputWidth = 0;
            this.outputHeight = 0;
            this.altWidth = 0;
            this.altHeight = 0;
            // With a preview renderer and a stored config, only the new encode size is copied into
            // the stored object and other fields of the argument are ignored. For example, stored
            // 720x1280 and new 540x960 gives stored 540x960 and changeOutputResolution(540, 960,
            // false).
            if (localPreviewRenderer != null && this.videoConfig != null) {
                int w = videoConfig.getVideoEncodeWidth();
                int h = videoConfig.getVideoEncodeHeight();
                this.videoConfig.setVideoEncodeWidth(w);
                this.videoConfig.setVideoEncodeHeight(h);
                if (localPreviewRenderer != null) {
                    localPreviewRenderer.changeOutputResolution(w, h, false);
                }
            } else {
                // Otherwise the argument object itself is stored, not a copy.
                this.videoConfig = videoConfig;
            }
            log("setVideoConfig  config: " + videoConfig.toString());
        } else {
            log("setVideoConfig  config: " + "null");
        }
    }

 /**
  * Detaches the renderer from the session, removes the surface from its container, and releases
  * the renderer unless it is the local preview one, which stays shared; empty or unknown uids are
  * ignored.
  */
 public   void removeDisplayViewByUid(String uid) {
        log("removeDisplayViewWithUid  uid: " + uid);
        synchronized (displayLock) {
            if (displayViewMap != null && !TextUtils.isEmpty(uid)) {
                if (displayViewMap.containsKey(uid)) {
                    LMDisplayViewInfo displayViewInfo = displayViewMap.get(uid);
                    DisplaySurfaceView displaySurfaceView = displayViewInfo.getDisplaySurfaceView();
                    ViewGroup layoutContainer = displayViewInfo.getLayoutContainer();
                    VideoRenderer displayRender = displayViewInfo.getDisplayRender();
                    if (mLiveClient != null) {
                        mLiveClient.remove(displayRender);
                    }
                    if (displaySurfaceView != null && layoutContainer != null) {
                        layoutContainer.removeView(displaySurfaceView);
                    }
                    if (displayRender != null && !displayViewInfo.isLocalPreviewView()) {
                        displayRender.release();
                    }
                    displayViewMap.remove(uid);
                }
            }
        }
    }

  /**
   * Stored so doLogin replays it onto a new session, and applied at once when a session exists.
   */
  public   void enableEchoCancellation(boolean enable) {
        echoCancellationEnable = enable;
        if (mLiveClient != null) {
            mLiveClient.enableEchoCancellation(enable);
        }
    }

  public   void enableNoiseSuppression(boolean enable) {
        noiseSuppressionEnable = enable;
        if (mLiveClient != null) {
            mLiveClient.enableNoiseSuppression(enable);
        }
    }

 /**
  * The flag goes to the renderer's setAutoRotate, both here and in setUpLocalRender; when it is
  * false, DisplaySurfaceHolderCallback also reapplies outputRotation.
  */
 public   void setMirrorEnabled(boolean enable) {
        mirrorEnable = enable;
        if (localPreviewRenderer != null) {
            localPreviewRenderer.setAutoRotate(mirrorEnable);
        }
    }

 public   void setOutputVideoRotation(int mode) {
        outputRotation = mode;
        if (localPreviewRenderer != null) {
            localPreviewRenderer.setOutputRotate(mode);
        }
    }

 /**
  * Not cleared by resetState, but logout sets it to null, so it must be set again after each
  * logout.
  */
 public   void setEventListener(LiveStreamCallback listener) {
        eventListener = listener;
    }

    /**
     * Declares nothing of its own; LoginResultListener installs it as the session's event callback
     * once the login result arrives.
     */
    public class EmptyLiveCallback implements BaseLiveEngine.EventCallback {
        public EmptyLiveCallback() {
        }

    }

    /**
     * Applies a new capture size to the local preview renderer and, when it changed,
     * to the video config and live client.
     */
    public final void setUpLocalRender(int newCaptureWidth, int newCaptureHeight, int newOrientation, int newMode) {
        log("setUpLocalRenderAndDisplaySurface  captureWidth: " + newCaptureWidth + ", captureHeight: " + newCaptureHeight + ", orientation: " + newOrientation + ", mode: " + newMode + ", mLocalPreviewRenderer: " + localPreviewRenderer + ", mCaptureRealWidth: " + captureRealWidth + ", mCaptureRealHeight: " + captureRealHeight);
        // These renderer settings are reapplied on every report, which also ends the output pause
        // started by switchCamera.
        if (localPreviewRenderer != null) {
            localPreviewRenderer.setAutoRotate(mirrorEnable);
            localPreviewRenderer.setFrontCamera(cameraFacing == 1);
            localPreviewRenderer.setLocalVideoRotate(renderOrientation);
            localPreviewRenderer.setOutputPaused(false);
            localPreviewRenderer.setCameraOrientation(newOrientation);
            localPreviewRenderer.setCameraMode(newMode);
            localPreviewRenderer.updateCaptureResolution(newCaptureWidth, newCaptureHeight);
        }
        // For example, a first report of 1280x720 with stored -1x-1 is a change; a repeat of
        // 1280x720 only updates the renderer above.
        if (captureRealWidth != newCaptureWidth || captureRealHeight != newCaptureHeight) {
            captureRealWidth = newCaptureWidth;
            captureRealHeight = newCaptureHeight;
            if (videoConfig != null) {
                videoConfig.setCaptureDataWidth(newCaptureWidth);
                videoConfig.setCaptureDataHeight(newCaptureHeight);
                if (mLiveClient != null) {
                    // The session gets the config with the new capture size, while its encode size
                    // stays as stored.
                    mLiveClient.applyVideoConfig(videoConfig);
                }
            }
            if (localPreviewRenderer != null) {
                localPreviewRenderer.startWorking();
                LMDisplayViewInfo info;
                synchronized (displayLock) {
                    // The local entry is found by the renderer's id, the uid addDisplayView gave
                    // it.
                    info = displayViewMap.get(localPreviewRenderer.getRenderId());
                }
                if (info != null) {
                    if (info.getDisplaySurfaceView() == null) {
                        // Posted because the surface view is created and added to a container,
                        // which Android requires on the main thread.
                        mainHandler.post(() -> {
                            setDisplaySurfaceView(info.getDisplayContext(), info);
                        });
                    }
                }

            }
            log("setUpLocalRenderAndDisplaySurface  end.");
        }
    }

    /**
     * Tracks one surface's life for one renderer; width and height of -1 mean the surface has not
     * been sized since it was created.
     */
    public class DisplaySurfaceHolderCallback implements SurfaceHolder.Callback, View.OnLayoutChangeListener, ComponentCallbacks {
        public VideoRenderer renderer;
        public int width = -1;
        public int height = -1;
        public Context context;

        /**
         * Keeps the view's own context so surfaceCreated and surfaceDestroyed can register and
         * unregister configuration callbacks on an Activity.
         */
        public DisplaySurfaceHolderCallback(VideoRenderer videoRenderer, DisplaySurfaceView mDisplaySurfaceView) {
            this.renderer = videoRenderer;
            mDisplaySurfaceView.addOnLayoutChangeListener(this);
            context = mDisplaySurfaceView.getContext();
        }

        /**
         * True only for the current shared local preview renderer.
         */
        public final boolean isActiveRenderer() {
            return localPreviewRenderer == renderer && renderer != null;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // Runs only while a surface exists on an Activity context; display rotation is updated
            // for every renderer, local rotation only for the preview one.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                logInfo("DisplaySurfaceHolderCallback  onConfigurationChanged  landScape");
            } else {
                logInfo("DisplaySurfaceHolderCallback  onConfigurationChanged  portrait");
            }
            renderer.setDisplaySurfaceRotate(queryDeviceRotation());
            if (isActiveRenderer() && !mirrorEnable) {
                renderer.setOutputRotate(outputRotation);
            }
            if (isActiveRenderer()) {
                renderer.setLocalVideoRotate(renderOrientation);
            }
        }

        @Override
        public void onLowMemory() {

        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (renderer != null) {
                logInfo("DisplaySurfaceHolderCallback  onLayoutChange start.");
                logInfo("DisplaySurfaceHolderCallback  onLayoutChange  rotation: " + queryDeviceRotation());
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            if (renderer != null && holder != null && holder.getSurface() != null) {
                logInfo("surfaceChanged surface: " + holder.getSurface() + ", width: " + w + ", height: " + h + ", rotation: " + queryDeviceRotation());
                if (isActiveRenderer() && !mirrorEnable) {
                    renderer.setOutputRotate(outputRotation);
                }
                if (isActiveRenderer()) {
                    renderer.setLocalVideoRotate(renderOrientation);
                }
                boolean isLocal = false;
                if (width == -1 && height == -1) {
                    if (capture != null && isActiveRenderer()) {
                        capture.stopCameraPreview();
                    }
                    renderer.initDisplayWindowSurface(holder.getSurface());
                    renderer.setHasSetPreview(false);
                    renderer.prepareDisplayWindow(isActiveRenderer());
                }
                if (width != -1 && height != -1) {
                    if (w != width || h != height) {
                        renderer.setDisplaySurfaceRotate(queryDeviceRotation());
                        if (renderer == localPreviewRenderer) {
                            isLocal = true;
                        }
                        // isLocal is true only for the shared preview renderer, so the renderer
                        // can treat the local preview's resize differently.
                        renderer.updateDisplaySurfaceSize(w, h, isLocal);
                    }
                }
                // Stored after each call, so the next call compares against this size.
                width = w;
                height = h;
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (context instanceof Activity) {
                ((Activity) context).registerComponentCallbacks(this);
            }
            if (renderer != null && holder != null && holder.getSurface() != null) {
                logInfo("surfaceCreated  surface: " + holder.getSurface());
                width = -1;
                height = -1;
            }
        }


        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            logInfo("surfaceDestroyed  holder: " + holder);
            // Unregistering here pairs with surfaceCreated, so configuration changes stop reaching
            // a renderer without a surface.
            if (context instanceof Activity) {
                ((Activity) context).unregisterComponentCallbacks(this);
            }
            if (renderer != null && holder != null && holder.getSurface() != null) {
                renderer.destroyDisplayWindowSurface();
            }
        }
    }

    /**
     * One delegate per display view; it lets a renderer hand its texture to the camera or to
     * textureListener and report sizes back to the engine.
     */
    public class RenderDelegate implements VideoRenderer.RenderDelegate {
        public LMDisplayViewInfo displayViewInfo;

        public RenderDelegate(LMDisplayViewInfo displayViewInfo) {
            this.displayViewInfo = displayViewInfo;
        }


        @Override
        public boolean setPreviewTexture(SurfaceTexture surfaceTexture) {
            logInfo("RenderDelegate  setPreviewTexture  surfaceTexture: " + surfaceTexture);
            boolean bSuccess = false;
            if (capture != null && displayViewInfo != null && displayViewInfo.isLocalPreviewView()) {
                bSuccess = capture.setPreviewTexture(false, surfaceTexture);
            } else if (textureListener != null) {
                textureListener.onSurfaceTextureAvailable(surfaceTexture);
            }
            return bSuccess;
        }

        @Override
        public void onFirstCaptureFrameDisplay(final int width, final int height) {
            logInfo("onFirstCaptureFrameDisplay  width: " + width + ", height: " + height);
            // The report is posted to the main thread and sent as onFirstLocalVideoFrame.
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onFirstLocalVideoFrame(width, height);
                }
            });
        }

        @Override
        public void updateOutputResolution(int altW, int altH, int w, int h) {
            outputWidth = w;
            outputHeight = h;
            altWidth = altW;
            altHeight = altH;
            logInfo("updateOutputResolution   outputVideoWidth: " + w + ", outputVideoHeight: " + h);
            mainHandler.post(() -> {
                if (videoConfig != null && mLiveClient != null) {
                    int outW = !(mLiveClient instanceof SyroRoSession) ? w : altW;
                    int outH = !(mLiveClient instanceof SyroRoSession) ? h : altH;
                    mLiveClient.applyVideoConfig(videoConfig.clone().setVideoEncodeWidth(outW).setVideoEncodeHeight(outH));
                }
            });
        }
    }
}

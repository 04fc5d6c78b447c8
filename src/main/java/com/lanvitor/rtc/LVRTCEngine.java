/*
 * Wraps a native RTC bridge in a singleton engine that apps use to authenticate, enter and leave
 * rooms, publish and play streams, mix audio and feed external frames. The bridge (mRtcContext) is
 * created by the first auth call, and most room operations are refused or skipped until auth
 * stores 0 in mAuthResult. The expected order is getInstance, configuration, auth, loginRoom, then
 * publishing or playing, then logoutRoom and unInitSDK. The inner listener re-posts most bridge
 * events to the main looper before calling the app's LVRTCCallback. Headset and phone receivers
 * live only between a successful room entry and logout or uninit.
 */
package com.lanvitor.rtc;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvitor.rtc.beauty.LVBeautyManager;
import com.lanvitor.rtc.callback.LVRTCCallback;
import com.lanvitor.rtc.callback.LVResultCallback1;
import com.lanvitor.rtc.callback.LVResultCallback2;
import com.lanvitor.rtc.entity.LVAVConfig;
import com.lanvitor.rtc.entity.LVAudioVolume;
import com.lanvitor.rtc.entity.LVExternalAudioConfig;
import com.lanvitor.rtc.entity.LVMixStreamConfig;
import com.lanvitor.rtc.entity.LVSDKBridge;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;
import com.lanvitor.rtc.internal.audiomixing.IAudioDecoder;
import com.lanvitor.rtc.internal.audiomixing.LVAudioDecoder;
import com.lanvitor.rtc.internal.capture.CaptureRenderProxy;
import com.lanvitor.rtc.internal.entity.LVAndroidDeviceInfo;
import com.lanvitor.rtc.internal.entity.LVEnterRoomParams;
import com.lanvitor.rtc.internal.filter.BeautyFilterManager;
import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;
import com.lanvitor.rtc.internal.listener.LVEventListener;
import com.lanvitor.rtc.internal.network.LVNetHelper;
import com.lanvitor.rtc.internal.receiver.LVHeadsetReceiver;
import com.lanvitor.rtc.internal.receiver.LVTelephoneReceiver;
import com.lanvitor.rtc.internal.src.Logging;
import com.lanvitor.rtc.internal.utils.LVAudioUtils;
import com.lanvitor.rtc.internal.utils.LVFileUtils;
import com.lanvitor.rtc.render.LVDisplayView;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *   LinkV RTC engine.
 * </p>
 */
public class LVRTCEngine implements IAudioDecoder
{
    public static final String TAG = "LVRTCEngine";

    /**
     * Singleton slot read by getInstance; volatile so the double-checked lock there publishes a
     * fully constructed engine. unInitSDK clears it so the next getInstance builds a fresh engine.
     */
    public static volatile LVRTCEngine g_instance = null;

    /**
     * Handed to the bridge only when initLiveRoom constructs it, so a level set through
     * setLogLevel after the first auth does not reach a bridge that already exists.
     */
    public static int sLogLevel = 1;

    /**
     * The codec flags stay -1 unless setVideoEncoderMode or setVideoDecoderMode stores 0 or 1.
     * These flags and the two timeouts below are read only when doEnterRoom builds its parameters,
     * so they must be set before loginRoom to affect that entry; mAudioModel is also pushed at
     * once by setAudioModel when a bridge exists.
     */
    public int mUseSoftwareVideoEncoder = -1;
    public int mUseSoftwareVideoDecoder = -1;
    public int mTimeoutSignalSecExternal = -1;
    public int mTimeoutMediaSecExternal = -1;
    public int mAudioModel = -1;

    /**
     * 鉴权结果
     */
    public int mAuthResult = -1;

    /**
     * SDK 配置
     */
    public LVAVConfig mAVConfig = new LVAVConfig();

    /**
     * Every doOn* helper posts through this main-looper handler, so app callbacks delivered that
     * way run on the main thread; unInitSDK empties its queue before releasing the bridge.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * 应用房间ID
     */
    public String mAppRoomId;

    /**
     * 地区代码，iso 标准的 alpha-2
     */
    public String mIsoCC;

    /**
     * 应用用户ID
     */
    public String mUserId;

    /**
     * 当前用户是房主还是观众，默认是观众
     */
    public boolean mIsHost;
    /**
     * 音频外放是否静音
     */
    public boolean mIsOutPutMute;

    /**
     * 最近一次请求使用的 ip 定位信息
     */
    public JSONObject mIpInfo = null;

    public final Object mUrlsListLock = new Object();

    /**
     * 应用上下文
     */
    public Context mAppContext;

    /**
     * 是否使用外部音频采集
     */
    public boolean mExternalAudioInputEnabled = false;

    /**
     * 是否纹理输入
     */
    public boolean mTextureInput;

    /**
     * 外部音频采集配置
     */
    public LVExternalAudioConfig mAudioRecordConfig = new LVExternalAudioConfig();

    /**
     * 房间回调
     */
    public LVRTCCallback mLiveRoomCallback;
    /**
     * Each receiver is non-null exactly while it is registered; registerReceiver and
     * unRegisterReceiver test that so neither registers or unregisters twice.
     */
    public LVHeadsetReceiver mHeadsetReceiver;
    public LVTelephoneReceiver mPhoneReceiver;
    /**
     * 房间操作回调
     */
    public LVResultCallback1<Integer> mLogoutRoomCallback;
    /**
     * Stored by loginRoom and answered later by onEnterRoomComplete when the bridge reports the
     * outcome; resetData clears it on logout.
     */
    public LVResultCallback2<Integer, ArrayList<LVUser>> mLoginCallback;

    /**
     * RTC Engine context
     */
    public volatile LVJNIBridge mRtcContext;

    public CaptureRenderProxy mCaptureRenderProxy;

    /**
     * 混音Decoder
     */
    public IAudioDecoder mAudioDecoder;
    /**
     * One filter manager instance backs mLVBeautyManager and is also registered with the capture
     * proxy as its local render callback, so both work on the same object.
     */
    public final BeautyFilterManager mBeautyFilterManager;
    /**
     * Beauty manager
     */
    public LVBeautyManager mLVBeautyManager;


    /**
     * 混流回调
     */
    public final LVResultCallback1<Boolean> mStreamMixCallback = success -> {
        // Called by the bridge when a mixStream request finishes; the result is logged and posted
        // to onMixComplete using whichever room callback is set when this runs.
        roomLog("onMixerResult   success=" + success);
        doOnMixerResult(mLiveRoomCallback, success);
    };

    /**
     * Rtc Log callback
     */
    public final LVResultCallback2<String, String> mRtcLogCallback = (tag, log) ->
    {
        // Every roomLog call lands here with TAG. Field initializers run before the constructor
        // body, so roomLog is already usable inside the constructor.
        Logging.d(tag, log);
    };

    /**
     * Builds everything that does not need the native bridge: the capture proxy, the beauty
     * managers and the default configs. The bridge and the audio decoder are created later by
     * initLiveRoom, so engine and mixing calls are inert until auth runs.
     */
    public LVRTCEngine(Context context)
    {
        roomLog("init  context=" + context);
        // Falls back to the given context when it is null or returns no application context; a
        // null context leaves mAppContext null, which receiver registration and bridge creation
        // later use. The proxy below receives the context exactly as passed.
        mAppContext = context != null && context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;

        mCaptureRenderProxy = new CaptureRenderProxy(context);
        mCaptureRenderProxy.setLiveClient(this);
        mCaptureRenderProxy.setAVConfig(mAVConfig);

        LVSDKBridge.setContext(mAppContext);
        LVAndroidDeviceInfo.setContext(mAppContext);

        mBeautyFilterManager = new BeautyFilterManager();
        mLVBeautyManager = new LVBeautyManager(mBeautyFilterManager);
        mCaptureRenderProxy.setLVLocalRenderCallback(mBeautyFilterManager);

        if (mLiveRoomCallback != null)
        {
            mCaptureRenderProxy.setLiveRoomCallback(mLiveRoomCallback);
        }

        // Replaces the default-constructed mAVConfig with a 360P profile and hands that same
        // object to the proxy, so proxy and engine share one config instance from the start.
        resetAVConfig();
        resetAudioConfig();
    }

    public static String buildVersion()
    {
        return LVJNIBridge.getBuildVersion();
    }

    /**
     * Returns false when no bridge exists. Otherwise it snapshots the current room, role, codec
     * flags, timeouts and external audio settings into the params. The boolean only says whether
     * the bridge accepted the request; the real outcome arrives later through onEnterRoomComplete.
     */
    private boolean doEnterRoom(boolean isAudioOnly)
    {
        if (mRtcContext == null)
        {
            return false;
        }
        LVEnterRoomParams params = new LVEnterRoomParams();
        params.setRoomId(mAppRoomId);
        params.setHost(mIsHost);
        params.setUserId(mUserId);
        params.setAudioOnly(isAudioOnly);
        params.setEncoderFlag(mUseSoftwareVideoEncoder);
        params.setDecoderFlag(mUseSoftwareVideoDecoder);
        params.setSignalTimeoutSec(mTimeoutSignalSecExternal);
        params.setMediaTimeoutSec(mTimeoutMediaSecExternal);

        // The external config is sent only while external input is enabled; otherwise null is sent
        // even if setExternalAudioConfig stored a config.
        if (mExternalAudioInputEnabled)
        {
            params.setExternalAudioConfig(mAudioRecordConfig);
        }
        else
        {
            params.setExternalAudioConfig(null);
        }

        roomLog("enterRoom params: " + params.toString());
        // Applied before entering so the bridge uses it for this session; -1 is passed unchanged
        // when setAudioModel was never called.
        mRtcContext.setAudioModel(mAudioModel);
        roomLog("mAudioModel: " + mAudioModel);
        boolean result = mRtcContext.enterRoom(params);

        // Pushes the current AV config after the enter call; setEngineAVConfigMayModify skips it
        // before auth, though loginRoom only reaches here after auth succeeded.
        setEngineAVConfigMayModify();
        roomLog("enterRoom av config: " + this.mAVConfig.toString());
        return result;
    }

    /**
     * Tears down in order: stop any audio mixing, stop the bridge, drop the receivers, then clear
     * room state. The callback is answered with 0 synchronously on the caller's thread. The bridge
     * is stopped rather than released, so it and the auth result remain for another loginRoom.
     */
    private void doLogoutRoom(LVResultCallback1<Integer> callback)
    {
        roomLog("doLogoutRoom  callback = " + callback);
        if (mAudioDecoder != null)
        {
            mAudioDecoder.stopAudioMixing();
        }
        if (mRtcContext != null)
        {
            mRtcContext.stop();
        }
        unRegisterReceiver();
        resetData();
        if (callback != null)
        {
            callback.onResult(0);
        }
    }

    /**
     * Each doOn* helper receives the callback as an argument, so the reference is captured before
     * posting; a resetData that runs between post and execution does not stop delivery. A null
     * callback drops the event.
     */
    private void doOnAddMember(LVRTCCallback callback, LVUser user)
    {
        if (callback == null)
        {
            return;
        }

        mHandler.post(() -> callback.onAddRemoter(user));
    }

    /**
     * Delivers the login result on the main thread and, only for result 0, registers the headset
     * and phone receivers right after the app's callback returns; failure codes leave the
     * receivers untouched.
     */
    private void doOnEnterRoomResult(LVResultCallback2<Integer, ArrayList<LVUser>> callback, int result,
                                     ArrayList<LVUser> uids)
    {
        if (callback == null)
        {
            return;
        }
        mHandler.post(() -> {
            callback.onResult(result, uids);
            if (result == 0)
            {
                registerReceiver();
            }
        });
    }

    private void doOnExitRoomComplete(LVResultCallback1<Integer> callback)
    {
        if (callback == null)
        {
            return;
        }
        mHandler.post(() -> callback.onResult(0));
    }

    private void doOnInitResult(LVResultCallback1<Integer> callback, int result)
    {
        if (callback == null)
        {
            return;
        }
        mHandler.post(() -> callback.onResult(result));
    }

    private void doOnKickOff(LVRTCCallback callback, int reason, String roomId)
    {
        if (callback == null)
        {
            return;
        }
        mHandler.post(() -> callback.onKickOff(reason, roomId));
    }

    private void doOnMixerResult(LVRTCCallback callback, boolean success)
    {
        if (callback == null)
        {
            return;
        }
        mHandler.post(() -> callback.onMixComplete(success));

    }

    /**
     * streamId is accepted but not passed on; the app sees only the state and userId.
     */
    private void doOnPlayStateUpdate(LVRTCCallback callback, String streamId, String userId, int state)
    {
        if (callback == null)
        {
            return;
        }
        mHandler.post(() ->
        {
            callback.onPlayStateUpdate(state, userId);
        });
    }

    /**
     * Only the state reaches the app; streamId is used for nothing here.
     */
    private void doOnPublishStateUpdate(LVRTCCallback callback, String streamId, int state)
    {
        if (callback == null)
        {
            return;
        }
        mHandler.post(() -> callback.onPublishStateUpdate(state));
    }

    private void doOnRemoveMember(LVRTCCallback callback, String userId)
    {
        if (callback == null)
        {
            return;
        }
        mHandler.post(() -> callback.onDeleteRemoter(userId));
    }

    private void doOnRoomDisconnect(LVRTCCallback callback, int code)
    {
        if (callback == null)
        {
            return;
        }
        mHandler.post(() -> callback.onRoomDisconnected(code));
    }

    private void doOnRoomReconnected(LVRTCCallback callback)
    {
        if (callback == null)
        {
            return;
        }
        mHandler.post(callback::onRoomReconnected);
    }

    /**
     * Double-checked locking: the outer check keeps the common path lock-free, and the inner check
     * stops two threads from each constructing an engine. The context is used only by the call
     * that creates the instance; later calls ignore it.
     */
    public static LVRTCEngine getInstance(Context context)
    {
        if (g_instance == null)
        {
            synchronized (LVRTCEngine.class)
            {
                if (g_instance == null)
                {
                    g_instance = new LVRTCEngine(context);
                }
            }
        }
        return g_instance;
    }

    /**
     * Creates the bridge with the current sLogLevel and the log directory, or a null path when
     * getLogFileDir returns null, attaches the event listener and applies IP info already fetched
     * by requestIpInfo. auth calls this only while mRtcContext is null.
     */
    private void initLiveRoom()
    {
        File logFileDir = LVFileUtils.getLogFileDir(mAppContext);
        String path = logFileDir != null ? logFileDir.getAbsolutePath() : null;

        roomLog("initLiveRoom   findLogPath  path: " + path);
        mRtcContext = new LVJNIBridge(mAppContext, sLogLevel, path);

        mRtcContext.setListener(new LVEventListenerImpl());
        if (mIpInfo != null)
        {
            mRtcContext.setIpInfo(mIpInfo);
        }

        // The mixing methods delegate to mAudioDecoder, which exists only from this point on.
        // Before it they return -1, as the decoder does when no task is running.
        mAudioDecoder = new LVAudioDecoder(mAppContext, mRtcContext);
        mCaptureRenderProxy.setRtcContext(mRtcContext);
    }

    /**
     * mAuthResult starts at -1 and takes the bridge's auth result, so auth is needed until exactly
     * 0 arrives. Once it is 0, requestAuth no longer calls the bridge, and resetData leaves it
     * alone, so success lasts across logouts for this engine.
     */
    private boolean needAuth()
    {
        return mAuthResult != 0;
    }

    /**
     * Listens on mAppContext for wired headset plug and Bluetooth headset connection changes, and
     * separately for phone state changes; each half runs only when its receiver is absent.
     */
    private void registerReceiver()
    {
        if (mHeadsetReceiver == null)
        {
            mHeadsetReceiver = new LVHeadsetReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            mAppContext.registerReceiver(mHeadsetReceiver, intentFilter);
        }

        if (mPhoneReceiver == null)
        {
            mPhoneReceiver = new LVTelephoneReceiver(mAppContext, new TelephoneReceiverCallbackImpl());
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            mAppContext.registerReceiver(mPhoneReceiver, intentFilter);
        }
    }

    /**
     * Reports 1000 for an empty appId or appSign and 0 at once when already authenticated, both
     * without contacting the bridge. Otherwise it sends iso_cc and user_id as extra info and
     * stores the bridge's result. Example: a first call whose bridge result is 0 sets mAuthResult
     * to 0, so a second call reports 0 immediately. Requires mRtcContext to be non-null, which
     * auth ensures.
     */
    private void requestAuth(String appId, String appSign, boolean notifyResult, LVResultCallback1<Integer> callback)
    {
        roomLog("requestAuth  appId: " + appId + ", callback: " + callback);
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSign))
        {
            doOnInitResult(callback, 1000);
            return;
        }

        if (!needAuth())
        {
            doOnInitResult(callback, 0);
            return;
        }

        JSONObject extendInfo = new JSONObject();
        try
        {
            extendInfo.put("iso_cc", mIsoCC);
            extendInfo.put("user_id", mUserId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        mRtcContext.auth(appId, appSign, extendInfo, result -> {
            mAuthResult = result;
            roomLog("onResult: " + result);

            // mAuthResult is updated whether or not notifyResult is set; the flag only decides
            // whether the result is reported.
            if (result == 0)
            {
                if (notifyResult)
                {
                    doOnInitResult(callback, 0);
                }
            }
            else
            {
                if (notifyResult)
                {
                    doOnInitResult(callback, result);
                }
            }
        });
    }

    /**
     * The lookup is asynchronous; a null response leaves any earlier mIpInfo in place.
     */
    private void requestIpInfo()
    {
        roomLog("requestIpInfo  request start.");
        LVNetHelper.requestIpInfo((ipInfo, text) -> {
            roomLog("requestIpInfo  onResponse" + "  ipInfo:" + (ipInfo == null ? "" : ipInfo.toString()));
            if (ipInfo != null)
            {
                mIpInfo = ipInfo;
                // The engine may not exist yet; initLiveRoom applies the stored info later
                if (mRtcContext != null)
                {
                    mRtcContext.setIpInfo(mIpInfo);
                }
            }
        });
    }

    /**
     * Creates a new config object instead of changing the old one, so a config obtained earlier
     * through getAVConfig stops being the engine's.
     */
    private void resetAVConfig()
    {
        this.mAVConfig = new LVAVConfig(LVAVConfig.PROFILE_360P);
        mCaptureRenderProxy.setAVConfig(this.mAVConfig);
    }

    private void resetAudioConfig()
    {
        this.mExternalAudioInputEnabled = false;
        this.mAudioRecordConfig = new LVExternalAudioConfig();
    }

    /**
     * Clears per-room state after logout and switches external audio input off. mAuthResult,
     * mAVConfig, mIsoCC, the codec flags and mLogoutRoomCallback are kept, so the next loginRoom
     * reuses them and a later exit-complete event can still reach the logout callback.
     */
    private void resetData()
    {
        // 清除回调引用
        mLiveRoomCallback = null;
        mLoginCallback = null;

        mAppRoomId = null;
        mUserId = null;
        mIsHost = false;

        resetAudioConfig();
    }

    private void roomLog(String log)
    {
        mRtcLogCallback.onResult(TAG, log);
    }

    public static void setDebugServerIp(String ip)
    {
        LVNetHelper.setDebugServerUrl(ip);
    }

    /**
     * Applies mAVConfig only when the bridge exists and auth has succeeded; otherwise the config
     * waits in mAVConfig until doEnterRoom calls this again.
     */
    @SuppressLint("WrongConstant")
    private void setEngineAVConfigMayModify()
    {
        // 设置 SDK 的配置
        if (mRtcContext != null && !needAuth())
        {
            mRtcContext.setAVConfig(this.mAVConfig);
        }
    }

    /**
     * Values rejected by isRightLevel are ignored and the previous level stays.
     */
    public static void setLogLevel(int logLevel)
    {
        if (!LVConstants.LogLevel.isRightLevel(logLevel))
        {
            return;
        }

        LVRTCEngine.sLogLevel = logLevel;
    }


    public static void setUseInternationalEnv(boolean useInternationalTestEnv)
    {
        LVJNIBridge.setUseInternationalEnv(useInternationalTestEnv);
    }

    public static void setUseTestEnv(boolean useTestEnv)
    {
        LVJNIBridge.setUseTestEnv(useTestEnv);
    }

    /**
     * Each receiver is unregistered and nulled only when present, so calling this twice, or before
     * any registration, does nothing.
     */
    private void unRegisterReceiver()
    {
        if (mHeadsetReceiver != null)
        {
            mAppContext.unregisterReceiver(mHeadsetReceiver);
            mHeadsetReceiver = null;
        }

        if (mPhoneReceiver != null)
        {
            mAppContext.unregisterReceiver(mPhoneReceiver);
            mPhoneReceiver = null;
        }
    }

    public static String versionName()
    {
        return LVJNIBridge.getVersionName();
    }

    public static int versionNumber()
    {
        return LVJNIBridge.getVersionNumber();
    }

    /**
     * <p>
     * Add a display view to the capture renderer.
     *
     * @param videoRenderer  the view to add
     * @see LVDisplayView
     */
    public void addDisplayView(Context context, LVDisplayView videoRenderer)
    {
        mCaptureRenderProxy.addDisplayView(context, videoRenderer);
    }

    @Override
    public int adjustAudioMixingVolume(int volume)
    {
        return mAudioDecoder != null ? mAudioDecoder.adjustAudioMixingVolume(volume) : -1;
    }

    /**
     * <p>
     *  Authentication of the SDK.
     * </p>
     *
     * @param appId     channel appId
     * @param appSign   channel sign
     * @param userId    user ID,  the user id you set, there will be no conflicts in your app.
     * @param callback  result callback
     */
    public synchronized void auth(String appId, String appSign, String userId, final LVResultCallback1<Integer> callback)
    {
        // Synchronized so two concurrent first calls cannot both create a bridge. The app callback
        // gets the result after two main-thread hops: requestAuth posts to the inner lambda, which
        // posts again. On any non-zero result, including 1000 for missing keys, doLogoutRoom(null)
        // stops the bridge and clears room state.
        if (mRtcContext == null)
        {
            initLiveRoom();
        }

        // Stored before requestAuth because requestAuth sends it as user_id in the extra info.
        mUserId = userId;

        requestAuth(appId, appSign, true, result -> {
            doOnInitResult(callback, result);

            if (result != 0)
            {
                roomLog("doOnInitResult  result: " + result);
                doLogoutRoom(null);
            }
        });
    }

    /**
     * <p>
     *  Enable external audio input, if external audio input, the SDK does not collect audio from
     *  microphone
     *
     * @param isExternal external audio input
     */
    public void enableExternalAudioInput(boolean isExternal)
    {
        // Read only by doEnterRoom, so toggling it mid-session does not change the audio source of
        // a room already entered.
        mExternalAudioInputEnabled = isExternal;
    }

    /**
     * <p>
     *  Enable or mute the audio output.
     *
     * @param isEnable  false mutes the output
     */
    public void enableMic(boolean isEnable)
    {
        roomLog("enableMic，enable=" + isEnable);

        // mIsOutPutMute holds the app's choice so the phone receiver can restore it when a call
        // ends. Without a bridge it is stored but not pushed, and initLiveRoom does not apply it.
        this.mIsOutPutMute = !isEnable;

        if (mRtcContext != null)
        {
            mRtcContext.setOutPutMute(mIsOutPutMute);
        }
    }

    /**
     * <p>
     * Enable software acoustic echo cancelation.
     * </p>
     *
     * @param isEnable enabled
     */
    public void enableSoftwareAec(boolean isEnable)
    {
        if (mRtcContext != null)
        {
            mRtcContext.enableSoftwareAec(isEnable);
        }
    }

    /**
     * Enable software noise suppressor
     * <p>
     *     Enable the noise suppressor to filter the recording background noise.
     *
     * @param isEnable enabled
     */
    public void enableSoftwareNS(boolean isEnable)
    {
        if (mRtcContext != null)
        {
            mRtcContext.enableSoftwareNS(isEnable);
        }
    }

    /**
     * <p>
     *  Enable speaker phone or use ear piece.
     *
     * @param isEnable enable loudspeaker
     */
    public void enableSpeakerphone(boolean isEnable)
    {
        roomLog("enableSpeakerphone  enable=" + isEnable);
        if (mRtcContext != null)
        {
            mRtcContext.setSpeakerphoneOn(isEnable);
        }
    }

    /**
     * <p>
     *  Enable the automatic rotation.
     * </p>
     */
    public void enableVideoAutoRotation(boolean enable)
    {
        mCaptureRenderProxy.enableVideoRotationAdaptation(enable);
    }

    /**
     * <p>
     *     Get current AV config.
     * </p>
     */
    public LVAVConfig getAVConfig()
    {
        // Returns the engine's own instance; edits to it are shared with the proxy but reach the
        // bridge only through setAVConfig or the next doEnterRoom.
        return mAVConfig;
    }

    @Override
    public long getAudioMixingCurrentPosition()
    {
        return mAudioDecoder != null ? mAudioDecoder.getAudioMixingCurrentPosition() : -1;
    }

    @Override
    public long getAudioMixingTotalLength()
    {
        return mAudioDecoder != null ? mAudioDecoder.getAudioMixingTotalLength() : -1;
    }

    @Override
    public int getAudioMixingVolume()
    {
        return mAudioDecoder != null ? mAudioDecoder.getAudioMixingVolume() : -1;
    }

    /**
     * <p>
     *     Get external audio config.
     * </p>
     */
    public LVExternalAudioConfig getExternalAudioConfig()
    {
        return mAudioRecordConfig;
    }

    public LVBeautyManager getLVBeautyManager()
    {
        return mLVBeautyManager;
    }

    /**
     * <p>
     *  Get the sound level of the corresponding user.
     *
     * @param uid user id
     * @return sound level, 0 if the engine is not initialized
     */
    public int getSoundLevelByUserId(String uid)
    {
        if (mRtcContext != null)
        {
            return mRtcContext.getSoundLevelByUserId(uid);
        }
        else
        {
            return 0;
        }
    }

    /**
     * Only starts the IP lookup; it neither creates the bridge nor authenticates. A result
     * arriving before auth is stored and applied by initLiveRoom.
     */
    public void initSDK()
    {
        requestIpInfo();
    }

    /**
     * <p>
     *  Get the speaker phone state, enabled or not
     */
    public boolean isSpeakerphoneOn()
    {
        // Reports false while no bridge exists.
        return mRtcContext != null && mRtcContext.isSpeakerphoneOn();
    }

    /**
     * 获取模式
     *
     * @return 是否纹理模式
     */
    public boolean isTextureInput()
    {
        return mTextureInput;
    }

    /**
     * <p>
     *  Link room
     * </p>
     */
    public boolean linkRoom(String roomID)
    {
        // Requires a non-empty room id and successful auth; true means these checks passed, since
        // the bridge call returns nothing to report.
        roomLog("linkRoom  roomID=" + roomID);

        if (TextUtils.isEmpty(roomID))
        {
            return false;
        }

        if (needAuth())
        {
            return false;
        }

        if (mRtcContext != null)
        {
            mRtcContext.linkRoom(roomID);
        }
        return true;
    }

    /**
     * <p>
     *   Login into room.
     *     After login, use {@link #startPublishing()} to upload your video stream.
     * </p>
     *
     * @param roomId    app room ID
     * @param userId    user ID
     * @param isHost    if you are a host.
     * @param callback  result callback
     */
    public void loginRoom(String roomId, String userId, boolean isHost, boolean isAudioOnly,
                          final LVResultCallback2<Integer, ArrayList<LVUser>> callback)
    {
        // Each early rejection reports its own code on the main thread: 1000 for an empty room or
        // user id, 1001 when auth has not yet created the bridge, 1002 when auth has not
        // succeeded, 1003 when the bridge refuses the request and 2001 when entering throws, after
        // stopping the bridge.
        roomLog("loginRoom  roomId=" + roomId + ", userId=" + userId + ", isAudioOnly=" + isAudioOnly);

        // 参数检查
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(userId))
        {
            doOnEnterRoomResult(callback, 1000, null);
            return;
        }

        if (mRtcContext == null)
        {
            doOnEnterRoomResult(callback, 1001, null);
            return;
        }

        // 鉴权检查
        if (needAuth())
        {
            doOnEnterRoomResult(callback, 1002, null);
            return;
        }

        // These are stored before doEnterRoom because it reads them from the fields; the callback
        // is kept so onEnterRoomComplete can answer it.
        mAppRoomId = roomId;
        mLoginCallback = callback;
        mUserId = userId;
        mIsHost = isHost;

        try
        {
            if (!doEnterRoom(isAudioOnly))
            {
                doOnEnterRoomResult(callback, 1003, null);
            }
        }
        catch (Exception e)
        {
            if (mRtcContext != null)
            {
                mRtcContext.stop();
            }
            doOnEnterRoomResult(callback, 2001, null);
        }
    }

    /**
     * <p>
     *   Logout room.
     * </p>
     */
    public void logoutRoom(final LVResultCallback1<Integer> callback)
    {
        roomLog("logoutRoom  callback = " + callback);
        // Kept so the bridge's later onExitRoomComplete can report to it; resetData does not clear
        // it.
        mLogoutRoomCallback = callback;
        doLogoutRoom(callback);
    }

    /**
     * <p>
     *  Mix streams with the given config. Does nothing if config is null.
     *
     * @param config the mix stream config
     * @see LVMixStreamConfig
     */
    public void mixStream(LVMixStreamConfig config)
    {
        // A null config is logged and ignored; without a bridge or before auth the request is
        // dropped and mStreamMixCallback is never called.
        roomLog("mixStream, config: " + (config != null ? config.toString() : "null"));

        if (config == null)
        {
            return;
        }

        if (mRtcContext != null && !needAuth())
        {
            mRtcContext.mixStream(config, mStreamMixCallback);
        }
    }

    @Override
    public int pauseAudioMixing()
    {
        return mAudioDecoder != null ? mAudioDecoder.pauseAudioMixing() : -1;
    }

    /**
     * <p>
     *  Remove a display view.
     * </p>
     */
    public void removeDisplayView(LVDisplayView videoRenderer)
    {
        mCaptureRenderProxy.removeDisplayView(videoRenderer);

    }

    @Override
    public int resumeAudioMixing()
    {
        return mAudioDecoder != null ? mAudioDecoder.resumeAudioMixing() : -1;
    }

    /**
     * <p>
     *  Send external audio data.
     *  If you want to send an externally collected data stream, you need to call
     *  {@link #enableExternalAudioInput(boolean)} to switch to external audio input firstly.
     *
     * @param buffer the external audio data
     */
    public int sendAudioFrame(byte[] buffer)
    {
        // Returns the bridge's result, or 0 when no bridge exists.
        if (mRtcContext != null)
        {
            return mRtcContext.pushExternalAudioBuffer(buffer);
        }
        else
        {
            return 0;
        }
    }

    /**
     * <p>
     *  Send external video frame data.
     *
     * @param buffer   YUV data array
     * @param width    video width
     * @param height   video height
     * @param rotation the rotation
     * @param format   the YUV format for data
     * @param timeMs   the timestamp in milliseconds.
     */
    public void sendVideoFrame(ByteBuffer buffer,
                               int width,
                               int height,
                               int rotation,
                               int format,
                               long timeMs,
                               String sideInfo)
    {
        // Frames are dropped without notice before auth or for a format rejected by
        // isRightFrameType; exceptions from the bridge are caught and logged so they do not reach
        // the caller.
        if (needAuth())
        {
            return;
        }

        if (!LVConstants.VideoFrameType.isRightFrameType(format))
        {
            roomLog("sendVideoFrame  format error!!!!!");
            return;
        }

        if (mRtcContext != null)
        {
            try
            {
                mRtcContext.onCaptureFrame(buffer, width, height, timeMs, rotation, format, sideInfo);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                roomLog("sendVideoFrame  error!!!  e: " + e.getMessage());
            }
        }
    }

    /**
     * <p>
     *   Set AV config.
     * </p>
     *
     * @param avConfig AV Config
     *
     * @see            LVAVConfig
     */
    public void setAVConfig(LVAVConfig avConfig)
    {
        // avConfig must be non-null, since it is logged through toString first. The same object
        // goes to the bridge when authenticated and to the capture proxy in every case.
        this.mAVConfig = avConfig;
        roomLog("setAVConfig: " + this.mAVConfig.toString());

        setEngineAVConfigMayModify();
        mCaptureRenderProxy.setAVConfig(this.mAVConfig);
    }

    @Override
    public int setAudioMixingPosition(int positionMs)
    {
        return mAudioDecoder != null ? mAudioDecoder.setAudioMixingPosition(positionMs) : -1;
    }

    /**
     * Sets the audio model
     *
     * @param audioModel audio model
     */
    public void setAudioModel(int audioModel)
    {
        // Stored for the next doEnterRoom and also applied immediately when a bridge exists.
        mAudioModel = audioModel;
        roomLog("mAudioModel: " + mAudioModel);
        if (mRtcContext != null)
        {
            mRtcContext.setAudioModel(audioModel);
        }
    }

    /**
     * <p>
     *   Set audio record flag.
     * </p>
     */
    public void setAudioRecordFlag(LVConstants.AudioRecordType... flag)
    {
        roomLog("setAudioRecordEnable   enable：" + flag);
        // Not stored anywhere: flags set before a bridge exists or before auth succeeds are lost.
        // The monitor cycle and sound level methods below behave the same way.
        if (mRtcContext != null && !needAuth())
        {
            mRtcContext.setAudioRecordEnable(flag);
        }
    }

    /**
     * <p>
     *  Set the external audio input config.
     * </p>
     */
    public void setExternalAudioConfig(LVExternalAudioConfig audioConfig)
    {
        // Only stored; it takes effect at the next doEnterRoom and only while external input is
        // enabled. Logout replaces it with a default config through resetAudioConfig.
        this.mAudioRecordConfig = audioConfig;
    }

    /**
     * <p>
     *  Set iso country code.
     * </p>
     *
     * @param isoCC abbr of country
     */
    public void setISOCountryCode(String isoCC)
    {
        // requestAuth reads this into iso_cc, so it must be set before auth to be sent.
        mIsoCC = isoCC;
    }

    /** <p>
     *  Set the LiveRoom Callback to get callbacks for SDK events.
     *
     * @param callback  the LiveRoom Callback
     * @see LVRTCCallback
     */
    public void setLiveRoomCallback(final LVRTCCallback callback)
    {
        // The listener reads this field when each event arrives, so events before this call are
        // not reported. resetData clears it on logout, so the callback must be set again before
        // the next login.
        mLiveRoomCallback = callback;
        if (mCaptureRenderProxy != null)
        {
            mCaptureRenderProxy.setLiveRoomCallback(callback);
        }
    }

    /**
     * <p>
     *  Set the video output rotation angle.
     * </p>
     */
    public void setOutputVideoRotation(LVConstants.CMVideoRotation rotation)
    {
        mCaptureRenderProxy.setOutputVideoRotation(rotation.rotation());
    }

    /**
     * SET PLAYING QUALITY MONITOR CYCLE.
     *
     * @param milliseconds the cycle of playing quality monitor in milliseconds.
     */
    public void setPlayQualityMonitorCycle(int milliseconds)
    {
        roomLog("setPlayQualityMonitorCycle: " + milliseconds);
        if (mRtcContext != null && !needAuth())
        {
            mRtcContext.setPlayQualityMonitorCycle(milliseconds);
        }
    }

    /**
     * <p>set playing stream volume.</p>
     *
     * @param uid   playing stream id
     * @param volume  volume to set
     */
    public void setPlayVolume(String uid, int volume)
    {
        // An empty or null uid is ignored here; setPlayVolume(int) is the only path that sends an
        // empty uid.
        if (mRtcContext != null && !TextUtils.isEmpty(uid))
        {
            mRtcContext.setPlayVolume(uid, volume);
        }
    }

    /**
     * SET PUBLISHING QUALITY MONITOR CYCLE.
     *
     * @param milliseconds the cycle of publishing quality monitor in milliseconds.
     */
    public void setPublishQualityMonitorCycle(int milliseconds)
    {
        roomLog("setPublishQualityMonitorCycle: " + milliseconds);
        if (mRtcContext != null && !needAuth())
        {
            mRtcContext.setPublishQualityMonitorCycle(milliseconds);
        }
    }

    /**
     * <p>
     *
     * @param softwareDecoder 1代表软解，0代表硬解
     */
    public void setVideoDecoderMode(int softwareDecoder)
    {
        roomLog("setEncoderMode, softwareDecoder: " + softwareDecoder);

        // Any value other than 0 or 1 is ignored and the previous flag stays, initially -1;
        // setVideoEncoderMode applies the same rule.
        if ((softwareDecoder == 1) || (softwareDecoder == 0))
        {
            mUseSoftwareVideoDecoder = softwareDecoder;
        }
    }

    /**
     * <p>
     *     Set video encoder mode.
     * </p>
     *
     * @param softwareCodec 1 means software encoding, 0 means hardware encoding
     */
    public void setVideoEncoderMode(int softwareCodec)
    {
        roomLog("setEncoderMode   isSoftwareCodec=" + softwareCodec);

        if ((softwareCodec == 1) || (softwareCodec == 0))
        {
            mUseSoftwareVideoEncoder = softwareCodec;
        }
    }

    @Override
    public int startAudioMixing(String filePath, boolean replace, int loopCount)
    {
        return mAudioDecoder != null ? mAudioDecoder.startAudioMixing(filePath, replace, loopCount) : -1;
    }

    /**
     * <p>
     *  Start video capture.
     * </p>
     */
    public void startCapture()
    {
        mCaptureRenderProxy.startCapture();
    }

    /**
     * <p>
     *  Start playing the stream of the corresponding user on the video render.
     *
     * @param uid user ID
     */
    public boolean startPlayingStream(String uid)
    {
        roomLog("startPlayingStream  uid=" + uid);
        if (TextUtils.isEmpty(uid))
        {
            return false;
        }

        // Refused before auth, while stopPlayingStream below needs only a non-empty uid.
        if (needAuth())
        {
            return false;
        }

        if (mRtcContext != null)
        {
            mRtcContext.startPlayingStream(uid);
        }
        return true;
    }

    /**
     * <p>
     *  Start publishing the stream.
     * </p>
     */
    public void startPublishing()
    {
        roomLog("startPublishing");
        // Skipped silently without a bridge or before auth; stopPublishing has no auth check.
        if (mRtcContext != null && !needAuth())
        {
            mRtcContext.startPublishing();
        }
    }

    /**
     * <p>
     *  Start monitoring sound levels. Results are delivered through onAudioVolumeUpdate().
     *
     * @param interval the interval duration of collection sound levels in milliseconds.
     */
    public void startSoundLevelMonitor(int interval)
    {
        roomLog("startSoundLevelMonitor: " + interval);
        // The interval is passed through in milliseconds with no range check.
        if (mRtcContext != null && !needAuth())
        {
            mRtcContext.setAudioVolumeCallback(true, interval);
        }
    }

    @Override
    public int stopAudioMixing()
    {
        return mAudioDecoder != null ? mAudioDecoder.stopAudioMixing() : -1;
    }

    /**
     * <p>
     *   stop capture for local camera.
     * </p>
     */
    public void stopCapture()
    {
        mCaptureRenderProxy.stopCapture();
    }

    /**
     * <p>
     * STOP MIX STREAM.
     * </p>
     */
    public void stopMixStream()
    {
        roomLog("stopMixStream");
        if (mRtcContext != null)
        {
            mRtcContext.stopMixStream();
        }
    }

    /**
     * <p>
     *  Stop playing the stream with the corresponding user ID on the video render.
     *
     * @param uid user ID
     */
    public boolean stopPlayingStream(String uid)
    {
        roomLog("stopPlayingStream  uid=" + uid);

        // No auth check, unlike startPlayingStream; true means only that the uid was non-empty.
        if (TextUtils.isEmpty(uid))
        {
            return false;
        }

        if (mRtcContext != null)
        {
            mRtcContext.stopPlayingStream(uid);
        }

        return true;
    }

    /**
     * <p>
     *  Stop publishing.
     * </p>
     */
    public void stopPublishing()
    {
        roomLog("stopPublishing");
        if (mRtcContext != null)
        {
            mRtcContext.stopPublishing();
        }
    }

    /**
     * <p>
     * STOP MONITORING SOUND LEVELS.
     * </p>
     */
    public void stopSoundLevelMonitor()
    {
        roomLog("stopSoundLevelMonitor");

        // The second argument goes along with the disable flag; like the start call, this is
        // skipped before auth.
        if (mRtcContext != null && !needAuth())
        {
            mRtcContext.setAudioVolumeCallback(false, 100);
        }
    }

    /**
     * <p>
     *  Switch camera
     *
     * @param position    the camera position to switch to
     */
    public void switchCamera(LVConstants.CMRTCCameraPosition position)
    {
        mCaptureRenderProxy.switchCameraWithFacing(position.value());
    }

    /**
     * <p>
     * UN-INITIALIZE SDK.
     *
     * <p>
     *     Releases the engine and the capture renderer and clears the singleton instance.
     * <p/>
     */
    public boolean unInitSDK()
    {
        // Pending main-thread posts are removed first so queued callbacks do not run after the
        // bridge is released. mRtcContext is nulled after release, so null checks elsewhere see no
        // bridge, and g_instance is cleared last. An exception stops the remaining steps and
        // returns false, leaving g_instance set.
        try
        {
            unRegisterReceiver();

            mHandler.removeCallbacksAndMessages(null);
            if (mRtcContext != null)
            {
                mRtcContext.release();
                mRtcContext = null;
            }

            mCaptureRenderProxy.release();
            g_instance = null;
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * <p>
     *  Unlink room
     * </p>
     */
    public boolean unlinkRoom(String roomID)
    {
        roomLog("unLinkRoom  roomID=" + roomID);

        // Needs only a non-empty room id; unlike linkRoom there is no auth check.
        if (TextUtils.isEmpty(roomID))
        {
            return false;
        }

        if (mRtcContext != null)
        {
            mRtcContext.unLinkRoom(roomID);
        }

        return true;
    }

    /**
     * <p>
     *  Remove the display view of the given user.
     * </p>
     */
    public void removeDisplayView(String uid)
    {
        mCaptureRenderProxy.removeDisplayView(uid);
    }

    /**
     * <p>set playing stream volume.</p>
     *
     * @param volume  volume that will be set
     */
    public void setPlayVolume(int volume)
    {
        if (mRtcContext != null)
        {
            // Sends an empty uid, which setPlayVolume(String, int) never forwards; there is no
            // auth check.
            mRtcContext.setPlayVolume("", volume);
        }
    }

    /**
     * Texture counterpart of the buffer sendVideoFrame: dropped before auth or when no bridge
     * exists, with no format check; exceptions are printed but, unlike the buffer variant, not
     * passed to roomLog.
     */
    public void sendVideoFrame(int width, int height, int textureId, float[] textureMatrix, long timestamp,
                               String sideInfo)
    {
        if (needAuth())
        {
            return;
        }

        if (mRtcContext != null)
        {
            try
            {
                mRtcContext.onTextureFrameCaptured(width, height, textureId, textureMatrix, timestamp, sideInfo);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * SDK Event Listener
     */
    public final class LVEventListenerImpl implements LVEventListener
    {
        /**
         * Private, so only the engine creates this listener, which initLiveRoom attaches to the
         * bridge.
         */
        private LVEventListenerImpl()
        {
        }

        @Override
        public void onAddMember(LVUser user)
        {
            // user must be non-null, since its userId is read for the log before anything else.
            roomLog("onAddMember userId = " + user.userId);
            doOnAddMember(mLiveRoomCallback, user);
        }

        @Override
        public void onAudioModeChange(int mode)
        {
            roomLog("onAudioModeChange   call." + "  mode:" + mode);
            if (mHandler != null)
            {
                // The device audio mode is changed on the main thread rather than on the thread
                // delivering the event.
                mHandler.post(() -> LVAudioUtils.changeAudioMode(mAppContext, mode));
            }
        }

        @Override
        public void onAudioRecordFrame(byte[] data, int size, int sampleRate, int channels,
                                       int bytesPerSample, LVConstants.AudioRecordType type)
        {
            // This and the volume, display frame and quality callbacks call the app directly on
            // the bridge's calling thread without posting, so app code there cannot assume the
            // main thread.
            if (mLiveRoomCallback != null)
            {
                mLiveRoomCallback.onAudioMixStream(data, size, sampleRate, channels, bytesPerSample, type);
            }
        }

        @Override
        public void onAudioVolume(ArrayList<LVAudioVolume> volumes)
        {
            if (mLiveRoomCallback != null && volumes != null)
            {
                mLiveRoomCallback.onAudioVolumeUpdate(volumes);
            }
        }

        @Override
        public long onDisplayFrame(ByteBuffer buffer, int width, int height, int strideY, String userId, String sideInfo)
        {
            // The proxy renders the frame first; the return value is whatever the app's
            // onDrawFrame returns, or 0 when no room callback is set.
            mCaptureRenderProxy.onDisplayFrame(buffer, width, height, strideY, userId, sideInfo);
            if (mLiveRoomCallback != null)
            {
                return mLiveRoomCallback.onDrawFrame(buffer, width, height, strideY, userId, sideInfo);
            }

            return 0;
        }

        @Override
        public void onEnterRoomComplete(int result, ArrayList<LVUser> uids)
        {
            roomLog("onEnterRoomComplete  result=" + result + ", uids=" + (uids != null ? uids.toString() : "null"));

            // Any non-zero bridge result reaches the login callback as 2002, so the original code
            // appears only in the log. Example: result 0 with two users posts login result 0, then
            // two onAddRemoter calls in list order, since the handler runs posts in order; result
            // 5 posts 2002 and no members.
            int err = (result == 0) ? 0 : 2002;
            doOnEnterRoomResult(mLoginCallback, err, uids);

            if (mLiveRoomCallback != null && result == 0 && uids != null)
            {
                for (int index = 0; index < uids.size(); ++index)
                {
                    doOnAddMember(mLiveRoomCallback, uids.get(index));
                }
            }
        }

        @Override
        public void onError(int code)
        {
            roomLog("onError, code: " + code);
            // Unlike the doOn* helpers, the room callback is read when the post runs, so an error
            // queued just before logout is dropped once resetData has cleared the field.
            mHandler.post(() -> {
                if (mLiveRoomCallback != null)
                {
                    mLiveRoomCallback.onError(code);
                }
            });
        }

        @Override
        public void onExitRoomComplete()
        {
            roomLog("onExitRoomComplete");
            // Reports 0 to the callback stored by logoutRoom, which resetData leaves in place.
            doOnExitRoomComplete(mLogoutRoomCallback);
        }

        @Override
        public void onKickOff(int reason, String roomId)
        {
            roomLog("onKickOff reason=" + reason + ", roomId=" + roomId);
            doOnKickOff(mLiveRoomCallback, reason, roomId);
        }

        @Override
        public void onPlayQualityUpdate(LVVideoStatistic videoStatistic, String uId)
        {
            if (mLiveRoomCallback != null)
            {
                mLiveRoomCallback.onPlayQualityUpdate(videoStatistic, uId);
            }
        }

        @Override
        public void onPlayStateUpdate(String streamId, String userId, int state)
        {
            roomLog("onPlayStateUpdate   userId=" + userId + ",  code=" + state);
            doOnPlayStateUpdate(mLiveRoomCallback, streamId, userId, state);
        }

        @Override
        public void onPublishQualityUpdate(LVVideoStatistic videoStatistic)
        {
            if (mLiveRoomCallback != null)
            {
                mLiveRoomCallback.onPublishQualityUpdate(videoStatistic);
            }
        }

        @Override
        public void onPublishStateUpdate(String streamId, int state)
        {
            roomLog("onPublishStateUpdate   userId=" + streamId + ",  code=" + state);
            doOnPublishStateUpdate(mLiveRoomCallback, streamId, state);
        }

        @Override
        public void onRemoveMember(String userId)
        {
            roomLog("onRemoveMember  userId=" + userId);
            doOnRemoveMember(mLiveRoomCallback, userId);
        }

        @Override
        public void onRoomDisconnect(int reason)
        {
            roomLog("onRoomDisconnect  result=" + reason);

            // Maps the bridge's reason to the app's code: 1 becomes 3001, 2 becomes 3000 and every
            // other reason 10000. Example: reason 2 posts onRoomDisconnected(3000).
            int code = 10000;
            if (reason == 1)
            {
                code = 3001;
            }
            else if (reason == 2)
            {
                code = 3000;
            }

            doOnRoomDisconnect(mLiveRoomCallback, code);
        }

        @Override
        public void onRoomReconnected()
        {
            roomLog("onRoomReconnected");
            doOnRoomReconnected(mLiveRoomCallback);
        }
    }

    /**
     * Mutes the output while a phone call is ringing or active, restores it when idle.
     */
    public final class TelephoneReceiverCallbackImpl implements LVTelephoneReceiver.TelephoneReceiverCallback
    {
        private TelephoneReceiverCallbackImpl()
        {
        }

        @Override
        public void onPhoneStateChange(int phoneState)
        {
            // Ringing and off-hook force the output mute without touching mIsOutPutMute, so idle
            // restores the choice made through enableMic; other states are ignored, and nothing
            // happens once the bridge is gone.
            switch (phoneState)
            {
                case TelephonyManager.CALL_STATE_IDLE:
                    roomLog("没有电话操作");
                    if (mRtcContext != null)
                    {
                        mRtcContext.setOutPutMute(mIsOutPutMute);
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    roomLog("电话铃响起");
                    if (mRtcContext != null)
                    {
                        mRtcContext.setOutPutMute(true);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    roomLog("正在接/打电话");
                    if (mRtcContext != null)
                    {
                        mRtcContext.setOutPutMute(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}

/*
 * Connects the Java side of the SDK to the native "linkv" library: Java calls become native
 * methods, and native events come back through static callbacks that reach the current listener.
 * The static initializer loads the library and, only if that worked, calls NCMRtcInit. The
 * constructor hands native code a WeakReference to this object. Each static callback receives that
 * reference back as weakThiz and resolves it with getJNIBridgeObj, so callbacks do nothing once
 * the bridge has been collected. Captured frames (I420 bytes or GL textures) are cropped and
 * scaled to the encode size in avConfig before going to native code, so setAVConfig must come
 * first or frames are dropped with a result of 0. enterRoom registers a network receiver on
 * success, stop unregisters it and exits the room, and release finalizes the native side.
 */
package com.lanvitor.rtc.internal.jnibridge;

import android.content.Context;
import android.opengl.EGL14;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.callback.LVResultCallback1;
import com.lanvitor.rtc.entity.LVAVConfig;
import com.lanvitor.rtc.entity.LVMixStreamConfig;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;
import com.lanvitor.rtc.internal.entity.LVEnterRoomParams;
import com.lanvitor.rtc.internal.listener.LVEventListener;
import com.lanvitor.rtc.internal.receiver.LVNetworkTypeChangeReceiver;
import com.lanvitor.rtc.internal.src.HardwareVideoEncoder;
import com.lanvitor.rtc.internal.src.JavaI420Buffer;
import com.lanvitor.rtc.internal.src.JniCommon;
import com.lanvitor.rtc.internal.src.Logging;
import com.lanvitor.rtc.internal.src.RendererCommon;
import com.lanvitor.rtc.internal.src.TextureBufferImpl;
import com.lanvitor.rtc.internal.src.VideoFrame;
import com.lanvitor.rtc.internal.src.YuvConverter;
import com.lanvitor.rtc.internal.utils.CpuMonitor;
import com.lanvitor.rtc.internal.utils.LVAudioUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class LVJNIBridge {
    public static final String TAG = "LVJNIBridge";
    /**
     * Set by the static initializer and read by initSDK; if loadLibrary failed, any native method
     * called later throws UnsatisfiedLinkError.
     */
    public static volatile boolean mLoadSuccess = false;
    /**
     * Most native callbacks deliver their events here; while it is null, those events are dropped.
     */
    public LVEventListener mEventListener;
    /**
     * Created lazily by the first onTextureFrameCaptured call and set back to null by stop(), so
     * the next texture frame rebuilds it, together with yuvConverter and the encoder's EGL
     * context.
     */
    public Handler handler;
    /**
     * Created together with handler and shared by every TextureBufferImpl built in
     * onTextureFrameCaptured.
     */
    public YuvConverter yuvConverter;
    /**
     * Stays null when CpuMonitor.isSupported() is false; release() checks the same condition
     * before calling reset().
     */
    public CpuMonitor cpuMonitor;
    /**
     * The caller's own object from the last non-null setAVConfig call; its encode width and height
     * are the crop target for both capture paths, and while it is null both return 0.
     */
    public LVAVConfig avConfig;

    // Used by native code.
    @SuppressWarnings("unused")
    public long mNativeContext;

    /**
     * Holds the callback of the most recent mixStream call; each call replaces it, and nothing
     * here clears it, so onMixerResultMethodNative reports to whichever was stored last.
     */
    public LVResultCallback1<Boolean> mMixerCallback = null;
    /**
     * Set to null by release(), after which setSpeakerphoneOn does nothing.
     */
    public Context mContext;

    static {
        // If loading throws UnsatisfiedLinkError, the flag stays false and NCMRtcInit is skipped,
        // because calling a native method without its library would throw.
        try {
            System.loadLibrary("linkv");
            mLoadSuccess = true;
        } catch (UnsatisfiedLinkError e) {
            mLoadSuccess = false;
        }
        // 只设置一次
        if (mLoadSuccess) {
            NCMRtcInit();
        }
    }

    /**
     * Logging is set up only when path is non-empty and logLevel passes isRightLevel; otherwise
     * the native log level is left alone and debug output is not enabled, but setup still runs.
     */
    public LVJNIBridge(Context context, int logLevel, String path) {
        mContext = context;
        if (!TextUtils.isEmpty(path) && LVConstants.LogLevel.isRightLevel(logLevel)) {
            NCMRtcSetCMRtcLogLevel(logLevel, path);
            Logging.Severity severity;
            // Map the SDK log level onto the debug output severity
            switch (logLevel) {
                case LVConstants.LogLevel.LS_VERBOSE:
                    severity = Logging.Severity.LS_VERBOSE;
                    break;
                case LVConstants.LogLevel.LS_INFO:
                    severity = Logging.Severity.LS_INFO;
                    break;
                case LVConstants.LogLevel.LS_ERROR:
                    severity = Logging.Severity.LS_ERROR;
                    break;
                case LVConstants.LogLevel.LS_NONE:
                    severity = Logging.Severity.LS_NONE;
                    break;
                // Any valid level other than the four listed ends up here and maps to LS_WARNING.
                default:
                    severity = Logging.Severity.LS_WARNING;
                    break;
            }
            Logging.enableLogToDebugOutput(severity);
        }
        // The reference is weak, so native code can pass it back without keeping the bridge alive;
        // once the bridge is collected, getJNIBridgeObj returns null and callbacks become no-ops.
        NCMRtcSetup(new WeakReference<>(this), context);
        if (CpuMonitor.isSupported()) {
            cpuMonitor = new CpuMonitor(context);
        }
    }

    /**
     * Called only from enterRoom after a successful native enter; it forwards connectivity on/off
     * and network type changes to native code until stop() unregisters the shared receiver.
     */
    private void registerNetworkReceiver() {
        LVNetworkTypeChangeReceiver.getInstance().register(mContext, new LVNetworkTypeChangeReceiver.OnNetworkTypeChangeCallback() {
            @Override
            public void onNetworkStateUpdate(boolean netState) {
                LVJNIBridge.this.NCMRtcSetNetStateUpdate(netState);
            }

            @Override
            public void onNetworkTypeChanged() {
                LVJNIBridge.this.NCMNetTypeChanged();
            }
        });

    }

    /**
     * Reports only whether the native library loaded; it does no other setup.
     */
    public boolean initSDK() {
        return mLoadSuccess;
    }

    /**
     * Combines the codes with bitwise OR. For example, two types with codes 1 and 2 give flag 3,
     * and no arguments give flag 0.
     */
    public void setAudioRecordEnable(LVConstants.AudioRecordType... args) {
        int flag = 0;
        for (LVConstants.AudioRecordType audioRecordType : args) {
            flag = flag | audioRecordType.getCode();
        }
        NCMRtcSetAudioRecordEnable(flag);
    }

    public int pushExternalAudioBuffer(byte[] data) {
        return NCMRtcPushExternalAudioBuffer(data);
    }

    /**
     * The receiver is unregistered and the handler and EGL context are cleared even when the
     * native exit fails; in that case only the return value changes to false.
     */
    public boolean stop() {
        boolean ret = true;
        LVNetworkTypeChangeReceiver.getInstance().unregister();

        if (NCMRtcExitRoom() != 0) {
            ret = false;
        }
        handler = null;
        HardwareVideoEncoder.setEGLContext(null);
        return ret;
    }

    /**
     * Does not exit the room or unregister the network receiver; stop() does those.
     */
    public void release() {
        mContext = null;
        NCMRtcFinalize();
        if (CpuMonitor.isSupported()) {
            cpuMonitor.reset();
        }
    }

    public void unLinkRoom(String linkRoomId) {
        NCMRtcUnLinkRoom(linkRoomId);
    }

    public void setAudioVolumeCallback(boolean enable, int cycle) {
        NCMRtcSetAudioVolumeCallback(enable, cycle);
    }

    public void startPlayingStream(String streamId) {
        NCMRtcStartPlayingStream(streamId);
    }

    public void stopPlayingStream(String streamId) {
        NCMRtcStopPlayingStream(streamId);
    }

    public void startPublishing() {
        NCMRtcStartPublishing();
    }

    public void stopPublishing() {
        NCMRtcStopPublishing();
    }

    public void setOutPutMute(boolean isMute) {
        NCMRtcSetAudioOutPutMute(isMute);
    }

    public void setPublishQualityMonitorCycle(int cycle) {
        NCMRtcSetPublishQualityMonitorCycle(cycle);
    }

    public void setPlayQualityMonitorCycle(int cycle) {
        NCMRtcSetPlayQualityMonitorCycle(cycle);
    }

    public boolean isSpeakerphoneOn() {
        return LVAudioUtils.isSpeakerphoneOn(mContext);
    }

    public void setSpeakerphoneOn(boolean on) {
        if (mContext != null) {
            LVAudioUtils.setSpeakerphoneOn(mContext, on);
        }
    }

    public void setPlayVolume(String streamId, int volume) {
        NCMSetPlayVolume(streamId, volume);
    }

    /**
     * The callback is stored before the native call, so a result delivered during or after the
     * call finds it in mMixerCallback.
     */
    public void mixStream(LVMixStreamConfig mixStreamConfig, LVResultCallback1<Boolean> callback) {
        this.mMixerCallback = callback;

        NCMRtcMixStream(mixStreamConfig);
    }

    public void stopMixStream() {
        NCMStopMixStream();
    }

    /**
     * A null config is ignored and the previous one stays in use. Native code gets a clone, but
     * the caller's object itself is kept for cropping, so later changes to it affect the crop size
     * until setAVConfig is called again.
     */
    public void setAVConfig(LVAVConfig config) {
        if (config == null) return;
        avConfig = config;
        NCMRtcSetAVConfig(config.clone());
    }

    public void setAudioModel(int audioModelType) {
        NCMSetAudioModel(audioModelType);
    }

    /**
     * Returns true only when params are non-null and the native enter returns 0; the network
     * receiver is registered in that case only, and null params never reach native code.
     */
    public boolean enterRoom(LVEnterRoomParams enterRoomParams) {
        if (enterRoomParams != null
                && NCMRtcEnterRoom(enterRoomParams.getUserId(),
                enterRoomParams.isHost(),
                enterRoomParams.getRoomId(),
                enterRoomParams.isAudioOnly(),
                enterRoomParams.getEncoderFlag(),
                enterRoomParams.getDecoderFlag(),
                enterRoomParams.getSignalTimeoutSec(),
                enterRoomParams.getMediaTimeoutSec(),
                enterRoomParams.getExternalAudioConfig()) == 0) {
            registerNetworkReceiver();
            return true;
        }
        return false;
    }

    /**
     * Only VF_I420 is accepted and any other type throws. Returns 0 without touching the data
     * while avConfig is null; otherwise returns the native result unchanged.
     */
    public int onCaptureFrame(ByteBuffer planeData, int width, int height, long timestampNs, int rotation, int frameType, String sideInfo) {
        if (avConfig == null) {
            return 0;
        }
        VideoFrame.Buffer buffer;
        if (frameType == LVConstants.VideoFrameType.VF_I420) {
            // The copy lives in natively allocated memory sized to planeData.limit(); put() copies
            // planeData's remaining bytes and moves its position to its limit. The release
            // callback passed to wrap frees this memory.
            ByteBuffer data = JniCommon.nativeAllocateByteBuffer(planeData.limit());
            data.put(planeData);
            data.rewind();

            // The +1 rounds odd sizes up, so a 641-pixel-wide frame has 321-pixel-wide chroma
            // planes.
            int chromaWidth = ((width + 1) / 2);
            int chromaHeight = ((height + 1) / 2);
            int yStride = width;
            int chromaStride = chromaWidth;

            // I420 layout: Y plane, then U plane, then V plane
            int uPos = width * height;
            // For 640x480: uPos = 307200, chroma planes are 320x240 = 76800 bytes, so vPos =
            // 384000 and the V plane ends at 460800, which is 1.5 times the luma size.
            int vPos = uPos + chromaStride * chromaHeight;

            // Each slice shares the copied memory but gets its own position and limit, so the
            // three planes are views rather than copies.
            data.position(0);
            data.limit(uPos);
            ByteBuffer ys = data.slice();

            data.position(uPos);
            data.limit(vPos);
            ByteBuffer us = data.slice();

            data.position(vPos);
            // limit() throws IllegalArgumentException if the end of the V plane is past the copy's
            // capacity, so planeData must hold a full I420 frame.
            data.limit(vPos + chromaStride * chromaHeight);
            ByteBuffer vs = data.slice();

            buffer = JavaI420Buffer.wrap(width, height,
                    ys, yStride, us, chromaStride, vs, chromaStride,
                    () -> JniCommon.nativeFreeByteBuffer(data));
        } else {
            throw new IllegalArgumentException("Unsupport frame tpye: " + frameType);
        }

        // cropAndScale either returns this same buffer or releases it and returns a new one, so
        // afterwards only croppedBuffer needs releasing.
        VideoFrame.Buffer croppedBuffer = cropAndScale(
                avConfig.getVideoEncodeWidth(),
                avConfig.getVideoEncodeHeight(),
                buffer
        );

        int tag = NCMRtcOnI420FrameCaptured(rotation,
                timestampNs,
                croppedBuffer,
                sideInfo
        );

        // Released after the native call returns, which also frees the native copy when no crop
        // was needed.
        croppedBuffer.release();
        return tag;
    }

    public void enableSoftwareAec(boolean enable) {
        NCMEnableSoftwareAec(enable);
    }

    public void enableSoftwareNS(boolean enable) {
        NCMEnableSoftwareNS(enable);
    }

    public void setListener(LVEventListener listener) {
        mEventListener = listener;
    }

    /**
     * Called only from the static initializer, after the library has loaded.
     */
    public native static void NCMRtcInit();

    public static int getVersionNumber() {
        return NCMRtcGetSDKVersion();
    }

    public native static int NCMRtcGetSDKVersion();

    public static String getVersionName() {
        return NCMRtcGetVersionName();
    }

    public native static String NCMRtcGetVersionName();

    public static String getBuildVersion() {
        return NCMRtcGetBuildVersion();
    }

    public native static String NCMRtcGetBuildVersion();

    private native void NCMRtcSetup(Object weakThiz, Object context);

    private native int NCMRtcEnterRoom(String userId, boolean isHost, String roomId, boolean isAudioOnly, int encoderFlag, int decoderFlag, int signalTimeoutSec, int mediaTimeoutSec, Object externalAudioConfig);

    private native int NCMRtcExitRoom();

    private native int NCMRtcPushExternalAudioBuffer(byte[] data);

    private native void NCMRtcSetAudioVolumeCallback(boolean enable, int cycle);

    private native void NCMRtcStartPlayingStream(String streamId);

    private native void NCMRtcStopPlayingStream(String streamId);

    private native void NCMRtcStartPublishing();

    private native void NCMRtcStopPublishing();

    private native void NCMRtcSetAudioOutPutMute(boolean isMute);

    private native void NCMRtcSetAVConfig(Object config);

    private native void NCMRtcSetPublishQualityMonitorCycle(int cycle);

    private native void NCMRtcSetPlayQualityMonitorCycle(int cycle);

    private native void NCMSetPlayVolume(String streamId, int volume);

    private native void NCMRtcMixStream(Object mixStreamConfig);

    private native void NCMStopMixStream();

    private native void NCMRtcFinalize();

    private native void NCMRtcSetIpInfo(String json);

    private native void NCMAuthCostMs(int ms);

    private native void NCMNetTypeChanged();

    private native void NCMRtcSetCMRtcLogLevel(int logLevel, String logDir);

    /**
     * Receives the cropped I420 buffer from onCaptureFrame; the Java side releases the buffer
     * right after this returns.
     */
    private native int NCMRtcOnI420FrameCaptured(int rotation, long timestampNs, Object libRtcFrame, String sideInfo);

    private native int NCMRtcOnTextureFrameCaptured(int rotation, long timestampNs, Object libRtcFrame, String sideInfo);

    public native void NCMEnableSoftwareAec(boolean enable);

    public native void NCMEnableSoftwareNS(boolean enable);

    private native void NCMRtcLinkRoom(String linkRoomId);

    private native void NCMRtcUnLinkRoom(String linkRoomId);

    private native void NCMRtcSetNetStateUpdate(boolean netState);

    private native void NCMRtcSetAudioRecordEnable(int flag);

    private native int NCMRtcAuth(String appId, String appKey, String deviceInfo);

    private native int NCMRtcInitAudioMixingCache(Object decoder, int channels, int sampleRate, boolean replace);

    public native void NCMSetAudioModel(int audioModelType);

    private native void NCMRtcCacheAudioMixingData(ByteBuffer buffer, int volume);

    private native void NCMRtcStopAudioMixing();

    private native int NCMRtcGetSoundLevelByUserId(String userId);

    /**
     * Returns null when obj is not a WeakReference, when the reference has been cleared, or when
     * it points to something other than a bridge.
     */
    public static LVJNIBridge getJNIBridgeObj(Object obj) {
        if (obj instanceof WeakReference) {
            WeakReference weakReference = (WeakReference) obj;
            Object jniBridgeObj = weakReference.get();
            if (jniBridgeObj instanceof LVJNIBridge) {
                return (LVJNIBridge) jniBridgeObj;
            }
        }
        return null;
    }

    /**
     * Ignores all of its arguments and returns immediately.
     */
    @SuppressWarnings("unused")
    public static void onAudioDataMethodFromNative(Object weakThiz, String image, String userId, ByteBuffer buffer, int size, int width, int height, int allSize) {

    }

    @SuppressWarnings("unused")
    public static long onDisplayFrameMethodFromNative(Object weakThiz, VideoFrame videoFrame, String userId, String sideInfo) {
        // Returns 0 when the bridge is gone or no listener is set. The frame is released in every
        // case.
        LVJNIBridge obj = getJNIBridgeObj(weakThiz);
        if (obj != null && obj.mEventListener != null) {
            VideoFrame.Buffer buffer = videoFrame.getBuffer();
            VideoFrame.I420Buffer i420Buffer = buffer.toI420();

            // The destination is sized to the sum of the three plane capacities; for a tightly
            // packed 640x480 frame that is 307200 + 76800 + 76800 = 460800 bytes.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(i420Buffer.getDataY().capacity() + i420Buffer
                    .getDataU().capacity() + i420Buffer.getDataV().capacity());

            // The planes are packed back to back, Y then U then V. Each put copies from the
            // plane's position to its limit.
            byteBuffer.put(i420Buffer.getDataY());
            byteBuffer.put(i420Buffer.getDataU());
            byteBuffer.put(i420Buffer.getDataV());
            byteBuffer.rewind();
            int width = i420Buffer.getWidth();
            int height = i420Buffer.getHeight();
            int stride = i420Buffer.getStrideY();
            // The frame and its I420 view are released before the listener runs. Only the copied
            // byteBuffer may be used in onDisplayFrame.
            i420Buffer.release();
            videoFrame.release();

            // The listener's return value goes back to native code as this callback's result.
            return obj.mEventListener.onDisplayFrame(byteBuffer, width, height, stride, userId, sideInfo);
        }
        videoFrame.release();
        return 0L;
    }

    @SuppressWarnings("unused")
    public static void onMixerResultMethodNative(Object weakThiz, boolean result) {
        LVJNIBridge obj = getJNIBridgeObj(weakThiz);
        if (obj != null && obj.mMixerCallback != null) {
            obj.mMixerCallback.onResult(result);
        }
    }

    @SuppressWarnings("unused")
    public static void onRoomReconnectedNative(Object weakThiz) {
        LVJNIBridge obj = getJNIBridgeObj(weakThiz);
        if (obj != null && obj.mEventListener != null) {
            obj.mEventListener.onRoomReconnected();
        }
    }

    @SuppressWarnings("unused")
    public static void onRoomDisconnectNative(Object weakThiz, int reason) {
        LVJNIBridge obj = getJNIBridgeObj(weakThiz);
        if (obj != null && obj.mEventListener != null) {
            obj.mEventListener.onRoomDisconnect(reason);
        }
    }

    @SuppressWarnings("unused")
    public static void onAddRemoterMethodNative(Object weakThiz, Object addList) {
        LVJNIBridge obj = getJNIBridgeObj(weakThiz);
        if (obj != null && obj.mEventListener != null) {
            if (!(addList instanceof ArrayList)) {
                return;
            }
            ArrayList<LVUser> list = (ArrayList) addList;
            for (int i = 0; i < list.size(); i++) {
                obj.mEventListener.onAddMember(list.get(i));
            }
        }
    }

    @SuppressWarnings("unused")
    public static void onRemoveRemoterMethodNative(Object weakThiz, String userId) {
        LVJNIBridge obj = getJNIBridgeObj(weakThiz);
        if (obj != null && obj.mEventListener != null) {
            obj.mEventListener.onRemoveMember(userId);
        }
    }

    @SuppressWarnings("unused")
    public static void onEnterRoomCompleteNative(Object weakThiz, int reason, Object users) {
        LVJNIBridge obj = getJNIBridgeObj(weakThiz);
        if (obj != null && obj.mEventListener != null) {
            ArrayList<LVUser> remoteUsers = new ArrayList<>();
            if (users instanceof ArrayList) {
                remoteUsers = (ArrayList) users;
            }
            obj.mEventListener.onEnterRoomComplete(reason, remoteUsers);
        }
    }

    @SuppressWarnings("unused")
    public static void onExitRoomCompleteNative(Object weakThiz) {
        LVJNIBridge obj = getJNIBridgeObj(weakThiz);
        if (obj != null && obj.mEventListener != null) {
            obj.mEventListener.onExitRoomComplete();
        }
    }

    @SuppressWarnings("unused")
    public static void onPublishStateUpdateNative(Object weakThiz, String linkRoomId, int state) {
        LVJNIBridge obj = getJNIBridgeObj(weakThiz);
        if (obj != null && obj.mEventListener != null) {
            obj.mEventListener.onPublishStateUpdate(linkRoomId, state);
        }
    }

    @SuppressWarnings("unused")
    public static void onPlayStateUpdateNative(Object weakThiz, String streamId, String userId, int state) {
        LVJNIBridge obj = getJNIBridgeObj(weakThiz);
        if (obj != null && obj.mEventListener != null) {
            obj.mEventListener.onPlayStateUpdate(streamId, userId, state);
        }
    }

    @SuppressWarnings("unused")
    public static void onPublishQualityUpdateNative(Object weakThiz, Object object) {
        LVJNIBridge obj = getJNIBridgeObj(weakThiz);
        if (obj != null && obj.mEventListener != null) {
            if (object instanceof LVVideoStatistic) {
                obj.mEventListener.onPublishQualityUpdate((LVVideoStatistic) object);
            }
        }
    }

    @SuppressWarnings("unused")
    public static void onPlayQualityUpdateNative(Object weakThiz, Object object, String userId) {
        LVJNIBridge obj = getJNIBridgeObj(weakThiz);
        if (obj != null && obj.mEventListener != null) {
            if (object instanceof LVVideoStatistic) {
                obj.mEventListener.onPlayQualityUpdate((LVVideoStatistic) object, userId);
            }
        }
    }

    @SuppressWarnings("unused")
    public static void onErrorNative(Object weakThiz, int errCode) {
        LVJNIBridge obj = getJNIBridgeObj(weakThiz);
        if (obj != null && obj.mEventListener != null) {
            obj.mEventListener.onError(errCode);
        }
    }

    @SuppressWarnings("unused")
    public static void onKickOutNative(Object weakThiz, int errCode, String info) {
        LVJNIBridge obj = getJNIBridgeObj(weakThiz);
        if (obj != null && obj.mEventListener != null) {
            obj.mEventListener.onKickOff(errCode, info);
        }
    }

    @SuppressWarnings("unused")
    public static void onAudioVolumeNative(Object weakThiz, Object object) {
        LVJNIBridge obj = getJNIBridgeObj(weakThiz);
        if (obj != null && obj.mEventListener != null) {
            if (!(object instanceof ArrayList)) {
                return;
            }

            ArrayList list = (ArrayList) object;
            if (list.size() > 0) {
                obj.mEventListener.onAudioVolume(list);
            }
        }
    }

    @SuppressWarnings("unused")
    public static void onAudioModeChangeNative(Object weakThiz, int audioMode) {
        LVJNIBridge obj = getJNIBridgeObj(weakThiz);
        if (obj != null && obj.mEventListener != null) {
            obj.mEventListener.onAudioModeChange(audioMode);
        }
    }

    @SuppressWarnings("unused")
    public static void onAudioRecordMixStreamNative(Object weakThiz, byte[] data, int size, int sampleRate, int numChannel, int byteNum, int typeInt) {
        LVJNIBridge obj = getJNIBridgeObj(weakThiz);
        if (obj != null && obj.mEventListener != null) {
            obj.mEventListener.onAudioRecordFrame(data, size, sampleRate, numChannel, byteNum, LVConstants.AudioRecordType.from(typeInt));
        }
    }

    //target裁剪的目标分辨率, frame输入的视频帧
    public static VideoFrame.Buffer cropAndScale(int targetWidth, int targetHeight, VideoFrame.Buffer frame) {
        // Center-crops the input to the target aspect ratio, then scales it to the target size.
        // The input is returned unchanged when its size matches the target or the target with
        // width and height swapped; for example, 720x1280 with a 1280x720 target passes through
        // without scaling.
        VideoFrame.Buffer outputFrame;
        int inputWidth = frame.getWidth();
        int inputHeight = frame.getHeight();

        if ((inputWidth == targetWidth && inputHeight == targetHeight)
                || (inputWidth == targetHeight && inputHeight == targetWidth)) {//分辨率相同不用裁
            // The input is neither released nor copied here; the caller's single release covers
            // it.
            return frame;
        }
        float srcAspect = (float) inputWidth / inputHeight;
        float tarAspect = (float) targetWidth / targetHeight;

        // For 1280x720 into 640x480, srcAspect 1.78 > 1.33, so croppedWidth = 720 / 480 * 640 =
        // 960 and the crop starts at x = (1280 - 960) / 2 = 160.
        if (srcAspect > tarAspect) {
            // 按照目标宽高比裁剪，计算出裁剪后的宽度
            int croppedWidth = (int) (inputHeight / (float) targetHeight * targetWidth);
            outputFrame = frame.cropAndScale((inputWidth - croppedWidth) / 2, 0, croppedWidth, inputHeight,
                    targetWidth, targetHeight);
        } else if (srcAspect < tarAspect) {
            // For 480x640 into 640x360, srcAspect 0.75 < 1.78, so croppedHeight = 480 / 640 * 360
            // = 270 and the crop starts at y = (640 - 270) / 2 = 185.
            int croppedHeight = (int) (inputWidth / (float) targetWidth * targetHeight);
            outputFrame = frame.cropAndScale(0, (inputHeight - croppedHeight) / 2, inputWidth, croppedHeight,
                    targetWidth, targetHeight);
        } else {
            // Same aspect ratio, different size: the whole frame is scaled, for example 1920x1080
            // down to 1280x720.
            outputFrame = frame.cropAndScale(0, 0, inputWidth, inputHeight,
                    targetWidth, targetHeight);
        }
        // The crop made a new buffer, so the input is released here and the caller releases only
        // the returned buffer.
        frame.release();
        return outputFrame;
    }

    /**
     * The first call after construction or stop() creates the Handler on the calling thread, which
     * needs a Looper or the constructor throws. On API 19 and later it also passes the thread's
     * current EGL context to HardwareVideoEncoder, so this must run on the thread that owns the
     * texture's GL context.
     */
    public int onTextureFrameCaptured(int width, int height, int textureId, float[] transformMatrix, long timestampNs, String sideInfo) {
        if (handler == null) {
            handler = new Handler();
            yuvConverter = new YuvConverter();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                HardwareVideoEncoder.setEGLContext(EGL14.eglGetCurrentContext());
            }
        }
        if (handler == null) {
            return 0;
        }
        if (avConfig == null) {
            return 0;
        }

        // Wraps the texture as an RGB texture buffer, without copying pixels; a null
        // transformMatrix is passed through as null rather than converted.
        VideoFrame.Buffer outputFrame = new TextureBufferImpl(
                width,
                height,
                VideoFrame.TextureBuffer.Type.RGB,
                textureId,
                transformMatrix == null ? null :
                        RendererCommon.convertMatrixToAndroidGraphicsMatrix(transformMatrix),
                handler,
                yuvConverter,
                null
        );

        VideoFrame.Buffer croppedBuffer = cropAndScale(
                avConfig.getVideoEncodeWidth(),
                avConfig.getVideoEncodeHeight(),
                outputFrame);

        // The texture path always reports rotation 0, whatever the source.
        int result = NCMRtcOnTextureFrameCaptured(0,
                timestampNs,
                croppedBuffer,
                sideInfo);
        // Released after the native call, following the same ownership rule as onCaptureFrame.
        croppedBuffer.release();

        return result;
    }

    /**
     * The latch is counted down before NCMRtcAuth runs, so this method returns as soon as the
     * worker thread starts, not when auth finishes. The result arrives later on that worker
     * thread. Interruption while waiting is swallowed. A null deviceInfo is sent as an empty
     * string.
     */
    public synchronized void auth(String appId, String appKey, JSONObject deviceInfo, LVResultCallback1<Integer> callback) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        new Thread(() -> {
            countDownLatch.countDown();
            String deviceInfoString = deviceInfo != null ? deviceInfo.toString() : "";
            int result = NCMRtcAuth(appId, appKey, deviceInfoString);
            if (callback != null) {
                callback.onResult(result);
            }
        }).start();
        try {
            countDownLatch.await();
        } catch (InterruptedException ignored) { }
    }

    public void linkRoom(String linkRoomId) {
        NCMRtcLinkRoom(linkRoomId);
    }

    public int initAudioMixingCache(Object decoder, int channels, int sampleRate, boolean replace) {
        return NCMRtcInitAudioMixingCache(decoder, channels, sampleRate, replace);
    }

    public void cacheAudioMixingData(ByteBuffer data, int volume) {
        NCMRtcCacheAudioMixingData(data, volume);
    }

    public void stopAudioMixing() {
        NCMRtcStopAudioMixing();
    }

    /**
     * ipInfo must not be null, since toString() is called on it directly.
     */
    public void setIpInfo(JSONObject ipInfo) {
        NCMRtcSetIpInfo(ipInfo.toString());
    }

    /**
     * Passes the measured auth duration in milliseconds to native code unchanged.
     */
    public void reportAuthCostTime(int ms) {
        NCMAuthCostMs(ms);
    }

    public int getSoundLevelByUserId(String userId) {
        return NCMRtcGetSoundLevelByUserId(userId);
    }

    /**
     * Static, so it can be called before any bridge exists; it still needs the library loaded.
     */
    public static void setUseTestEnv(boolean isTestEnv) {
        NCMRtcUseTestEnv(isTestEnv);
    }

    public native static void NCMRtcUseTestEnv(boolean isTestEnv);

    public static void setUseInternationalEnv(boolean isInternationalEnv) {
        NCMRtcUseInternationalEnv(isInternationalEnv);
    }

    public native static void NCMRtcUseInternationalEnv(boolean isInternationalEnv);
}

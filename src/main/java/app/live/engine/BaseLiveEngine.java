/*
 * Base for live-streaming engines that receive frames from a reader pipeline and relay engine
 * events to app callbacks. Subclasses implement the abstract SDK-specific operations and call the
 * notify, report and remote-info methods from engine threads. Those methods post to the main
 * looper, so listener callbacks and every change to remoteInfos run on the main thread in the
 * order they were posted. Hosts also push room state through RtcNetManager on publish, on stream
 * list changes, on stop, and every five seconds while the engine is active.
 */
package app.live.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cm.cmlivesdk.base.Frame;
import com.cm.cmlivesdk.entity.LMEngineAudioConfig;
import com.cm.cmlivesdk.entity.LMEngineVideoConfig;
import com.cm.cmlivesdk.entity.LMRtcStream;
import com.cm.cmlivesdk.entity.LMStreamQuality;

import app.config2.AppInfo;
import app.rtc.util.RtcEngineLogger;
import camera.reader.BaseReader;
import camera.reader.EncodedVideoFrame;
import live.callback.LiveStreamCallback;
import live.callback.StreamListCallback;
import rtc.vendornet.RtcNetManager;

import java.util.HashMap;
import java.util.List;

/**
 * @Description 直播引擎基类
 */
public  abstract class BaseLiveEngine extends BaseReader {

    public Context context;
    public boolean isHost = false;
    /**
     * Bound to the main looper in the constructor; all callback delivery and the reporting loop
     * run through it.
     */
    public Handler mainHandler;
    public boolean isAudioLive;
    public LMEngineVideoConfig videoConfig;
    public LMEngineAudioConfig audioConfig;
    public String roomId;
    public String userId;
    public StreamListCallback streamListener;
    public boolean textureInput;
    public boolean externalAudioInput;
    public int frameWidth;
    public int frameHeight;
    /**
     * Starts at -1 and is not assigned anywhere in this class.
     */
    public int publishState = -1;
    public int audioModel = -1;
    public boolean videoEnabled = true;
    public boolean speakerphoneEnabled = true;
    public boolean micEnabled = true;
    public boolean autoVideoResolution = true;
    public boolean echoCancellationEnabled = true;
    public boolean noiseSuppressionEnabled = true;
    public LiveStreamCallback rtcCallback;

    /**
     * Keyed by remote user id. It is added to, removed from, cleared and resized only inside
     * posted main-thread tasks, while deliverRemoteFrame reads it on the caller's thread.
     */
    public HashMap<String, StreamState> remoteInfos = new HashMap<String, StreamState>();

    public BaseLiveEngine(int engineType, Context context, String roomId, String userId, boolean isHost, boolean isAudioLive, StreamListCallback callback) {
        super(engineType);
        this.roomId = roomId;
        this.userId = userId;
        this.isHost = isHost;
        this.isAudioLive = isAudioLive;
        this.context = context;
        this.streamListener = callback;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setRtcCallback(LiveStreamCallback callback) {
        this.rtcCallback = callback;
    }

    public void setEventCallback(EventCallback callback){
    }

    public interface EventCallback {
    }

    /**
     * Runs the reader start first, then the subclass hook.
     */
    @Override
    public void start() {
        super.start();
        onEngineStart();
    }

    /**
     * Order matters: the reader stops, then the subclass tears down, and only a host then sends
     * one last room-state update.
     */
    @Override
    public void stop() {
        super.stop();
        onEngineStop();
        if (isHost) {
            RtcNetManager.updateRoomState(AppInfo.getAppId(), roomId, "");
        }
    }


    /**
     * Posted rather than run inline, so any add or remove posted earlier still runs before the
     * clear.
     */
    public void clearRemoteInfos() {
        runOnMain(() -> remoteInfos.clear());
    }

    public void setTextureInput(boolean textureInput) {
        this.textureInput = textureInput;
    }

    // 每 5 秒上报一次房间状态，直到引擎不再就绪
    public final void startReporting() {
        // The loop ends itself once isActive() turns false, since nothing is posted again. Each
        // call that passes this check starts its own chain of five-second posts.
        if (!isActive()) {
            return;
        }
        RtcNetManager.updateRoomState(AppInfo.getAppId(), roomId, "");

        mainHandler.postDelayed(() -> {
            startReporting();
        }, 5000);
    }



    public void notifyStreamsUpdate(int updateType, List<LMRtcStream> streamList) {
        // Listener delivery is posted to the main thread. The host room-state update below runs at
        // once on the caller's thread.
        runOnMain(() -> {
            if (streamListener != null) {
                streamListener.onStreamListUpdated(updateType, streamList);
            }
        });
        //当开启stream的状态报告的情况下
        if (isHost) {
            RtcNetManager.updateRoomState(AppInfo.getAppId(), roomId, "");
        }
    }

    public void enableExternalAudioInput(boolean externalAudioInput) {
        this.externalAudioInput = externalAudioInput;
    }
    public void sendRemoteVideoEnd(String userId) {
        logTrace("sendRemoteVideoEOS sendRemoteVideoEOS " + " remoteID: " + userId);
        // The check runs on the main thread when the task executes, so an engine that stopped
        // after posting sends no end frame. The shared END_FRAME object is tagged with the remote
        // id just before observers get it.
        runOnMain(() -> {
            if (isActive()) {
                EncodedVideoFrame.END_FRAME.setUserId(userId);
                notifyObservers(EncodedVideoFrame.END_FRAME);
            }
        });
    }

    public void notifyRoomDisconnect(int code, String roomId) {
        runOnMain(() -> {
            if (rtcCallback != null) {
                rtcCallback.onRoomDisconnect(code, roomId);
            }
        });
    }

    @Override
    public void handleFrame(Frame frame) {
        // Frames of any other type are dropped without a log. Encoded frames are unpacked field by
        // field, and the stride is passed as pushVideoFrame's rowLength.
        if (!(frame instanceof EncodedVideoFrame)) {
            return;
        }
        EncodedVideoFrame videoFrame = (EncodedVideoFrame)frame;
        pushVideoFrame(videoFrame.getData(), videoFrame.getLength(), videoFrame.getStride(),
                videoFrame.getWidth(), videoFrame.getHeight(), videoFrame.getRotation(), videoFrame.getFormat(),
                videoFrame.getTimestamp());
    }

    /**通知stream流媒体的可用性状态**/
    public void notifyStreamAdded(LMRtcStream stream) {
        runOnMain(() -> {
            if (rtcCallback != null) {
                rtcCallback.onStreamAdded(stream);
            }
        });
    }

    public void onPublishState(int state) {
        // Calls the subclass enableVideo with the current micEnabled value before the state
        // callback is posted. For a host, every call also goes through startReporting.
        enableVideo(micEnabled);
        runOnMain(() -> {
            if (rtcCallback != null) {
                rtcCallback.onPublishStateUpdate(state);
            }
        });
        if (isHost) {
            startReporting();
        }
    }

    public void removeRemoteInfo(String uid) {
        logTrace("removeRemoteDataInfo uid:" + uid);
        runOnMain(() -> {
            remoteInfos.remove(uid);
        });
    }

    /**通知stream的可用性状态**/
    public void notifyStreamRemoved(LMRtcStream stream) {
        runOnMain(() -> {
            if (rtcCallback != null) {
                rtcCallback.onStreamRemoved(stream);
            }
        });
    }

    public void notifyPlayStateUpdate(String uid, int state) {
        // Reapplies the stored speakerphone setting on each play-state change before the app is
        // notified.
        enableSpeakerphone(speakerphoneEnabled);
        runOnMain(() -> {
            if (rtcCallback != null) {
                rtcCallback.onPlayStateUpdate(uid, state);
            }
        });
    }

    public void notifyFirstVideoFrame(final String peerId, final int width, final int height) {
        logTrace("doFirstRemoteVideoFrameDisplay  uid: " + peerId + ", width: " + width + ", height: " + height);
        runOnMain(() -> {
            if (rtcCallback != null) {
                rtcCallback.onFirstRemoteVideoDisplay(peerId, width, height);
            }
        });
    }

    public void notifyVideoResolution(final String peerId, final int width, final int height) {
        logTrace("doOnRemoteVideoResolutionUpdate uid:" + peerId + ", width:" + width + ", height:" + height);
        // Two separate posts run in order, so the stored width, height and resize time (seconds
        // since the epoch) are updated before the callback sees the new resolution. Ids that were
        // never added are skipped here, but the callback still fires.
        runOnMain(() -> {
            if (remoteInfos.containsKey(peerId)) {
                remoteInfos.get(peerId).setResizedAt(System.currentTimeMillis() / 1000);
                remoteInfos.get(peerId).setWidth(width);
                remoteInfos.get(peerId).setHeight(height);
            }
        });
        runOnMain(() -> {
            if (rtcCallback != null) {
                rtcCallback.onRemoteVideoResolutionUpdate(peerId, width, height);
            }
        });
    }

    public void addRemoteInfo(String uid, String localUId) {
        logTrace("addRemoteDataInfo uid:" + uid);
        runOnMain(() -> {
            // Adding the same uid twice keeps the existing entry, including its frame count. It
            // refreshes the ids and sets renderStarted back to false.
            if (!remoteInfos.containsKey(uid)) {
                StreamState remoteInfo = new StreamState();
                remoteInfos.put(uid, remoteInfo);
            }
            remoteInfos.get(uid).setUserId(uid);
            remoteInfos.get(uid).setStreamId(localUId);
            remoteInfos.get(uid).setRenderStarted(false);
        });
    }

    public void logTrace(String msg) {
        RtcEngineLogger.log(getLogTag(), msg);
    }


    // abstract method
    public abstract void enableVideo(boolean enabled);

    public abstract void enableNoiseSuppression(boolean enabled);

    public abstract void applyAudioConfig(LMEngineAudioConfig config);

    public abstract void applyVideoConfig(LMEngineVideoConfig config);

    public abstract void enableSpeakerphone(boolean enabled);

    public abstract void onEngineStart();

    public abstract void onEngineStop();

    public abstract boolean onVideoProcessed(int width, int height, int textureId, float[] matrix, long timestamp);

    public abstract void setPlayVolume(int volume);

    public abstract void enableMic(boolean enabled);

    public abstract void setAudioModel(int mode);

    public abstract void enableEchoCancellation(boolean enabled);

    public abstract void enableAutoVideoResolution(boolean enabled);

    public abstract void pushVideoFrame(byte[] data, int length, int rowLength, int width, int height, int rotation, int format, long timestamp);

    public abstract String getSdkVersion();

    public abstract void startPublishing();

    public abstract String getLogTag();

    public abstract void stopPublishing();

    public void deliverRemoteFrame(EncodedVideoFrame frame) {
        // Frames from users not in remoteInfos are dropped before counting. Each accepted frame
        // raises that user's frame count by one, even when the engine is inactive and observers
        // are not notified.
        if (!remoteInfos.containsKey(frame.getUserId())) {
            return;
        }
        if ( frame.getUserId() != null){
            StreamState state = remoteInfos.get(frame.getUserId());
            if (state != null) {
                state.setFrameCount(state.getFrameCount() + 1);
            }
        }
        if(isActive()){
            notifyObservers(frame);
        }
    }

    // 将比例映射为质量等级 0-3，比例为 -1 时等级为 4
    public void reportNetworkQuality(float ratio, String streamID, int mediaType, boolean isPublish) {
        // Lower ratios give higher levels, and mediaType 0 uses looser thresholds than any other
        // type. For example, ratio 0.65 gives level 2 for mediaType 0 (not below 0.6, but below
        // 0.75) and level 3 otherwise (below 0.7). A ratio of exactly 0.9 gives level 0 for either
        // kind.
        int level;
        if (mediaType == 0) {
            if (ratio != -1) {
                if (ratio < 0.6d) {
                    level = 3;
                } else if (ratio < 0.75d) {
                    level = 2;
                } else if (ratio < 0.85d) {
                    level = 1;
                } else {
                    level = 0;
                }
            }else{
                level = 4;
            }
        } else {
            if (ratio != -1) {
                if (ratio < 0.7d) {
                    level = 3;
                } else if (ratio < 0.8d) {
                    level = 2;
                } else if (ratio < 0.9d) {
                    level = 1;
                } else {
                    level = 0;
                }
            }else{
                level = 4;
            }
        }

        int finalLevel = level;
        mainHandler.post(() -> {
            if (rtcCallback != null) {
                // Publish reports carry no stream id. Play reports pass streamID so the listener
                // can tell remote streams apart.
                if(isPublish){
                    rtcCallback.onPublishNetworkStateUpdate(finalLevel, mediaType);
                }else{
                    rtcCallback.onPlayNetworkStateUpdate(finalLevel, streamID, mediaType);
                }
            }
        });
    }

    public void notifyMediaSideInfo(String uid, long timestamp, String mediaSideInfo){
        mainHandler.post(()->{
            if(rtcCallback != null){
                rtcCallback.onReceiveMediaSideInfo(uid, timestamp, mediaSideInfo);
            }
        });
    }

    public void notifyQuality(LMStreamQuality quality) {
        mainHandler.post(() -> {
            if(rtcCallback != null){
                rtcCallback.onQualityChanged(quality);
            }
        });
    }

    public void notifyEncodeResolutionUpdate(int width, int height) {
        mainHandler.post(() -> {
            if(rtcCallback != null){
                rtcCallback.onVideoEncodeResolutionUpdate(width, height);
            }
        });
    }

    public void notifyRemoteQuality(String streamId, LMStreamQuality quality) {
        mainHandler.post(() -> {
            if(rtcCallback != null){
                rtcCallback.onUserQualityChanged(streamId, quality);
            }
        });
    }

    /**
     * Always posts, even from the main thread, so the task runs after whatever is already queued
     * and never inline.
     */
    public void runOnMain(Runnable task) {
        mainHandler.post(task);
    }

}

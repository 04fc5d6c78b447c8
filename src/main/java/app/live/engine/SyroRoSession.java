/*
 * Runs one live room session on top of the RTC engine. onEngineStart authenticates once per
 * process and then logs in, and onEngineStop detaches the callbacks and logs out. Mic, speaker,
 * echo cancellation, noise suppression, audio model and video settings are kept in fields and
 * pushed to the engine whenever it exists, and loginRoom applies them all again before joining.
 * The room callback from setRoomCallback turns engine events into base-class notifications and
 * tracks remote users in remoteInfos, which also decides which decoded frames are delivered.
 * Frames sent from pushVideoFrame and onVideoProcessed carry a JSON side-info string with a send
 * timestamp, which onDrawFrame reads back to compute delay.
 */
package app.live.engine;

import android.content.Context;
import android.text.TextUtils;

import com.cm.cmlivesdk.base.Frame;
import com.cm.cmlivesdk.entity.LMEngineAudioConfig;
import com.cm.cmlivesdk.entity.LMEngineVideoConfig;
import com.cm.cmlivesdk.entity.LMRtcStream;
import com.cm.cmlivesdk.entity.LMStreamQuality;
import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.LVRTCEngine;
import com.lanvitor.rtc.callback.LVRTCCallback;
import com.lanvitor.rtc.entity.LVAVConfig;
import com.lanvitor.rtc.entity.LVAudioVolume;
import com.lanvitor.rtc.entity.LVExternalAudioConfig;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;

import app.config2.AppInfo;
import app.config2.StatusCodes;
import app.rtc.util.NtpTimeHelper;
import camera.reader.EncodedVideoFrame;
import live.callback.LiveStreamCallback;
import live.callback.StreamListCallback;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SyroRoSession extends BaseLiveEngine {

    /**
     * Stays null until initEngine runs, so every setter checks for null and only caches its value
     * until then.
     */
    public LVRTCEngine engine;
    /**
     * Static, so it is shared by every session in the process: once auth succeeds, later sessions
     * skip auth and log in directly, while a failed auth leaves it false and the next initEngine
     * tries again.
     */
    public static volatile boolean sdkInitialized;
    public SyroRoSession(Context context, String roomId, String userId, boolean isHost, boolean isAudioLive, StreamListCallback streamListCallback) {
        super(5, context, roomId, userId, isHost, isAudioLive, streamListCallback);
    }

    /**
     * Posted by loginRoom and cancelled by the login result callback and by onEngineStop. If it
     * still runs, it reports loginTimeout with a null stream list, unless the session has stopped
     * running or has no handler.
     */
    public Runnable loginTimeoutTask = () -> {
        if (!running.get() || mainHandler == null) {
            return;
        }
        logTrace("mLoginRoomCallback 加入房间失败");
        notifyStreamsUpdate(StatusCodes.loginTimeout, null);
    };

    @Override
    public void onEngineStart() {
        initEngine();
    }

    @Override
    public void onEngineStop() {
        // The room callback is cleared before logoutRoom, so events raised during logout do not
        // reach this session's notifications. Zeroing the frame size stops the next
        // publish-quality report from comparing against a stale resolution.
        if (engine != null) {
            engine.setAudioRecordFlag(LVConstants.AudioRecordType.NONE);
            clearRemoteInfos();
            engine.setLiveRoomCallback(null);
            engine.logoutRoom(null);
            mainHandler.removeCallbacks(loginTimeoutTask);
            streamListener = null;
            rtcCallback = null;
            frameWidth = frameHeight = 0;
        }
    }

    @Override
    public void startPublishing() {
        if (engine != null) {
            engine.startPublishing();
        }
    }

    @Override
    public void stopPublishing() {
        if (engine != null) {
            engine.stopPublishing();
            frameWidth = frameHeight = 0;
        }
    }

    @Override
    public String getSdkVersion() {
        // Returns "0" until the engine has been obtained; after that it returns the engine's
        // static version number as a decimal string.
        return engine == null ? "0" : Integer.toString(LVRTCEngine.versionNumber());
    }


    @Override
    public void enableMic(boolean enabled) {
        // The flag is kept even without an engine: loginRoom and a successful publish state (state
        // 0) both apply micEnabled again.
        micEnabled = enabled;
        if (engine != null) {
            engine.enableMic(enabled);
        }
    }



    @Override
    public void setPlayVolume(int volume) {
        logTrace("setPlayVolume  volume: " + volume);
        if (engine != null) {
            engine.setPlayVolume(volume);
        }
    }


    @Override
    public void enableNoiseSuppression(boolean enabled) {
        noiseSuppressionEnabled = enabled;
        logTrace("enableSoftwareNS mSoftwareNSEnable: " + noiseSuppressionEnabled);
        if (engine != null) {
            engine.enableSoftwareNS(noiseSuppressionEnabled);
        }
    }


    @Override
    public void enableSpeakerphone(boolean enabled) {
        speakerphoneEnabled = enabled;
        if (engine != null) {
            engine.enableSpeakerphone(speakerphoneEnabled);
        }
    }


    @Override
    public void enableVideo(boolean enabled) {
        // Only stored; pushVideoFrame and onVideoProcessed check this flag and drop frames while
        // it is false.
        videoEnabled = enabled;
    }



    /**
     * 停止拉流
     *
     */
    public final void stopRemoteStream(String streamId) {
        logTrace("stopRemoteStream uid:" + streamId);
        if (engine != null) {
            engine.stopPlayingStream(streamId);
        }
    }


    /**
     * Returns null rather than an empty list when there are no users. Each stream carries only the
     * user id.
     */
    public final List<LMRtcStream> toRtcStreams(List<LVUser> lvUsers) {
        if (lvUsers == null || lvUsers.size() == 0) {
            return null;
        }
        List<LMRtcStream> streamsExist = new ArrayList<>();
        for (LVUser userInfo : lvUsers) {
            streamsExist.add(new LMRtcStream().setUid(userInfo.userId));
        }
        return streamsExist;
    }

    public final void initEngine() {
        // When sdkInitialized is already true, the auth step is skipped and loginRoom runs
        // straight away on the same call.
        engine = LVRTCEngine.getInstance(context);
        if (!sdkInitialized) {
            engine.setISOCountryCode("CN");
            engine.auth(AppInfo.getAppId(), AppInfo.getAppKey(), userId, (result) -> {
                logTrace(" onInitResult   result = " + result);
                // Any non-zero result counts as failure and is passed unchanged to
                // notifyStreamsUpdate as the status code, with no stream list.
                sdkInitialized = result == 0;
                if (sdkInitialized) {
                    loginRoom();
                } else {
                    notifyStreamsUpdate(result, null);
                }
            });
        } else {
            loginRoom();
        }
    }


    public final void loginRoom() {
        if (mainHandler != null) {
            mainHandler.removeCallbacks(loginTimeoutTask);
            // Removing before posting keeps only one pending timeout. After 150 s without a login
            // result, the timeout task reports loginTimeout.
            mainHandler.postDelayed(loginTimeoutTask, 150 * 1000L);
        }
        // The room callback is installed before engine.loginRoom, so kick-off, remote-user and
        // frame events that arrive during login are already handled.
        setRoomCallback();
        // These calls replay the cached settings, so values set before the engine existed take
        // effect here.
        engine.enableExternalAudioInput(externalAudioInput);
        engine.enableMic(micEnabled);
        engine.enableSpeakerphone(speakerphoneEnabled);
        engine.setAudioModel(audioModel);
        engine.enableSoftwareAec(echoCancellationEnabled);
        engine.enableSoftwareNS(noiseSuppressionEnabled);
        applyVideoConfig(videoConfig);
        // The external audio format comes from the config stored by applyAudioConfig, so that
        // config has to be set before login to be used.
        if (externalAudioInput && audioConfig != null) {
            LVExternalAudioConfig audioConfig2 = new LVExternalAudioConfig();
            audioConfig2.setChannels(audioConfig.getInputChannels());
            audioConfig2.setSampleRate(audioConfig.getInputSampleRate());
            engine.setExternalAudioConfig(audioConfig2);
        }
        engine.loginRoom(roomId, userId, isHost, isAudioLive, (code, lmUsers) -> {
            // The timeout is cancelled before the isActive check, so a late result on a stopped
            // session still stops a false loginTimeout report.
            mainHandler.removeCallbacks(loginTimeoutTask);
            if (!isActive()) {
                return;
            }
            if (code != 0) {
                notifyStreamsUpdate(code, null);
                return;
            }
            notifyStreamsUpdate(StatusCodes.loginSuccess, toRtcStreams(lmUsers));
            // A viewer registers every other user with an empty second argument. A host registers
            // nobody here and picks up remote users later through onAddRemoter.
            if (!isHost) {
                for (LVUser user : lmUsers) {
                    if (!TextUtils.isEmpty(user.userId) && !user.userId.equalsIgnoreCase(userId)) {
                        addRemoteInfo(user.userId, "");
                    }
                }
            }
            //如果 isHost = true ,则代表为推流端。会先加回调，再推流
            engine.setPublishQualityMonitorCycle(1);
            engine.setPlayQualityMonitorCycle(1);
            if (isHost) {
                engine.startPublishing();
            }
            logTrace("login. end");
        });
    }

    /**
     * 设置房间回调
     */
    public final void setRoomCallback() {
        if (engine != null) {
            engine.setLiveRoomCallback(new LVRTCCallback() {
                @Override
                public void onKickOff(int reason, String streamId) {
                    if (!isActive()) {
                        return;
                    }
                    logTrace("onRoomDisconnect reason:" + reason + "  mRoomId:" + roomId);
                    // A kick-off is reported as a room disconnect only when its streamId equals
                    // the room id; kicks for other ids are only logged.
                    if (TextUtils.equals(streamId, roomId)) {
                        notifyRoomDisconnect(reason, roomId);
                    }
                }

                @Override
                public long onDrawFrame(ByteBuffer byteBuffer, int width, int height, int strideY, String streamId, String sideInfo) {
                    if (!isActive()) {
                        return 0;
                    }
                    if (byteBuffer == null || byteBuffer.capacity() <= 0) {
                        return 0;
                    }
                    // 没有订阅数据
                    if (!remoteInfos.containsKey(streamId)) {
                        logTrace("mRemoteViewEnabled no containsKey");
                        return 0;
                    }
                    StreamState remoteInfoData = remoteInfos.get(streamId);
                    if (remoteInfoData == null) {
                        logTrace("remoteInfoData is null");
                        return 0;
                    }
                    if ((remoteInfoData.getWidth() != width || remoteInfoData.getHeight() != height)) {
                        notifyVideoResolution(streamId, width, height);
                    }
                    // The first rendered frame of a stream always sends a resolution notice and
                    // then a first-frame notice, even when the size check above has already sent
                    // one.
                    if (!remoteInfoData.isRenderStarted()) {
                        notifyVideoResolution(streamId, width, height);
                        notifyFirstVideoFrame(streamId, width, height);
                        remoteInfoData.setRenderStarted(true);
                    }

                    // The buffer is rewound so that the frame wrapper and the callback read from
                    // position 0.
                    byteBuffer.rewind();
                    EncodedVideoFrame libFrame = new EncodedVideoFrame();
                    libFrame.setBuffer(byteBuffer);
                    libFrame.setWidth(width);
                    if (strideY != 0) {
                        libFrame.setStrideY(strideY);
                        // The chroma strides are half of the luma stride: strideY 640 gives 320
                        // for U and V. When strideY is 0, no strides are set at all.
                        libFrame.setStrideU((strideY) / 2);
                        libFrame.setStrideV((strideY) / 2);
                    }
                    libFrame.setHeight(height);
                    libFrame.setMirrored(false);
                    libFrame.setOrientation(180);
                    libFrame.setTimestamp(Frame.currentNanos());
                    libFrame.setRotation(remoteInfoData.getRotation());
                    libFrame.setUid(streamId);
                    libFrame.setFrameType(1);
                    // Only writable buffers are handed to rtcCallback. A local copy is taken because
                    // onEngineStop can null the field between the check and the call.
                    LiveStreamCallback callback = rtcCallback;
                    if (callback != null && !byteBuffer.isReadOnly()) {
                        callback.onVideoFrame(byteBuffer, width, height, Frame.currentNanos());
                    }
                    // Frames are forwarded only when the buffer is no larger than one I420 image.
                    // For example, 640x480 gives 640*480*3/2 = 460800 bytes, so a bigger capacity
                    // skips deliverRemoteFrame.
                    if (byteBuffer.capacity() <= (width * height * 3) / 2 || byteBuffer.capacity() <= (strideY * height * 3) / 2) {
                        // The second bound uses the stride instead of the width: strideY 704 at
                        // 480 rows allows up to 704*480*3/2 = 506880 bytes.
                        deliverRemoteFrame(libFrame);
                    }

                    // 返回发送端时间戳到当前的延迟，无法计算时为 0
                    long ntpDelay = 0;
                    if (!TextUtils.isEmpty(sideInfo)) {
                        try {
                            // Despite its name, this is the local NTP time when the frame is
                            // drawn, which is then compared with the sender's et value.
                            long sendTime = NtpTimeHelper.getNtpTime();
                            JSONObject obj = new JSONObject(sideInfo);
                            // A missing et gives 0, and malformed JSON is ignored, so the delay
                            // then stays 0.
                            long et = obj.optLong("et");
                            String mediaSideInfo = obj.optString("m");
                            if (!TextUtils.isEmpty(mediaSideInfo)) {
                                notifyMediaSideInfo(streamId, et, mediaSideInfo);
                            }
                            // For example, a current time of 1000500 and et 1000320 give a delay
                            // of 180. Negative results, for instance from clock skew, are clamped
                            // to 0.
                            ntpDelay = sendTime - et;
                            if(ntpDelay < 0)
                                ntpDelay = 0;
                        } catch (JSONException ignore) {
                        }
                    }

                    return ntpDelay;
                }

                @Override
                public void onPlayQualityUpdate(LVVideoStatistic statistic, String streamId) {
                    int videoLostPercent = statistic.videoLostPercent;
                    int audioLostPercent = statistic.audioLostPercent;
                    int videoRtt = statistic.videoRtt;
                    int audioRtt = statistic.audioRtt;
                    // Loss has weight 0.95 and RTT/300 has weight 0.05. For 10% loss and 60 RTT: 1
                    // - (0.1*0.95 + 0.2*0.05) = 0.895. A negative loss percent gives -1.
                    float videoLossQuality = videoLostPercent < 0 ? -1 : (1 - (videoLostPercent / 100f * 0.95f + videoRtt / 300f * 0.05f));
                    float audioLossLatencyQuality = audioLostPercent < 0 ? -1 : (1 - (audioLostPercent / 100f * 0.95f + audioRtt / 300f * 0.05f));
                    // Playback scores are reported under the remote streamId with false; the audio
                    // score goes with 0 and the video score with 1.
                    reportNetworkQuality(audioLossLatencyQuality, streamId, 0, false);
                    reportNetworkQuality(videoLossQuality, streamId, 1, false);
                    LMStreamQuality quality = new LMStreamQuality();
                    quality.audioBitrateKbps = statistic.audioBitratebps;
                    quality.videoBitrateKbps = statistic.videoBitratebps;
                    quality.videoWidth = statistic.frameWidth;
                    quality.videoHeight = statistic.frameHeight;
                    quality.audioLostPercent = statistic.audioLostPercent;
                    quality.videoLostPercent = statistic.videoLostPercent;
                    quality.videoFps = statistic.videoFps;
                    notifyRemoteQuality(streamId, quality);
                }

                @Override
                public void onPublishStateUpdate(int state) {
                    logTrace("onPublishStateUpdate  stateCode:" + state);
                    // Any non-zero publish state is reported as a room disconnect with the state
                    // as its reason. Only state 0 applies the mic flag again and forwards the
                    // state to onPublishState.
                    if (state != 0) {
                        notifyRoomDisconnect(state, roomId);
                    } else {
                        if (engine != null) {
                            engine.enableMic(micEnabled);
                        }
                        onPublishState(state);
                    }
                }

                @Override
                public void onPlayStateUpdate(int state, String uid) {
                    logTrace("onPlayStateUpdate  uid:" + uid + ", state: " + state);
                    notifyPlayStateUpdate(uid, state);
                }

                @Override
                public void onAddRemoter(LVUser liveUser) {
                    if (liveUser == null) {
                        return;
                    }
                    if (!isActive()) {
                        return;
                    }
                    String userId = liveUser.userId;
                    logTrace("onAddRemoter userId =" + userId);
                    if (!TextUtils.isEmpty(userId)) {
                        // startRemoteStream already ignores the local user's id, and the check
                        // below keeps the local user out of remoteInfos and stream-added notices.
                        startRemoteStream(liveUser);
                        if (userId.equals(SyroRoSession.this.userId)) {
                            return;
                        }
                        addRemoteInfo(userId, "");
                        notifyStreamAdded(new LMRtcStream().setUid(userId));
                    }
                }

                @Override
                public void onDeleteRemoter(String userId) {
                    logTrace("onDeleteRemoter userId :" + userId);
                    if (!isActive()) {
                        return;
                    }
                    if (!TextUtils.isEmpty(userId)) {
                        // Playback is stopped first, then the video end is sent, then the entry is
                        // removed from remoteInfos, so onDrawFrame drops any later frames for that
                        // user.
                        stopRemoteStream(userId);
                        sendRemoteVideoEnd(userId);
                        removeRemoteInfo(userId);
                        notifyStreamRemoved(new LMRtcStream().setUid(userId));
                    }
                }

                @Override
                public void onPublishQualityUpdate(LVVideoStatistic statistic) {
                    int videoRtt = statistic.videoRtt;
                    int audioRtt = statistic.audioRtt;
                    int videoLostPercent = statistic.videoLostPercent;
                    int audioLostPercent = statistic.audioLostPercent;
                    float videoLossQuality = videoLostPercent < 0 ? -1 : (1 - (videoLostPercent / 100f * 0.95f + videoRtt / 300f * 0.05f));
                    float audioLossLatencyQuality = audioLostPercent < 0 ? -1 : (1 - (audioLostPercent / 100f * 0.95f + audioRtt / 300f * 0.05f));

                    // Publish scores use this session's userId and true, and the same formula as
                    // the playback scores.
                    reportNetworkQuality(audioLossLatencyQuality, userId, 0, true);
                    reportNetworkQuality(videoLossQuality, userId, 1, true);
                    LMStreamQuality quality = new LMStreamQuality();
                    quality.audioBitrateKbps = statistic.audioBitratebps;
                    quality.videoBitrateKbps = statistic.videoBitratebps;
                    quality.videoWidth = statistic.frameWidth;
                    quality.videoHeight = statistic.frameHeight;
                    quality.audioLostPercent = statistic.audioLostPercent;
                    quality.videoLostPercent = statistic.videoLostPercent;
                    quality.videoFps = statistic.videoFps;
                    // A resolution change is reported only once a previous size is known. The
                    // first report after a stop or flush (size 0) only records the size, while
                    // 640x360 followed by 1280x720 fires notifyEncodeResolutionUpdate.
                    if (frameWidth != 0 && frameWidth != quality.videoWidth) {
                        notifyEncodeResolutionUpdate(statistic.frameWidth, statistic.frameHeight);
                    } else {
                        if (frameHeight != 0 && frameHeight != statistic.frameHeight) {
                            notifyEncodeResolutionUpdate(statistic.frameWidth, statistic.frameHeight);
                        }
                    }
                    // The size is saved after the comparison, so the next report is checked
                    // against this one.
                    frameWidth = statistic.frameWidth;
                    frameHeight = statistic.frameHeight;
                    notifyQuality(quality);
                }

                @Override
                public void onAudioVolumeUpdate(ArrayList<LVAudioVolume> volumes) {
                }

                @Override
                public void onAudioMixStream(byte[] audioBuffer, int bufferSize, int sampleRateInHz, int sampleBytes, int numberOfChannels, LVConstants.AudioRecordType type) {
                    // Mixed audio is passed on unchanged; when no callback is set, it is dropped.
                    LiveStreamCallback callback = rtcCallback;
                    if (callback != null) {
                        callback.onAudioMixStream(audioBuffer, bufferSize, sampleRateInHz, sampleBytes, numberOfChannels, type);
                    }
                }

                @Override
                public void onRoomReconnected() {
                    logTrace("onRoomReconnect ");
                }

                @Override
                public void onMixComplete(boolean success) {
                }

                @Override
                public void onExitRoomComplete() {

                }

                @Override
                public void onRoomDisconnected(int reason) {
                    if (!isActive()) {
                        return;
                    }
                    logTrace("onRoomDisconnect errorCode:" + reason + "  mRoomId:" + roomId);
                    notifyRoomDisconnect(reason, roomId);
                }

                @Override
                public void onError(int errorCode) {
                }

                @Override
                public String onMediaSideInfoInPublishVideoFrame() {
                    return null;
                }
            });
        }
    }


    @Override
    public void enableEchoCancellation(boolean enabled) {
        echoCancellationEnabled = enabled;
        logTrace("enableSoftwareAec mSoftwareAecEnable: " + echoCancellationEnabled);
        if (engine != null) {
            engine.enableSoftwareAec(echoCancellationEnabled);
        }
    }

    @Override
    public void setAudioModel(int mode) {
        audioModel = mode;
        logTrace("mAudioModel: " + audioModel);
        if (engine != null) {
            engine.setAudioModel(audioModel);
        }
    }


    public final void startRemoteStream(LVUser lvUser) {
        final String uid = lvUser.userId;
        logTrace("startRemoteStream uid: " + uid + ", mUid: " + userId);
        // The local user is matched without regard to case, and this only starts playback; it does
        // not register the stream in remoteInfos.
        if (engine == null || TextUtils.isEmpty(uid) || uid.equalsIgnoreCase(userId)) {
            return;
        }
        engine.startPlayingStream(uid);
    }


    @Override
    public void enableAutoVideoResolution(boolean isAutoResolution) {
        autoVideoResolution = isAutoResolution;
        logTrace("enableAutoVideoResolution  enable: " + autoVideoResolution);
        if (engine != null && videoConfig != null) {
            // Rebuilds the whole config from the stored videoConfig, because only the degradation
            // preference changes. Nothing is sent until a video config exists; applyVideoConfig
            // uses the flag later.
            LVAVConfig config = new LVAVConfig()
                    .setVideoEncodeWidth(videoConfig.getVideoEncodeWidth()) // 视频编码宽
                    .setVideoEncodeHeight(videoConfig.getVideoEncodeHeight())  // 视频编码高
                    .setVideoCaptureWidth(videoConfig.getCaptureDataWidth()) // 视频采集宽
                    .setVideoCaptureHeight(videoConfig.getCaptureDataHeight()) // 视频采集高
                    .setVideoTargetBitrate(videoConfig.getVideoBitrate() * 1000) // 视频编码目标码率，单位bps
                    .setVideoMinBitrate(videoConfig.getMinVideoBitrate() * 1000)  // 视频编码最小码率，单位bps
                    .setVideoFrameRate(videoConfig.getVideoFps())
                    .setVideoDegradationPreference(autoVideoResolution ? 1 : 0);
            engine.setAVConfig(config);
        }
    }

    @Override
    public void applyAudioConfig(LMEngineAudioConfig audioConfig) {
        // Only stored; loginRoom reads it when external audio input is enabled.
        this.audioConfig = audioConfig;
    }

    @Override
    public void applyVideoConfig(LMEngineVideoConfig config) {
        // The config is kept even without an engine, so the loginRoom call that passes videoConfig
        // back in applies it.
        videoConfig = config;
        if (engine != null && config != null) {
            LVAVConfig avConfig = new LVAVConfig()
                    .setVideoEncodeWidth(config.getVideoEncodeWidth()) // 视频编码宽
                    .setVideoEncodeHeight(config.getVideoEncodeHeight())  // 视频编码高
                    .setVideoCaptureWidth(config.getCaptureDataWidth()) // 视频采集宽
                    .setVideoCaptureHeight(config.getCaptureDataHeight()) // 视频采集高
                    .setVideoTargetBitrate(config.getVideoBitrate() * 1000) // 视频编码目标码率，单位bps
                    .setVideoMinBitrate(config.getMinVideoBitrate() * 1000)  // 视频编码最小码率，单位bps
                    .setVideoFrameRate(config.getVideoFps())
                    .setVideoDegradationPreference(autoVideoResolution ? 1 : 0);
            engine.setAVConfig(avConfig);
        }
    }

    @Override
    public void pushVideoFrame(byte[] buffer, int length, int stride,int width, int height, int rotation, int bufferType, long timeStamp) {
        if (engine == null || !isActive() || !videoEnabled) {
            return;
        }
        int type;
        // Only bufferType 1 and 3 are sent, mapped to engine types 0 and 1. Every other value
        // returns without sending or calling onLocalVideoFrame.
        if (bufferType == 1) {
            type = 0;
        } else if (bufferType == 3) {
            type = 1;
        } else {
            return;
        }

        // byte[] -> ByteBuffer
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(buffer.length);
        byteBuffer.put(buffer);
        byteBuffer.rewind();

        long sendTime = NtpTimeHelper.getNtpTime();
        String json = null;
        if (rtcCallback != null) {
            json = rtcCallback.getMediaSideInfo(sendTime);
        }
        String mediaSideInfo;
        if (TextUtils.isEmpty(json)) {
            // This format must match what onDrawFrame parses. The json text is inserted unquoted,
            // so getMediaSideInfo must return a valid JSON value.
            mediaSideInfo = "{\"et\":" + sendTime + "}";
        } else {
            // If getMediaSideInfo returns {"k":1} at time 123456, this gives
            // {"et":123456,"m":{"k":1}}.
            mediaSideInfo = "{\"et\":" + sendTime + ",\"m\":" + json + "}";
        }
        engine.sendVideoFrame(byteBuffer, width, height, rotation, type, timeStamp, mediaSideInfo);
        if (rtcCallback != null) {
            // The local callback gets the original array and the raw bufferType after the frame
            // has been handed to the engine.
            rtcCallback.onLocalVideoFrame(buffer, length, stride, width,height, rotation, bufferType, timeStamp);
        }
    }

    @Override
    public boolean onVideoProcessed(int width, int height, int textureId, float[] mtx, long timestamp) {
        // Returns true even when the frame is skipped. This texture path sends no
        // onLocalVideoFrame notice.
        if (!isActive() || !videoEnabled || engine == null) {
            return true;
        }
        long sendTime = NtpTimeHelper.getNtpTime();
        String json = null;
        if (rtcCallback != null) {
            json = rtcCallback.getMediaSideInfo(sendTime);
        }
        String mediaSideInfo;
        if (TextUtils.isEmpty(json)) {
            // Builds the same side-info format as pushVideoFrame, so onDrawFrame on the receiving
            // side can parse et and m.
            mediaSideInfo = "{\"et\":" + sendTime + "}";
        } else {
            mediaSideInfo = "{\"et\":" + sendTime + ",\"m\":" + json + "}";
        }
        engine.sendVideoFrame(width, height, textureId, mtx, timestamp, mediaSideInfo);
        return true;
    }

    @Override
    public String getLogTag() {
        // A fixed tag, the same for every session.
        return "OctopusLive";
    }
}

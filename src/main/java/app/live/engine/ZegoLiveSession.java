/*
 * Ties a BaseLiveEngine session to the Zego LiveRoom engine. onEngineStart applies the static test
 * and user settings, creates the engine and initializes it. A zero result leads to loginRoom,
 * which arms a login timeout, installs the room, publisher, player and render callbacks, pushes
 * the stored settings and joins the room. After that the room callback plays or stops remote
 * streams, and onRemoteFrame passes their frames on. onEngineStop detaches every callback before
 * logging out.
 */
package app.live.engine;

import android.content.Context;
import android.text.TextUtils;

import com.cm.cmlivesdk.base.Frame;
import com.cm.cmlivesdk.entity.LMEngineAudioConfig;
import com.cm.cmlivesdk.entity.LMEngineVideoConfig;
import com.cm.cmlivesdk.entity.LMRtcStream;
import com.zego.zegoavkit2.audiodevice.ZegoExternalAudioDevice;
import com.zego.zegoliveroom.ZegoLiveRoom;
import com.zego.zegoliveroom.constants.ZegoAvConfig;
import com.zego.zegoliveroom.entity.ZegoStreamInfo;

import app.config2.AppInfo;
import app.config2.StatusCodes;
import camera.reader.EncodedVideoFrame;
import live.callback.LiveStreamCallback;
import live.callback.StreamListCallback;
import rtc.audioplayer.ExternalAudioPlayer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An RTC session over the Zego LiveRoom engine, doing for it what SyroRoSession does for LinkV.
 * Local frames go to the engine through ExternalVideoCapture's client; remote audio is pulled from
 * the external audio device by ExternalAudioPlayer; remote frames come from the external render
 * callback. Each stream is published under its user's id.
 */
public class ZegoLiveSession extends BaseLiveEngine {

    /**
     * Static and read only by onEngineStart, so a change affects sessions started afterwards.
     */
    public static boolean useTestEnv;

    public ZegoLiveRoom engine;
    public ExternalVideoCapture capture = new ExternalVideoCapture(false);
    public ExternalAudioPlayer audioPlayer;

    public ZegoLiveSession(Context context, String roomId, String userId, boolean isHost, boolean isAudioLive, StreamListCallback streamListCallback) {
        super(5, context, roomId, userId, isHost, isAudioLive, streamListCallback);
    }

    /**
     * Armed by loginRoom for 150 s. The login callback or onEngineStop removes it, so it fires
     * only for a login that never answered while the session stayed active.
     */
    public Runnable loginTimeoutTask = () -> {
        if (!isActive()) {
            return;
        }
        logTrace("loginRoom timed out");
        notifyStreamsUpdate(StatusCodes.loginTimeout, null);
    };

    @Override
    public void onEngineStart() {
        ZegoLiveRoom.setTestEnv(useTestEnv);
        // The user id is passed as both the user id and the user name.
        ZegoLiveRoom.setUser(userId, userId);
        ZegoExternalAudioDevice.enableExternalAudioDevice(true);
        engine = new ZegoLiveRoom();
        engine.setVideoCaptureDevice(capture);
        // A result of 0 continues to loginRoom. Any other code ends the start as a stream update
        // carrying that code and no list.
        engine.initSDK(AppInfo.getAppId(), AppInfo.getAppKey(), (result) -> {
            logTrace("onInitSDK result = " + result);
            if (result == 0) {
                loginRoom();
            } else {
                notifyStreamsUpdate(result, null);
            }
        });
    }

    @Override
    public void onEngineStop() {
        // The audio player stops first, and the engine's callbacks are detached before logoutRoom
        // and unInitSDK. The timeout, listeners and frame size are reset only when an engine
        // existed.
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer = null;
        }
        if (engine != null) {
            clearRemoteInfos();
            engine.setZegoRoomCallback(null);
            engine.setZegoLivePublisherCallback(null);
            engine.setZegoLivePlayerCallback(null);
            engine.setZegoVideoRenderCallback(null);
            engine.logoutRoom();
            engine.unInitSDK();
            engine = null;
            mainHandler.removeCallbacks(loginTimeoutTask);
            streamListener = null;
            rtcCallback = null;
            frameWidth = frameHeight = 0;
        }
    }

    public final void loginRoom() {
        // Removing before posting keeps a single pending timeout if loginRoom runs again; 150 *
        // 1000L is 150000 ms.
        mainHandler.removeCallbacks(loginTimeoutTask);
        mainHandler.postDelayed(loginTimeoutTask, 150 * 1000L);
        setRoomCallbacks();
        // Settings made before the engine existed take effect here.
        engine.enableMic(micEnabled);
        engine.setBuiltInSpeakerOn(speakerphoneEnabled);
        engine.setAudioDeviceMode(audioModel);
        engine.enableAEC(echoCancellationEnabled);
        engine.enableNoiseSuppress(noiseSuppressionEnabled);
        engine.enableTrafficControl(autoVideoResolution);
        applyVideoConfig(videoConfig);
        engine.loginRoom(roomId, (code, streams) -> {
            // Cancelled before the active check, so neither a late answer nor a stopped session
            // leaves it pending.
            mainHandler.removeCallbacks(loginTimeoutTask);
            if (!isActive()) {
                return;
            }
            if (code != 0) {
                notifyStreamsUpdate(code, null);
                return;
            }
            List<LMRtcStream> streamList = new ArrayList<>();
            for (ZegoStreamInfo stream : streams) {
                streamList.add(new LMRtcStream().setUid(stream.userID).setStreamId(stream.streamID));
            }
            // An empty room is reported with a null list rather than an empty one.
            notifyStreamsUpdate(StatusCodes.loginSuccess, streamList.isEmpty() ? null : streamList);
            // The audio player starts only after a successful login. Streams already in the room
            // then go through onStreamAdded, the same path as streams added later.
            audioPlayer = new ExternalAudioPlayer(48000, 0, 2, 0);
            audioPlayer.start();
            for (ZegoStreamInfo stream : streams) {
                onStreamAdded(stream);
            }
            // isHost = true: this client is the host and publishes.
            if (isHost) {
                // The host publishes with its own user id as the stream id.
                engine.startPublishing(userId);
            }
        });
    }

    public final void setRoomCallbacks() {
        // Only added and deleted events are handled. Other types, and any event once the session
        // is no longer active, are ignored.
        engine.setZegoRoomCallback((type, streams, room) -> {
            if (!isActive()) {
                return;
            }
            for (ZegoStreamInfo stream : streams) {
                if (type == ZegoLiveRoom.STREAM_ADDED) {
                    onStreamAdded(stream);
                } else if (type == ZegoLiveRoom.STREAM_DELETED) {
                    onStreamDeleted(stream);
                }
            }
        });
        engine.setZegoLivePublisherCallback((state, streamId) -> {
            logTrace("onPublishStateUpdate  stateCode:" + state);
            // A non-zero publish state is reported as a room disconnect. On success micEnabled is
            // applied again, with a null check because the engine may already be gone.
            if (state != 0) {
                notifyRoomDisconnect(state, roomId);
            } else {
                if (engine != null) {
                    engine.enableMic(micEnabled);
                }
                onPublishState(state);
            }
        });
        engine.setZegoLivePlayerCallback((state, streamId) -> {
            logTrace("onPlayStateUpdate  streamId:" + streamId + ", state: " + state);
            notifyPlayStateUpdate(streamId, state);
        });
        engine.setZegoVideoRenderCallback(this::onRemoteFrame);
    }

    public final void onStreamAdded(ZegoStreamInfo stream) {
        // Skips streams with no user id and the session's own stream, so the session never plays
        // itself.
        if (TextUtils.isEmpty(stream.userID) || stream.userID.equals(userId)) {
            return;
        }
        logTrace("onStreamAdded userId =" + stream.userID);
        addRemoteInfo(stream.streamID, "");
        engine.startPlayingStream(stream.streamID);
        notifyStreamAdded(new LMRtcStream().setUid(stream.userID).setStreamId(stream.streamID));
    }

    public final void onStreamDeleted(ZegoStreamInfo stream) {
        logTrace("onStreamDeleted userId :" + stream.userID);
        // Unlike onStreamAdded, deletion has no user check: every deleted stream is stopped and
        // its remote state removed.
        engine.stopPlayingStream(stream.streamID);
        sendRemoteVideoEnd(stream.streamID);
        removeRemoteInfo(stream.streamID);
        notifyStreamRemoved(new LMRtcStream().setUid(stream.userID).setStreamId(stream.streamID));
    }

    /** A played stream's I420 frame: reported once per size and handed to the renderers. */
    public final void onRemoteFrame(ByteBuffer data, int length, String streamId, int width, int height, int[] strides) {
        // Frames for streams that onStreamAdded did not register are dropped.
        StreamState remoteInfo = remoteInfos.get(streamId);
        if (!isActive() || length <= 0 || remoteInfo == null) {
            return;
        }
        // A resolution event is raised whenever the frame size differs from the width and height
        // held in the stream's StreamState.
        if (remoteInfo.getWidth() != width || remoteInfo.getHeight() != height) {
            notifyVideoResolution(streamId, width, height);
        }
        if (!remoteInfo.isRenderStarted()) {
            notifyFirstVideoFrame(streamId, width, height);
            remoteInfo.setRenderStarted(true);
        }
        // Rewinding sets the position to 0, so the callback and the renderers read the frame from
        // its start.
        data.rewind();
        EncodedVideoFrame frame = new EncodedVideoFrame();
        frame.setBuffer(data);
        frame.setWidth(width);
        frame.setHeight(height);
        // strides holds the Y, U and V row strides in that order, so it needs at least three
        // entries.
        frame.setStrideY(strides[0]);
        frame.setStrideU(strides[1]);
        frame.setStrideV(strides[2]);
        frame.setMirrored(false);
        frame.setOrientation(180);
        frame.setTimestamp(Frame.currentNanos());
        frame.setRotation(remoteInfo.getRotation());
        frame.setUserId(streamId);
        frame.setFrameType(1);
        // Read once into a local, so onEngineStop nulling the field between the check and the call
        // cannot cause a null dereference.
        LiveStreamCallback callback = rtcCallback;
        if (callback != null) {
            callback.onVideoFrame(data, width, height, Frame.currentNanos());
        }
        // The raw buffer goes to rtcCallback first, then the wrapped frame goes to the renderers.
        deliverRemoteFrame(frame);
    }

    @Override
    public void startPublishing() {
        if (engine != null) {
            engine.startPublishing(userId);
        }
    }

    @Override
    public void stopPublishing() {
        if (engine != null) {
            engine.stopPublishing();
            // The frame size is cleared as in onEngineStop, but the engine stays alive.
            frameWidth = frameHeight = 0;
        }
    }

    @Override
    public String getSdkVersion() {
        // "0" stands for the version while no engine exists.
        return engine == null ? "0" : ZegoLiveRoom.version();
    }

    @Override
    public void enableMic(boolean enabled) {
        // The stored value is applied again by loginRoom and after each successful publish.
        micEnabled = enabled;
        if (engine != null) {
            engine.enableMic(enabled);
        }
    }

    @Override
    public void setPlayVolume(int volume) {
        // Unlike the other setters, the volume is not stored, so a call made before the engine
        // exists is not applied by loginRoom.
        logTrace("setPlayVolume  volume: " + volume);
        if (engine != null) {
            engine.setPlayVolume(volume);
        }
    }

    @Override
    public void enableNoiseSuppression(boolean enabled) {
        noiseSuppressionEnabled = enabled;
        if (engine != null) {
            engine.enableNoiseSuppress(enabled);
        }
    }

    @Override
    public void enableSpeakerphone(boolean enabled) {
        speakerphoneEnabled = enabled;
        if (engine != null) {
            engine.setBuiltInSpeakerOn(enabled);
        }
    }

    @Override
    public void enableVideo(boolean enabled) {
        // While false, local frames are not sent.
        videoEnabled = enabled;
    }

    @Override
    public void enableEchoCancellation(boolean enabled) {
        echoCancellationEnabled = enabled;
        if (engine != null) {
            engine.enableAEC(enabled);
        }
    }

    @Override
    public void setAudioModel(int mode) {
        audioModel = mode;
        if (engine != null) {
            engine.setAudioDeviceMode(mode);
        }
    }

    @Override
    public void enableAutoVideoResolution(boolean enabled) {
        autoVideoResolution = enabled;
        if (engine != null) {
            engine.enableTrafficControl(enabled);
        }
    }

    @Override
    public void applyAudioConfig(LMEngineAudioConfig config) {
        // Only stored; nothing here passes it to the engine.
        this.audioConfig = config;
    }

    @Override
    public void applyVideoConfig(LMEngineVideoConfig config) {
        // Stored even without an engine so that loginRoom can apply it. A null config is stored
        // but never applied. The bitrate is multiplied by 1000, so 800 becomes 800000.
        videoConfig = config;
        if (engine != null && config != null) {
            ZegoAvConfig avConfig = new ZegoAvConfig();
            avConfig.setVideoEncodeResolution(config.getVideoEncodeWidth(), config.getVideoEncodeHeight());
            avConfig.setVideoCaptureResolution(config.getCaptureDataWidth(), config.getCaptureDataHeight());
            avConfig.setVideoBitrate(config.getVideoBitrate() * 1000);
            avConfig.setVideoFPS(config.getVideoFps());
            engine.setAVConfig(avConfig);
        }
    }

    @Override
    public void pushVideoFrame(byte[] data, int length, int rowLength, int width, int height, int rotation, int format, long timestamp) {
        // Frames are dropped before the engine exists, once the session is no longer active, or
        // while video is disabled.
        if (engine == null || !isActive() || !videoEnabled) {
            return;
        }
        capture.deliverByteBuffer(data, length, rowLength, width, height, rotation, format, timestamp);
    }

    @Override
    public boolean onVideoProcessed(int width, int height, int textureId, float[] mtx, long timestamp) {
        // Returns true whether or not the texture was delivered.
        if (engine != null && isActive() && videoEnabled) {
            capture.deliverTexture(textureId, width, height, timestamp);
        }
        return true;
    }

    @Override
    public String getLogTag() {
        return "ZegoLive";
    }
}

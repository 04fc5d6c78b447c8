// Stand-in for the Zego LiveRoom SDK's engine (com.zego.zegoliveroom, not served). No network and no
// codec: it answers as the engine does for a client alone in a room. Every call succeeds; results
// come on the main thread. The peer setting is liblinkv's: the room holds a stream for each user id
// that the system property "linkv.peers", or else the environment variable LINKV_PEERS, names (comma
// separated, read at each login; none by default), under the same id. While this client is in the
// room, the capture device is allocated, and each I420 frame it hands to the device's Client is
// rendered back as a frame of every peer stream that it plays. The peer-video setting is liblinkv's
// too ("linkv.peerVideo", or else LINKV_PEER_VIDEO: WIDTHxHEIGHT:PATH, a raw I420 file, read at each
// login): when given, a played peer stream renders that file's frames at 15 fps instead, and is
// deleted when the file ends.
package com.zego.zegoliveroom;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zego.zegoavkit2.ZegoVideoCaptureDevice;
import com.zego.zegoliveroom.callback.IZegoInitSDKCompletionCallback;
import com.zego.zegoliveroom.callback.IZegoLivePlayerCallback;
import com.zego.zegoliveroom.callback.IZegoLivePublisherCallback;
import com.zego.zegoliveroom.callback.IZegoLoginCompletionCallback;
import com.zego.zegoliveroom.callback.IZegoRoomCallback;
import com.zego.zegoliveroom.callback.IZegoVideoRenderCallback;
import com.zego.zegoliveroom.constants.ZegoAvConfig;
import com.zego.zegoliveroom.entity.ZegoStreamInfo;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZegoLiveRoom {
    public static final int STREAM_ADDED = 2001;
    public static final int STREAM_DELETED = 2002;
    /** play state: the stream is not in the room */
    public static final int STREAM_NOT_FOUND = 1;

    public static boolean testEnv;
    static String userID;
    /** the engine that works with the external devices: the last one initialised */
    static volatile ZegoLiveRoom current;

    final Handler main = new Handler(Looper.getMainLooper());
    String roomID;
    List<ZegoStreamInfo> roomStreams = new ArrayList<>();
    final Set<String> playing = ConcurrentHashMap.newKeySet();
    /** the peer-video setting at login, null when not given */
    String peerVideo;
    /** the thread that renders each stream's peer video */
    final Map<String, Thread> senders = new ConcurrentHashMap<>();
    ZegoVideoCaptureDevice captureDevice;
    boolean captureAllocated;
    IZegoRoomCallback roomCallback;
    IZegoLivePublisherCallback publisherCallback;
    IZegoLivePlayerCallback playerCallback;
    volatile IZegoVideoRenderCallback renderCallback;

    public boolean micEnabled = true;
    public boolean speakerOn = true;
    public int playVolume = 100;
    public boolean aec;
    public boolean noiseSuppress;
    public int audioDeviceMode;
    public boolean trafficControl;
    public ZegoAvConfig avConfig;
    public int flipMode;

    final ZegoVideoCaptureDevice.Client client = new ZegoVideoCaptureDevice.Client() {
        @Override
        public void setFlipMode(int mode) {
            flipMode = mode;
        }

        @Override
        public void destroy() {
            captureAllocated = false;
        }

        @Override
        public void onByteBufferFrameCaptured(byte[] data, int len, ZegoVideoCaptureDevice.VideoCaptureFormat format, long timestamp, int timestampScale) {
            IZegoVideoRenderCallback render = renderCallback;
            if (render == null || format.pixel_format != 1 || peerVideo != null) {
                return;
            }
            for (String streamID : playing) {
                ByteBuffer frame = ByteBuffer.allocateDirect(len);
                frame.put(data, 0, len).rewind();
                render.onVideoRenderCallback(frame, len, streamID, format.width, format.height, format.strides.clone());
            }
        }

        @Override
        public void onTextureCaptured(int textureId, int width, int height, long timestamp) {
            // Taken for publishing; a texture has no bytes here to render back.
        }
    };

    public static void setTestEnv(boolean enable) {
        testEnv = enable;
    }

    public static void setUser(String userID, String userName) {
        ZegoLiveRoom.userID = userID;
    }

    public static String version() {
        return "zego-stand-in-1.0";
    }

    /** True while an initialised engine is in a room. */
    public static boolean isInRoom() {
        ZegoLiveRoom engine = current;
        return engine != null && engine.roomID != null;
    }

    public boolean initSDK(String appID, String appSign, IZegoInitSDKCompletionCallback callback) {
        current = this;
        main.post(() -> callback.onInitSDK(0));
        return true;
    }

    public boolean unInitSDK() {
        logoutRoom();
        if (current == this) {
            current = null;
        }
        return true;
    }

    /** The device is allocated while this client is in a room. */
    public void setVideoCaptureDevice(ZegoVideoCaptureDevice device) {
        captureDevice = device;
    }

    public void setZegoRoomCallback(IZegoRoomCallback callback) {
        roomCallback = callback;
    }

    public void setZegoLivePublisherCallback(IZegoLivePublisherCallback callback) {
        publisherCallback = callback;
    }

    public void setZegoLivePlayerCallback(IZegoLivePlayerCallback callback) {
        playerCallback = callback;
    }

    public void setZegoVideoRenderCallback(IZegoVideoRenderCallback callback) {
        renderCallback = callback;
    }

    public boolean loginRoom(String roomID, IZegoLoginCompletionCallback callback) {
        this.roomID = roomID;
        roomStreams = readPeers();
        peerVideo = System.getProperty("linkv.peerVideo", System.getenv("LINKV_PEER_VIDEO"));
        ZegoStreamInfo[] streams = roomStreams.toArray(new ZegoStreamInfo[0]);
        if (captureDevice != null && !captureAllocated) {
            captureAllocated = true;
            captureDevice.allocateAndStart(client);
        }
        main.post(() -> callback.onLoginCompletion(0, streams));
        return true;
    }

    public boolean logoutRoom() {
        if (captureAllocated) {
            captureDevice.stopAndDeAllocate();
            captureAllocated = false;
        }
        playing.clear();
        senders.clear();
        roomStreams = new ArrayList<>();
        roomID = null;
        return true;
    }

    public boolean startPublishing(String streamID) {
        if (roomID == null) {
            return false;
        }
        main.post(() -> {
            if (publisherCallback != null) {
                publisherCallback.onPublishStateUpdate(0, streamID);
            }
        });
        return true;
    }

    public boolean stopPublishing() {
        return true;
    }

    public boolean startPlayingStream(String streamID) {
        boolean found = false;
        for (ZegoStreamInfo stream : roomStreams) {
            if (stream.streamID.equals(streamID)) {
                found = true;
                playing.add(streamID);
                if (peerVideo != null) {
                    sendPeerVideo(stream, peerVideo);
                }
            }
        }
        int state = found ? 0 : STREAM_NOT_FOUND;
        main.post(() -> {
            if (playerCallback != null) {
                playerCallback.onPlayStateUpdate(state, streamID);
            }
        });
        return true;
    }

    public boolean stopPlayingStream(String streamID) {
        playing.remove(streamID);
        senders.remove(streamID);
        return true;
    }

    public void enableMic(boolean enable) {
        micEnabled = enable;
    }

    public void setBuiltInSpeakerOn(boolean on) {
        speakerOn = on;
    }

    public void setPlayVolume(int volume) {
        playVolume = volume;
    }

    public void enableAEC(boolean enable) {
        aec = enable;
    }

    public void enableNoiseSuppress(boolean enable) {
        noiseSuppress = enable;
    }

    public void setAudioDeviceMode(int mode) {
        audioDeviceMode = mode;
    }

    public void enableTrafficControl(boolean enable) {
        trafficControl = enable;
    }

    public void setAVConfig(ZegoAvConfig config) {
        avConfig = config;
    }

    /**
     * Renders the file's frames as the stream's frames, one a frame period after the one before it,
     * until the stream is no longer played; at the end the peer leaves.
     */
    void sendPeerVideo(ZegoStreamInfo stream, String setting) {
        Matcher format = Pattern.compile("(\\d+)x(\\d+):(.+)").matcher(setting);
        if (!format.matches()) {
            return;
        }
        int width = Integer.parseInt(format.group(1));
        int height = Integer.parseInt(format.group(2));
        Thread sender = new Thread(() -> {
            byte[] frame = new byte[width * height * 3 / 2];
            try (DataInputStream in = new DataInputStream(new FileInputStream(format.group(3)))) {
                while (true) {
                    in.readFully(frame);
                    Thread.sleep(1000 / 15);
                    IZegoVideoRenderCallback render = renderCallback;
                    if (senders.get(stream.streamID) != Thread.currentThread()) {
                        return;
                    }
                    if (render != null) {
                        ByteBuffer data = ByteBuffer.allocateDirect(frame.length);
                        data.put(frame).rewind();
                        render.onVideoRenderCallback(data, frame.length, stream.streamID, width, height,
                                new int[]{width, width / 2, width / 2});
                    }
                }
            } catch (EOFException end) {
                Thread self = Thread.currentThread();
                main.post(() -> {
                    if (senders.remove(stream.streamID, self)) {
                        playing.remove(stream.streamID);
                        roomStreams.remove(stream);
                        if (roomCallback != null) {
                            roomCallback.onStreamUpdated(STREAM_DELETED, new ZegoStreamInfo[]{stream}, roomID);
                        }
                    }
                });
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }, "peer-video-" + stream.streamID);
        senders.put(stream.streamID, sender);
        sender.start();
    }

    static List<ZegoStreamInfo> readPeers() {
        List<ZegoStreamInfo> streams = new ArrayList<>();
        String peers = System.getProperty("linkv.peers", System.getenv("LINKV_PEERS"));
        for (String peer : TextUtils.isEmpty(peers) ? new String[0] : peers.split(",")) {
            peer = peer.trim();
            if (!peer.isEmpty() && !peer.equals(userID)) {
                ZegoStreamInfo stream = new ZegoStreamInfo();
                stream.userID = stream.streamID = peer;
                streams.add(stream);
            }
        }
        return streams;
    }
}

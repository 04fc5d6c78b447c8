/*
 * Runs the RTC engine in-process from a fresh singleton per test: setUp sets the peer list
 * property, clears g_instance and builds the engine on the test application. The events list
 * records every callback as a string, and frames keeps the pixel bytes delivered to onDrawFrame,
 * so assertions read both. await spins the main looper until a condition holds. The tests cover a
 * frame sent after login returning as peer1's frame, scaling to the encode size, calls refused
 * before auth, and release of display frames with and without a bridge.
 */
package com.lanvitor.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.lanvitor.rtc.callback.LVRTCCallback;
import com.lanvitor.rtc.entity.LVAVConfig;
import com.lanvitor.rtc.entity.LVAudioVolume;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;
import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;
import com.lanvitor.rtc.internal.src.JavaI420Buffer;
import com.lanvitor.rtc.internal.src.VideoFrame;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * LVRTCEngine over LVJNIBridge and the liblinkv stand-in, driven in the order
 * SyroRoSession drives it. The stand-in's peer setting puts "peer1" in the room.
 */
@RunWith(RobolectricTestRunner.class)
public class LVRTCEngineTest {
    private final List<String> events = new ArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();
    private LVRTCEngine engine;

    @Before
    public void setUp() {
        // Cleared again in tearDown so the peer list does not leak into other tests.
        System.setProperty("linkv.peers", "peer1,me");
        // Without the reset, getInstance would return an engine built for an earlier test.
        LVRTCEngine.g_instance = null;
        LVRTCEngine.setUseTestEnv(false);
        engine = LVRTCEngine.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        System.clearProperty("linkv.peers");
    }

    /**
     * Up to 200 rounds of idling plus a 10 ms sleep, about 2 seconds; a failure prints the events
     * seen so far.
     */
    private void await(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(events.toString(), condition.getAsBoolean());
    }

    /** auth, then loginRoom as SyroRoSession.initEngine and loginRoom do it. */
    private void authAndLogin(int encodeWidth, int encodeHeight) {
        engine.setISOCountryCode("CN");
        engine.auth("appId", "appKey", "me", result -> events.add("auth " + result));
        // Auth must finish with result 0 before the room callback and audio settings are applied.
        await(() -> events.contains("auth 0"));
        engine.setLiveRoomCallback(new Callback());
        engine.enableExternalAudioInput(false);
        engine.enableMic(true);
        engine.enableSpeakerphone(true);
        engine.setAudioModel(-1);
        engine.enableSoftwareAec(true);
        engine.enableSoftwareNS(true);
        engine.setAVConfig(new LVAVConfig().setVideoEncodeWidth(encodeWidth).setVideoEncodeHeight(encodeHeight));
        // The login callback sets both quality monitor cycles to 1 and starts publishing, so
        // publish events follow login.
        engine.loginRoom("room1", "me", true, false, (code, users) -> {
            events.add("login " + code + " " + users.size() + " " + users.get(0).userId);
            engine.setPublishQualityMonitorCycle(1);
            engine.setPlayQualityMonitorCycle(1);
            engine.startPublishing();
        });
        // "play 0 peer1" appears only after onAddRemoter has started playing peer1's stream.
        await(() -> events.contains("play 0 peer1") && events.contains("publish 0"));
    }

    private static ByteBuffer i420(int width, int height) {
        // Size is width*height*3/2, e.g. 64x36 gives 2304 luma bytes plus 1152 chroma bytes, 3456
        // in all.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 3 / 2);
        for (int i = 0; i < buffer.capacity(); i++) {
            // The luma bytes form a ramp i % width along each row and the chroma bytes hold 128 +
            // i % 7; absolute puts leave the position at 0.
            buffer.put(i, (byte) (i < width * height ? i % width : 128 + i % 7));
        }
        return buffer;
    }

    @Test
    public void roomPathReachesTheCallbacksAndPeerFrames() {
        authAndLogin(64, 36);
        assertTrue(events.contains("login 0 1 peer1"));

        ByteBuffer sent = i420(64, 36);
        // The frame comes back through onDrawFrame as peer1's, at 64x36 with stride 64 and the
        // side info unchanged.
        engine.sendVideoFrame(sent, 64, 36, 0, LVConstants.VideoFrameType.VF_I420, 5L, "{\"et\":1}");
        assertEquals("frame peer1 64x36 stride 64 {\"et\":1}", events.get(events.size() - 1));
        byte[] expected = new byte[sent.capacity()];
        // Rewinding starts the read at 0, whatever position the send left behind.
        sent.rewind();
        sent.get(expected);
        assertArrayEquals(expected, frames.get(0));

        engine.stopPublishing();
        engine.stopPlayingStream("peer1");
        // With publishing and playing stopped, this frame must not reach onDrawFrame, so frames
        // stays at one.
        engine.sendVideoFrame(i420(64, 36), 64, 36, 0, LVConstants.VideoFrameType.VF_I420, 6L, "{}");
        assertEquals(1, frames.size());

        List<Integer> logout = new ArrayList<>();
        engine.logoutRoom(logout::add);
        // The logout callback fires twice, and both results must be 0.
        await(() -> logout.size() == 2);
        assertEquals(List.of(0, 0), logout);
    }

    @Test
    public void framesAreScaledToTheEncodeSizeBeforeSending() {
        authAndLogin(32, 18);
        // A 64x36 frame sent with a 32x18 encode size arrives as 32x18, 32*18*3/2 = 864 bytes.
        engine.sendVideoFrame(i420(64, 36), 64, 36, 0, LVConstants.VideoFrameType.VF_I420, 5L, "{}");
        assertEquals("frame peer1 32x18 stride 32 {}", events.get(events.size() - 1));
        byte[] frame = frames.get(0);
        assertEquals(32 * 18 * 3 / 2, frame.length);
        engine.logoutRoom(null);
    }

    @Test
    public void beforeTheFirstAuthMixingIsRefusedAndTheProxyHasTheEngineConfig() {
        // The capture proxy holds the same LVAVConfig object as the engine, not a copy.
        assertSame(engine.getAVConfig(), engine.mCaptureRenderProxy.mAVConfig);
        // Before the first auth, both mixing calls return -1.
        assertEquals(-1, engine.startAudioMixing("/sdcard/music.mp3", false, 0));
        assertEquals(-1, engine.stopAudioMixing());
    }

    @Test
    public void displayFramesAreReleasedWithAndWithoutAListener() {
        engine.auth("appId", "appKey", "me", result -> events.add("auth " + result));
        await(() -> events.contains("auth 0"));
        AtomicInteger released = new AtomicInteger();
        // One frame goes to the engine's mRtcContext and one to an empty weak reference; each must
        // still run its release callback, giving a count of 2.
        for (Object bridge : new Object[] {engine.mRtcContext, null}) {
            // A 2x2 I420 buffer: 4 luma bytes with stride 2, then one byte each for the two chroma
            // planes.
            JavaI420Buffer buffer = JavaI420Buffer.wrap(2, 2, ByteBuffer.allocateDirect(4), 2,
                    ByteBuffer.allocateDirect(1), 1, ByteBuffer.allocateDirect(1), 1, released::incrementAndGet);
            VideoFrame frame = new VideoFrame(buffer, 0, 0L);
            LVJNIBridge.onDisplayFrameMethodFromNative(new WeakReference<>(bridge), frame, "peer1", "");
        }
        assertEquals(2, released.get());
    }

    private class Callback implements LVRTCCallback {
        @Override
        public void onAddRemoter(LVUser user) {
            events.add("add " + user.userId);
            // Starting playback here is what later produces the "play" event that authAndLogin
            // waits for.
            engine.startPlayingStream(user.userId);
        }

        @Override
        public void onPlayStateUpdate(int state, String userId) {
            events.add("play " + state + " " + userId);
        }

        @Override
        public void onPublishStateUpdate(int state) {
            events.add("publish " + state);
        }

        @Override
        public long onDrawFrame(ByteBuffer buffer, int width, int height, int strideY, String userId, String sideInfo) {
            // Copies the remaining bytes, which advances the buffer's position.
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            frames.add(data);
            events.add("frame " + userId + " " + width + "x" + height + " stride " + strideY + " " + sideInfo);
            return 0;
        }

        @Override
        public void onKickOff(int reason, String roomId) {
        }

        @Override
        public void onPlayQualityUpdate(LVVideoStatistic statistic, String userId) {
        }

        @Override
        public void onDeleteRemoter(String userId) {
        }

        @Override
        public void onPublishQualityUpdate(LVVideoStatistic statistic) {
        }

        @Override
        public void onAudioVolumeUpdate(ArrayList<LVAudioVolume> volumes) {
        }

        @Override
        public void onAudioMixStream(byte[] data, int size, int sampleRate, int channels, int bytesPerSample,
                                     LVConstants.AudioRecordType type) {
        }

        @Override
        public void onRoomReconnected() {
        }

        @Override
        public void onMixComplete(boolean success) {
        }

        @Override
        public void onExitRoomComplete() {
        }

        @Override
        public void onRoomDisconnected(int reason) {
        }

        @Override
        public void onError(int code) {
        }

        @Override
        public String onMediaSideInfoInPublishVideoFrame() {
            return null;
        }
    }
}

/*
 * Runs the video_call channel on the Zego path. setUp makes the RTC backend assign zego with peer8
 * as the peer, then calls init and setVideoConfig, so each test starts at login. Tests read
 * ZegoLiveSession's state through VideoEngine.mLiveClient and wait for calls back to Dart with
 * awaitCall. A frame pushed into the session with handleFrame comes back to its listeners as
 * peer8's frame, so the capture and saving path can be checked byte for byte. ExternalVideoCapture
 * is also tested alone, with a client that records the formats it is given.
 */
package app.live.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.cmcm.robot_app.MainActivity;
import com.cmcm.robot_app.StandIns;
import com.zego.zegoavkit2.ZegoVideoCaptureDevice;

import app.live.rtc.VideoEngine;
import app.syroro.YuvFileSaver;
import camera.reader.EncodedVideoFrame;
import io.flutter.plugin.common.DartSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The backend assigns "zego", so the video_call channel runs on ZegoLiveSession. */
@RunWith(RobolectricTestRunner.class)
public class ZegoLiveSessionTest {
    private MainActivity activity;
    private DartSide dart;
    private VideoEngine engine;

    @Before
    public void setUp() {
        StandIns.start();
        StandIns.rtcBackend.vendor = "zego";
        System.setProperty("linkv.peers", "peer8");
        // Both singletons are cleared so that the engine and the saver are built for this test's
        // activity.
        VideoEngine.instance = null;
        YuvFileSaver.instance = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getDartSide();
        engine = VideoEngine.getInstance(activity);
        dart.invoke("video_call", "init", args("appId", "app8", "appSign", "sign8", "isTest", false));
        dart.invoke("video_call", "setVideoConfig", args("level", 3));
    }

    @After
    public void tearDown() {
        dart.invoke("video_call", "logout", null);
        // octopus is put back as the backend's vendor for the other test classes.
        StandIns.rtcBackend.vendor = "octopus";
        System.clearProperty("linkv.peers");
    }

    @Test
    public void zegoLoginPublishesPlaysThePeerAndLogsOut() throws Exception {
        dart.invoke("video_call", "login", args("uid", "host8", "roomId", "zego-room-1", "isHost", true));
        // Size 1 and code 200 once the zego login is done. The session is read only after this,
        // when mLiveClient is set.
        assertEquals(args("size", 1, "code", 200), awaitCall("onLoginResult"));
        ZegoLiveSession session = (ZegoLiveSession) engine.mLiveClient;
        assertEquals(args("state", 0), awaitCall("onPublishStateUpdate"));
        assertEquals(args("state", 0, "uid", "peer8"), awaitCall("onPlayStateUpdate"));
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, session.audioPlayer.audioTrack.getPlayState());
        dart.invoke("video_call", "setPlayVolume", args("volume", 40));
        // setPlayVolume reaches the session's engine as given.
        assertEquals(40, session.engine.playVolume);

        dart.invoke("video_call", "stopBeam", null);
        dart.invoke("video_call", "startBeam", null);
        ShadowLooper.idleMainLooper();
        // Two publish updates in all: the one from login and one from startBeam; stopBeam adds
        // none.
        assertEquals(2, calls("onPublishStateUpdate").size());

        // updates counts the requests the backend got for the room. Logout's leave arrives on
        // another thread, so the loop waits up to 5 s (250 × 20 ms) for the count to change.
        int updates = StandIns.rtcBackend.room("zego-room-1").updates;
        dart.invoke("video_call", "logout", null);
        assertFalse(session.isActive());
        assertNull(session.audioPlayer);
        assertNull(session.capture.client);
        for (int i = 0; i < 250 && StandIns.rtcBackend.room("zego-room-1").updates == updates; i++) {
            Thread.sleep(20);
        }
        assertTrue(StandIns.rtcBackend.room("zego-room-1").updates > updates);
    }

    @Test
    public void localFramesGoThroughExternalVideoCaptureAndComeBackAsThePeersFrames() throws Exception {
        dart.invoke("video_call", "login", args("uid", "host9", "roomId", "zego-room-2", "isHost", true));
        awaitCall("onPlayStateUpdate");
        ZegoLiveSession session = (ZegoLiveSession) engine.mLiveClient;
        List<EncodedVideoFrame> rendered = new ArrayList<>();
        session.add(frame -> rendered.add((EncodedVideoFrame) frame));
        // A 4x2 I420 frame is 12 bytes: 8 of Y and 2 each of U and V. Filling them with 0 to 11
        // makes any reordering show in the byte checks.
        byte[] i420 = new byte[4 * 2 * 3 / 2];
        for (int i = 0; i < i420.length; i++) {
            i420[i] = (byte) i;
        }
        EncodedVideoFrame local = new EncodedVideoFrame();
        local.setData(i420);
        local.setWidth(4);
        local.setHeight(2);
        local.setStrideY(4);

        dart.invoke("video_call", "saveRemoteYuv", args("saveYuv", true));
        session.handleFrame(local);
        // The one frame reaches the listener, marked as peer8's, before handleFrame returns.
        assertEquals(1, rendered.size());
        assertEquals("peer8", rendered.get(0).getUserId());
        // The peer's frame is also saved as it came, as on the LinkV vendor.
        File dir = new File(activity.getCacheDir(), "yuv_cache/remote");
        for (int i = 0; i < 250 && (dir.list() == null || dir.list().length == 0); i++) {
            Thread.sleep(20);
        }
        dart.invoke("video_call", "saveRemoteYuv", args("saveYuv", false));
        // Turning saving off closes the file; once outputStream is null, all its bytes are written
        // and can be compared.
        for (int i = 0; i < 250 && YuvFileSaver.instance.outputStream != null; i++) {
            Thread.sleep(20);
        }
        assertArrayEquals(i420, Files.readAllBytes(dir.listFiles()[0].toPath()));
        // The rendered buffer may be longer than the frame, so only its first getLength bytes are
        // compared.
        assertArrayEquals(i420, java.util.Arrays.copyOf(rendered.get(0).getData(), rendered.get(0).getLength()));
        assertEquals(args("uid", "peer8", "width", 4, "height", 2), awaitCall("onRemoteVideoResolutionUpdate"));
        assertEquals(args("uid", "peer8"), awaitCall("onFirstRemoteVideoDisplay"));

        // With local video off no frame is sent.
        dart.invoke("video_call", "enableVideo", args("enable", false));
        session.handleFrame(local);
        assertEquals(1, rendered.size());
    }

    @Test
    public void nv21FramesGoOutWithAFullWidthChromaStride() {
        List<int[]> strides = new ArrayList<>();
        ExternalVideoCapture capture = new ExternalVideoCapture(false);
        capture.allocateAndStart(new ZegoVideoCaptureDevice.Client() {
            public void setFlipMode(int mode) {}
            public void destroy() {}
            public void onTextureCaptured(int textureId, int width, int height, long timestamp) {}
            public void onByteBufferFrameCaptured(byte[] data, int len, ZegoVideoCaptureDevice.VideoCaptureFormat format, long timestamp, int timestampScale) {
                strides.add(new int[]{format.pixel_format, format.strides[0], format.strides[1]});
            }
        });
        // Two 12-byte 4x2 frames that differ in one argument, 1 and then 3, which comes back as
        // pixel_format.
        capture.deliverByteBuffer(new byte[4 * 2 * 3 / 2], 12, 4, 4, 2, 0, 1, 0);
        capture.deliverByteBuffer(new byte[4 * 2 * 3 / 2], 12, 4, 4, 2, 0, 3, 0);
        // Format 1 gets a chroma stride of 2, half the width of 4; format 3 gets 4, the full
        // width.
        assertArrayEquals(new int[]{1, 4, 2}, strides.get(0));
        assertArrayEquals(new int[]{3, 4, 4}, strides.get(1));
    }

    /**
     * Takes pairs of key then value; an odd count fails with ArrayIndexOutOfBoundsException.
     */
    private Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private List<Object> calls(String method) {
        List<Object> found = new ArrayList<>();
        for (DartSide.Call call : dart.calls()) {
            if (call.channel.equals("video_call") && call.method.equals(method)) {
                found.add(call.arguments);
            }
        }
        return found;
    }

    /** The arguments of the first call of the method to Dart, once the vendor request has come back. */
    private Object awaitCall(String method) throws InterruptedException {
        for (int i = 0; i < 250 && calls(method).isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertFalse(method + " never came", calls(method).isEmpty());
        return calls(method).get(0);
    }
}

/*
 * Tests each video_call method and each videoFrames view by the state it leaves in VideoEngine,
 * the session, LVRTCEngine and the camera, and by the calls sent back to Dart. setUp clears each
 * singleton on the path before building MainActivity, so every test gets a new engine; tearDown
 * logs out and clears the peer properties. Helpers pair keys with values, run the main looper
 * after each call so that posted work is done, and poll with await for what happens on other
 * threads. login runs init, sets a video level only if none is set, then waits for onLoginResult.
 */
package app.syroro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.cm.cmlivesdk.ui.DisplaySurfaceView;
import com.cmcm.robot_app.MainActivity;
import com.cmcm.robot_app.StandIns;
import com.lanvitor.rtc.LVRTCEngine;
import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;

import app.camera.Camera2Capture;
import app.camera.CameraCapture;
import app.config2.AppInfo;
import app.live.engine.SyroRoSession;
import app.live.rtc.VideoEngine;
import io.flutter.plugin.common.DartSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The video_call channel and the videoFrames views, from MainActivity through VideoEngine,
 * SyroRoSession and LVRTCEngine to the liblinkv stand-in with one peer ("peer1"; in the remote-view,
 * event and saving tests its video comes from the peer-video setting), on Robolectric's Camera2
 * shadows with a front (id "0") and a back camera (id "1").
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    private MainActivity activity;
    private DartSide dart;

    @Before
    public void setUp() {
        System.setProperty("linkv.peers", "peer1");
        StandIns.start();
        // Each test starts on the octopus vendor; the 205 test switches it during the test.
        StandIns.rtcBackend.vendor = "octopus";
        VideoEngine.instance = null;
        LVRTCEngine.g_instance = null;
        // Cleared so that init authorises the SDK again and initAuthorisesTheEngine can wait for
        // it.
        SyroRoSession.sdkInitialized = false;
        YuvFileSaver.instance = null;
        CameraCapture.instance = null;
        AppInfo.appId = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getDartSide();
        StandIns.cameras(activity);
    }

    @After
    public void tearDown() {
        engine().logout();
        System.clearProperty("linkv.peers");
        System.clearProperty("linkv.peerVideo");
    }

    private VideoEngine engine() {
        return VideoEngine.getInstance(activity);
    }

    private Camera2Capture camera() {
        return (Camera2Capture) CameraCapture.instance;
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private DartSide.Reply call(String method, Object... keyValues) {
        DartSide.Reply reply = dart.invoke("video_call", method, map(keyValues));
        // Idling the main looper after each invoke lets work the channel posted there finish
        // before the test reads the state.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    private List<Object> dartCalls(String method) {
        List<Object> found = new ArrayList<>();
        for (DartSide.Call c : dart.calls()) {
            if (c.channel.equals("video_call") && c.method.equals(method)) {
                found.add(c.arguments);
            }
        }
        return found;
    }

    private void await(BooleanSupplier condition) {
        // Runs up to 500 rounds of 10 ms, about 5 s, idling the main looper each round. If the
        // condition never holds, the final assertTrue fails the test with no message.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Map<String, Object> layout(double width, double height) {
        // Each frame view starts with margins of left 1, right 2, top 3 and bottom 4 dp.
        return map("width", width, "height", height, "marginLeft", 1.0, "marginRight", 2.0, "marginTop", 3.0, "marginBottom", 4.0);
    }

    private FrameLayout view(String frameType, String uid) {
        // Every view is created with id 1; frameType picks the local or remote kind, and uid the
        // user whose video it shows.
        View view = dart.createView(activity, "videoFrames", 1, map("frameType", frameType, "uid", uid, "layoutParams", layout(120, 160)));
        shadowOf(Looper.getMainLooper()).idle();
        return (FrameLayout) view;
    }

    private void login(boolean host) {
        assertEquals(true, call("init", "appId", "app1", "appSign", "sign1", "isTest", false).value);
        // A level set earlier in the test, such as 4 in videoConfigIsAppliedAtLogin, is kept.
        // Level 0 is set only when there is none; the 205 test shows that a login without a level
        // fails.
        if (engine().videoConfig == null) {
            call("setVideoConfig", "level", 0);
        }
        assertEquals(true, call("login", "uid", "me", "roomId", "room1", "isHost", host).value);
        await(() -> !dartCalls("onLoginResult").isEmpty());
    }

    /**
     * Converts dp to pixels at the activity's density, rounded, which is how the tests expect view
     * sizes to come out.
     */
    private int px(int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    /** The peer-video setting: a file of 32x18 I420 frames that peer1 sends. */
    private byte[] peerVideo(int frames) throws IOException {
        // One 32x18 I420 frame is 32*18*3/2 = 864 bytes. The pattern i*7 wraps within a byte, so
        // neighbouring positions differ.
        byte[] data = new byte[32 * 18 * 3 / 2 * frames];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        File file = File.createTempFile("peer1", ".yuv");
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        // The setting has the form WIDTHxHEIGHT:path.
        System.setProperty("linkv.peerVideo", "32x18:" + file);
        return data;
    }

    @Test
    public void initAuthorisesTheEngine() {
        assertEquals(true, call("init", "appId", "app1", "appSign", "sign1", "isTest", true).value);
        await(() -> SyroRoSession.sdkInitialized);
        assertEquals("app1", AppInfo.getAppId());
        assertEquals("sign1", AppInfo.getAppKey());
        // An empty appSign is refused with an error reply carrying this code, not with a false
        // value.
        DartSide.Reply empty = call("init", "appId", "app1", "appSign", "", "isTest", false);
        assertEquals("error", empty.kind);
        assertEquals("mAppId or mAppSign is null", empty.errorCode);
    }

    @Test
    public void videoConfigIsAppliedAtLogin() {
        assertEquals(true, call("setVideoConfig", "level", 4).value);
        // Level 4 is 960 wide. The height of 540 is checked on the session's config, which login
        // takes from the engine.
        assertEquals(960, engine().videoConfig.getVideoEncodeWidth());
        login(true);
        assertEquals(540, engine().mLiveClient.videoConfig.getVideoEncodeHeight());
    }

    @Test
    public void loginJoinsTheRoomWithThePeer() {
        login(true);
        assertEquals(map("size", 1, "code", 200), dartCalls("onLoginResult").get(0));
        // The backend records octopus as the vendor given to the room. The engine builds a
        // SyroRoSession for it, with software video encoding and decoding.
        assertEquals("octopus", StandIns.rtcBackend.room("room1").vendor);
        assertTrue(engine().mLiveClient instanceof SyroRoSession);
        assertEquals(1, LVRTCEngine.getInstance(activity).mUseSoftwareVideoEncoder);
        assertEquals(1, LVRTCEngine.getInstance(activity).mUseSoftwareVideoDecoder);
    }

    @Test
    public void beamStartsAndStopsPublishing() {
        login(false);
        // An audience login publishes nothing until startBeam.
        assertTrue(dartCalls("onPublishStateUpdate").isEmpty());
        call("startBeam");
        await(() -> dartCalls("onPublishStateUpdate").size() == 1);
        assertEquals(map("state", 0), dartCalls("onPublishStateUpdate").get(0));
        // A local view exists before stopBeam, which then leaves engine().capture null and sends
        // no further publish update.
        view("localFrames", "me");
        call("stopBeam");
        assertNull(engine().capture);
        assertEquals(1, dartCalls("onPublishStateUpdate").size());
    }

    @Test
    public void captureOpensAndReleasesTheCamera() {
        login(true);
        view("localFrames", "me");
        call("startCapture");
        await(() -> camera().cameraDevice != null);
        // The front camera, id "0", is opened by default; the local surface is active and the
        // session is among its observers.
        assertEquals("0", camera().cameraId);
        assertTrue(engine().localSurface.isActive());
        assertTrue(engine().localSurface.observers.contains(engine().mLiveClient));
        // stopCapture clears capture and localSurface at once, but the camera closes on its own
        // thread, hence the await. A second startCapture opens it again.
        call("stopCapture");
        assertNull(engine().capture);
        assertNull(engine().localSurface);
        await(() -> camera().cameraDevice == null);
        call("startCapture");
        await(() -> camera().cameraDevice != null);
    }

    @Test
    public void switchCameraOpensTheBackCamera() {
        view("localFrames", "me");
        // The local view alone opens the front camera.
        await(() -> "0".equals(camera().cameraId) && camera().cameraDevice != null);
        // cameraId 0 sets cameraFacing to 0, and the back camera, id "1", is then opened.
        call("switchCamera", "cameraId", 0);
        assertEquals(0, engine().cameraFacing);
        await(() -> "1".equals(camera().cameraId) && camera().cameraDevice != null);
    }

    @Test
    public void videoAndMicAreSwitchedOff() {
        login(false);
        SyroRoSession session = (SyroRoSession) engine().mLiveClient;
        call("enableVideo", "enable", false);
        call("enableMic", "enable", false);
        assertFalse(session.videoEnabled);
        // enableMic false mutes output on LVRTCEngine; true unmutes it.
        assertTrue(LVRTCEngine.getInstance(activity).mIsOutPutMute);
        call("enableMic", "enable", true);
        assertFalse(LVRTCEngine.getInstance(activity).mIsOutPutMute);
    }

    @Test
    public void outputRotation() {
        view("localFrames", "me");
        // Rotation index 3 is 270 degrees. The render thread takes it later, hence the await.
        assertEquals(true, call("setOutputVideoRotation", "rotation", 3).value);
        assertEquals(270, engine().outputRotation);
        await(() -> engine().localPreviewRenderer.renderThread.mOutputVideoRotate == 270);
    }

    @Test
    public void logoutLeavesTheRoomAndReleasesEverything() throws Exception {
        login(true);
        view("localFrames", "me");
        view("remoteFrames", "peer1");
        await(() -> camera().cameraDevice != null);
        int updates = StandIns.rtcBackend.room("room1").updates;
        call("logout");
        // After logout, loginState is 2, the session and the view map are cleared, the camera
        // closes and the backend gets the leave for room1.
        assertEquals(2, engine().loginState);
        assertNull(engine().mLiveClient);
        assertTrue(engine().displayViewMap.isEmpty());
        await(() -> camera().cameraDevice == null);
        await(() -> StandIns.rtcBackend.room("room1").updates > updates);
        int after = StandIns.rtcBackend.room("room1").updates;
        // A second logout must not send another request; the count is read again after 200 ms.
        call("logout");
        Thread.sleep(200);
        assertEquals(after, StandIns.rtcBackend.room("room1").updates);
    }

    @Test
    public void framesAreResizedInDp() {
        FrameLayout local = view("localFrames", "me");
        FrameLayout remote = view("remoteFrames", "peer1");
        call("changeLocalFramesLayoutParams", "width", 100.0, "height", 50.0, "marginLeft", 5.0, "marginRight", 6.0, "marginTop", 7.0, "marginBottom", 8.0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) local.getLayoutParams();
        // Every value is in dp, converted with px.
        assertArrayEquals(new int[] {px(100), px(50), px(5), px(6), px(7), px(8)},
                new int[] {params.width, params.height, params.leftMargin, params.rightMargin, params.topMargin, params.bottomMargin});
        // A width of 30.5 comes out as px(30). With only the size changed, the left margin is 0,
        // not the 1 dp the view was made with.
        call("changeRemoteFramesSize", "width", 30.5, "height", 20.0);
        params = (FrameLayout.LayoutParams) remote.getLayoutParams();
        assertArrayEquals(new int[] {px(30), px(20), 0}, new int[] {params.width, params.height, params.leftMargin});
    }

    @Test
    public void localViewPreviewsTheCamera() {
        login(true);
        FrameLayout local = view("localFrames", "me");
        await(() -> camera().cameraDevice != null);
        shadowOf(Looper.getMainLooper()).idle();
        // The local view holds a DisplaySurfaceView and keeps the 120 dp width from layout. A
        // frame from the preview renderer makes one onFirstLocalVideoFrame.
        assertTrue(local.getChildAt(0) instanceof DisplaySurfaceView);
        assertEquals(px(120), local.getLayoutParams().width);
        engine().localPreviewRenderer.onFrameAvailable(null);
        await(() -> dartCalls("onFirstLocalVideoFrame").size() == 1);
    }

    @Test
    public void remoteViewDrawsThePeersFrames() throws Exception {
        // 30 frames give peer1 more frames to send than engineEventsReachDart's 2.
        peerVideo(30);
        login(true);
        view("localFrames", "me");
        FrameLayout remote = view("remoteFrames", "peer1");
        assertTrue(remote.getChildAt(0) instanceof DisplaySurfaceView);
        await(() -> dartCalls("onFirstRemoteVideoDisplay").size() == 1);
        assertEquals(map("uid", "peer1"), dartCalls("onFirstRemoteVideoDisplay").get(0));
        // The resolution reported is that of the peer-video setting, 32x18.
        assertEquals(map("uid", "peer1", "width", 32, "height", 18), dartCalls("onRemoteVideoResolutionUpdate").get(0));
        // The remote view's renderer holds frame data for peer1 once a frame has arrived.
        await(() -> engine().displayViewMap.get("peer1").getDisplayRender().frameDataMap.get("peer1") != null);
    }

    @Test
    public void engineEventsReachDart() throws Exception {
        peerVideo(2);
        login(true);
        await(() -> !dartCalls("onPublishStateUpdate").isEmpty() && !dartCalls("onPlayStateUpdate").isEmpty());
        assertEquals(map("state", 0, "uid", "peer1"), dartCalls("onPlayStateUpdate").get(0));
        // After its last frame the peer leaves the room.
        await(() -> dartCalls("onRemoteStreamEnd").size() == 1);
        // Calls the JNI bridge's disconnect callback directly with the engine's RTC context and
        // code 7. Dart then gets onRoomDisconnect with the room id.
        LVJNIBridge.onRoomDisconnectNative(new WeakReference<>(LVRTCEngine.getInstance(activity).mRtcContext), 7);
        await(() -> dartCalls("onRoomDisconnect").size() == 1);
        assertEquals("room1", ((Map<?, ?>) dartCalls("onRoomDisconnect").get(0)).get("roomId"));
    }

    @Test
    public void remoteFramesAreSavedAsYuv() throws Exception {
        // Three frames, 2592 bytes. Saving is switched on before login, so every frame from the
        // first one is written.
        byte[] sent = peerVideo(3);
        call("saveRemoteYuv", "saveYuv", true);
        login(true);
        await(() -> dartCalls("onRemoteStreamEnd").size() == 1);
        call("saveRemoteYuv", "saveYuv", false);
        await(() -> YuvFileSaver.instance.outputStream == null);
        File file = new File(activity.getCacheDir(), "yuv_cache/remote").listFiles()[0];
        // The file name starts with the frame size, w_32_h_18_, and the file holds the sent bytes
        // in order.
        assertTrue(file.getName().startsWith("w_32_h_18_"));
        assertArrayEquals(sent, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aYuvFolderThatCannotBeMadeLeavesTheFirstSaveUnopened() throws Exception {
        // A plain file named yuv_cache sits where the folder would go, so the folder can't be
        // made.
        assertTrue(new File(activity.getCacheDir(), "yuv_cache").createNewFile());
        YuvFileSaver saver = YuvFileSaver.getInstance(activity);
        // openFile returns with outputStream still null.
        saver.openFile(32, 18, 1, false);
        assertNull(saver.outputStream);
    }

    @Test
    public void levelsOutsideZeroToSixAreThreeAndOnlyBothSidesMakeTheSameLevel() {
        // Level 9 is outside 0 to 6 and gives level 3's height of 480.
        call("setVideoConfig", "level", 9);
        assertEquals(480, engine().videoConfig.getVideoEncodeHeight());
        call("setVideoConfig", "level", 2);
        assertEquals(360, engine().videoConfig.getVideoEncodeHeight());
        Object level2 = engine().videoConfig;
        // Setting level 2 again keeps the same config object.
        call("setVideoConfig", "level", 2);
        assertSame(level2, engine().videoConfig);
        call("setVideoConfig", "level", 3);
        assertEquals(480, engine().videoConfig.getVideoEncodeHeight());
    }

    @Test
    public void rotationIndexMapsToDegrees() {
        // Each pair is a rotation index and its degrees; 4, outside 0 to 3, gives 0.
        int[][] cases = {{1, 90}, {2, 180}, {0, 0}, {4, 0}};
        for (int[] c : cases) {
            call("setOutputVideoRotation", "rotation", c[0]);
            assertEquals(c[1], engine().outputRotation);
        }
    }

    @Test
    public void a205EndsThePendingLoginAndAPendingLoginRefusesAnother() {
        assertEquals(true, call("init", "appId", "app1", "appSign", "sign1", "isTest", false).value);
        // With no video level set, the login ends with size 0 and code 205, and loginState is back
        // to 0.
        call("login", "uid", "me", "roomId", "roomA", "isHost", false);
        await(() -> dartCalls("onLoginResult").size() == 1);
        assertEquals(map("size", 0, "code", 205), dartCalls("onLoginResult").get(0));
        assertEquals(0, engine().loginState);

        call("setVideoConfig", "level", 0);
        // With a level set but the backend assigning agora, login also ends with 205.
        StandIns.rtcBackend.vendor = "agora";
        call("login", "uid", "me", "roomId", "roomB", "isHost", false);
        await(() -> dartCalls("onLoginResult").size() == 2);
        assertEquals(map("size", 0, "code", 205), dartCalls("onLoginResult").get(1));
        assertEquals(0, engine().loginState);

        StandIns.rtcBackend.vendor = "octopus";
        // Two logins back to back. The first is answered with 200, and roomD never reaches the
        // backend, since a pending login refuses another.
        call("login", "uid", "me", "roomId", "roomC", "isHost", false);
        call("login", "uid", "me", "roomId", "roomD", "isHost", false);
        await(() -> dartCalls("onLoginResult").size() == 3);
        assertEquals(map("size", 1, "code", 200), dartCalls("onLoginResult").get(2));
        assertNull(StandIns.rtcBackend.room("roomD"));
    }
}

/*
 * Drives Camera1Capture and Camera2Capture against Robolectric's camera shadows, idling the
 * capture's handler looper after each step and then checking its fields and the setups its
 * listener collected. prepare wires the listeners that fill setups and errors, so the tests assert
 * on them by index. CameraHelper's cached camera count is reset before the Camera1 tests and after
 * every test, because each test adds its own cameras. A separate test holds the CameraCapture
 * class lock so that two first calls of getInstance meet, then checks both got one object.
 */
package app.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Both captures open the front camera, start preview on a texture, switch to the back camera by
 * facing and stop, on Robolectric's camera shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {
    /**
     * The Robolectric application of the current test.
     */
    final Context context = RuntimeEnvironment.getApplication();
    /** Each onCameraSetup as {width, height, orientation, api}. */
    final List<int[]> setups = new ArrayList<>();
    /** Each onCaptureError code. */
    final List<Integer> errors = new ArrayList<>();

    void prepare(CameraCapture capture, int width, int height) {
        // Records the real size, orientation and api of each setup; the mismatch flag is ignored.
        capture.setStateListener((mismatch, realWidth, realHeight, orientation, api) -> setups.add(new int[]{realWidth, realHeight, orientation, api}));
        // The requested size, which the assertions expect each setup to report back unchanged.
        capture.setCaptureResolution(width, height);
        capture.setCaptureListener(new CameraCapture.CaptureListener() {
            @Override
            public void onCaptureError(int api, int code) {
                errors.add(code);
            }

            @Override
            public void onError(int errCode) {
            }
        });
    }

    @After
    public void forgetCameraCount() {
        // The count is cached in a static field, which outlives this test's cameras.
        CameraHelper.cameraCount = -1;
    }

    static void idle(CameraCapture capture) {
        // Idles the capture's looper three times so work posted by earlier tasks has also run
        // before the asserts.
        for (int i = 0; i < 3; i++) {
            shadowOf(capture.handler.getLooper()).idle();
        }
    }

    /**
     * Registers a Camera1 camera with ShadowCamera under id, with the facing and orientation its
     * camera info will report.
     */
    static void addCamera1(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void camera1OpensStartsSwitchesFacingAndStops() {
        addCamera1(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera1(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // Cleared so CameraHelper counts again and sees the two cameras just added.
        CameraHelper.cameraCount = -1;
        Camera1Capture capture = new Camera1Capture(context);
        prepare(capture, 640, 480);

        // The capture is started before it has a texture; the setup is checked only after both
        // calls and an idle.
        capture.startCapture();
        capture.setPreviewTexture(false, new SurfaceTexture(1));
        idle(capture);
        // Id 1 is the front camera, opened first, and its 270 orientation and api 1 show in the
        // first setup.
        assertEquals(1, capture.mCameraId);
        assertTrue(capture.mIsPreviewing);
        assertArrayEquals(new int[]{640, 480, 270, 1}, setups.get(0));

        // Switching to back facing picks id 0, the only back camera here, and a second setup
        // reports its 90 degrees.
        capture.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK, true);
        idle(capture);
        assertEquals(0, capture.mCameraId);
        assertTrue(capture.mIsPreviewing);
        assertArrayEquals(new int[]{640, 480, 90, 1}, setups.get(1));

        capture.stopCapture();
        idle(capture);
        // Stopping leaves no camera and no preview, and the real width back at 0.
        assertNull(capture.mCamera);
        assertFalse(capture.mIsPreviewing);
        assertEquals(0, capture.mCaptureRealWidth);
    }

    @Test
    public void camera1OpensTheIndexChosenBySwitchCameraAndReportsAFailedSetup() {
        addCamera1(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera1(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // A second back camera with orientation 0, so a switch by index can be told apart from a
        // switch by facing.
        addCamera1(2, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
        CameraHelper.cameraCount = -1;
        Camera1Capture capture = new Camera1Capture(context);
        prepare(capture, 640, 480);
        capture.startCapture();
        capture.setPreviewTexture(false, new SurfaceTexture(1));
        idle(capture);

        capture.switchCamera(2, true);
        idle(capture);
        assertEquals(2, capture.mCameraId);
        // Index 2 was opened although camera 0 also faces back, and its 0 orientation shows in the
        // second setup.
        assertArrayEquals(new int[]{640, 480, 0, 1}, setups.get(1));

        // Camera 0 lists no preview sizes, so its setup fails after it opened.
        Camera camera = Camera.open(0);
        // The change is made on the shadow of camera 0's parameters, and the camera is released
        // again so the capture can open it.
        shadowOf(camera.getParameters()).initSupportedPreviewSizes();
        camera.release();
        capture.switchCamera(0, true);
        idle(capture);
        // No third setup arrives, and the single error code -1 shows the failure reached
        // onCaptureError.
        assertEquals(2, setups.size());
        assertEquals(Arrays.asList(-1), errors);
    }

    @Test
    public void getInstanceGivesConcurrentFirstCallersOneCapture() throws InterruptedException {
        // The singleton is saved and cleared so that getInstance has to create it, and it is put
        // back in finally.
        CameraCapture previous = CameraCapture.instance;
        CameraCapture.instance = null;
        CameraCapture[] got = new CameraCapture[2];
        Thread[] callers = new Thread[2];
        try {
            // Both callers find no instance and then wait for the lock held here.
            synchronized (CameraCapture.class) {
                for (int i = 0; i < 2; i++) {
                    // A per-iteration copy of i, so each lambda writes its own slot of got.
                    int n = i;
                    callers[i] = new Thread(() -> got[n] = CameraCapture.getInstance(context));
                    callers[i].start();
                }
                for (Thread caller : callers) {
                    // Polls each caller's state every millisecond until it is BLOCKED; only then
                    // is the lock released.
                    while (caller.getState() != Thread.State.BLOCKED) {
                        Thread.sleep(1);
                    }
                }
            }
            for (Thread caller : callers) {
                caller.join();
            }
            // Both threads got the same object, so only one capture was created.
            assertSame(got[0], got[1]);
        } finally {
            for (CameraCapture capture : got) {
                // Quits the handler thread of each capture the callers got so it doesn't outlive
                // the test.
                capture.handlerThread.quit();
            }
            CameraCapture.instance = previous;
        }
    }

    /**
     * Builds shadow characteristics with facing, orientation, one 15 to 30 fps range and the
     * listed output sizes; a PRIVATE 640x480 size is what the setups report for a 640x480 request.
     */
    static CameraCharacteristics camera2(int facing, int orientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30)});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720))
                .addOutputSize(ImageFormat.PRIVATE, new Size(640, 480))
                .build());
        return characteristics;
    }

    @Test
    public void camera2OpensStartsSwitchesFacingAndStops() {
        CameraManager manager = context.getSystemService(CameraManager.class);
        // Camera2 ids are strings here: "0" faces back and "1" faces front.
        shadowOf(manager).addCamera("0", camera2(CameraCharacteristics.LENS_FACING_BACK, 90));
        shadowOf(manager).addCamera("1", camera2(CameraCharacteristics.LENS_FACING_FRONT, 270));
        Camera2Capture capture = new Camera2Capture(context);
        prepare(capture, 640, 480);

        capture.startCapture();
        capture.setPreviewTexture(false, new SurfaceTexture(1));
        idle(capture);
        // The front camera "1" opened first, and its setup reports 270 degrees and api 2.
        assertEquals("1", capture.cameraId);
        assertNotNull(capture.captureSession);
        assertArrayEquals(new int[]{640, 480, 270, 2}, setups.get(0));

        // The callers pass Camera1's facing values; Camera2Capture maps them to lens facings.
        capture.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK, true);
        idle(capture);
        assertEquals("0", capture.cameraId);
        assertNotNull(capture.captureSession);
        assertArrayEquals(new int[]{640, 480, 90, 2}, setups.get(1));

        capture.stopCapture();
        idle(capture);
        // Stopping clears both the device and the session.
        assertNull(capture.cameraDevice);
        assertNull(capture.captureSession);
    }

    @Test
    public void camera2ClosesTheDeviceOnDisconnectOrErrorAndOpensAgain() throws Exception {
        CameraManager manager = context.getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("1", camera2(CameraCharacteristics.LENS_FACING_FRONT, 270));
        Camera2Capture capture = new Camera2Capture(context);
        prepare(capture, 640, 480);
        SurfaceTexture texture = new SurfaceTexture(1);
        capture.startCapture();
        capture.setPreviewTexture(false, texture);
        idle(capture);

        CameraDevice first = capture.cameraDevice;
        // The shadow reports a disconnect; after the idle the old device is closed, so building a
        // request on it throws.
        shadowOf(manager).triggerDisconnect();
        idle(capture);
        assertThrows(IllegalStateException.class, () -> first.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        // The capture has to be started and given the texture again to reopen, which adds a second
        // setup.
        capture.startCapture();
        capture.setPreviewTexture(false, texture);
        idle(capture);
        assertEquals(2, setups.size());
        assertNotNull(capture.captureSession);

        CameraDevice second = capture.cameraDevice;
        // onError is called directly on a new callback of this capture instead of through the
        // shadow, and the device is closed at once, with no idle, as the next assert shows.
        capture.new CameraStateCallback().onError(second, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
        assertThrows(IllegalStateException.class, () -> second.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        capture.startCapture();
        capture.setPreviewTexture(false, texture);
        idle(capture);
        // A third setup and a new session show the capture opened again after the error.
        assertEquals(3, setups.size());
        assertNotNull(capture.captureSession);
    }
}

package app.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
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
import java.util.List;

/**
 * Both captures open the front camera, start preview on a texture, switch to the back camera by
 * facing and stop, on Robolectric's camera shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {
    final Context context = RuntimeEnvironment.getApplication();
    /** Each onCameraSetup as {width, height, orientation, api}. */
    final List<int[]> setups = new ArrayList<>();

    void prepare(CameraCapture capture, int width, int height) {
        capture.setStateListener((mismatch, realWidth, realHeight, orientation, api) -> setups.add(new int[]{realWidth, realHeight, orientation, api}));
        capture.setCaptureResolution(width, height);
    }

    @After
    public void forgetCameraCount() {
        // The count is cached in a static field, which outlives this test's cameras.
        CameraHelper.cameraCount = -1;
    }

    static void idle(CameraCapture capture) {
        for (int i = 0; i < 3; i++) {
            shadowOf(capture.handler.getLooper()).idle();
        }
    }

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
        CameraHelper.cameraCount = -1;
        Camera1Capture capture = new Camera1Capture(context);
        prepare(capture, 640, 480);

        capture.stopPreview();
        capture.startPreview(false, new SurfaceTexture(1));
        idle(capture);
        assertEquals(1, capture.mCameraId);
        assertTrue(capture.mIsPreviewing);
        assertArrayEquals(new int[]{640, 480, 270, 1}, setups.get(0));

        capture.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK, true);
        idle(capture);
        assertEquals(0, capture.mCameraId);
        assertTrue(capture.mIsPreviewing);
        assertArrayEquals(new int[]{640, 480, 90, 1}, setups.get(1));

        capture.resume();
        idle(capture);
        assertNull(capture.mCamera);
        assertFalse(capture.mIsPreviewing);
        assertEquals(0, capture.mCaptureRealWidth);
    }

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
        shadowOf(manager).addCamera("0", camera2(CameraCharacteristics.LENS_FACING_BACK, 90));
        shadowOf(manager).addCamera("1", camera2(CameraCharacteristics.LENS_FACING_FRONT, 270));
        Camera2Capture capture = new Camera2Capture(context);
        prepare(capture, 640, 480);

        capture.stopPreview();
        capture.startPreview(false, new SurfaceTexture(1));
        idle(capture);
        assertEquals("1", capture.cameraId2);
        assertNotNull(capture.captureSession);
        assertArrayEquals(new int[]{640, 480, 270, 2}, setups.get(0));

        // The callers pass Camera1's facing values; Camera2Capture maps them to lens facings.
        capture.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK, true);
        idle(capture);
        assertEquals("0", capture.cameraId2);
        assertNotNull(capture.captureSession);
        assertArrayEquals(new int[]{640, 480, 90, 2}, setups.get(1));

        capture.resume();
        idle(capture);
        assertNull(capture.cameraDevice);
        assertNull(capture.captureSession);
    }
}

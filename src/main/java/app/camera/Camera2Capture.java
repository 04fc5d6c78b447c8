/*
 * Runs preview capture into a SurfaceTexture through a camera2 CameraDevice, with each step posted
 * to one handler thread. Setup picks the first camera whose lens facing matches cameraFacing,
 * records size, orientation and frame-rate ranges, and asks to open it.
 * CameraStateCallback.onOpened stores the device and requests a preview session.
 * CaptureSessionCallback then stores the session and starts the repeating request. A session needs
 * both the device and a texture, so whichever of the device opening or setPreviewTexture comes
 * second starts it. Stopping clears the session and, if asked, the texture, then closes the
 * device; device errors reach captureListener with 2 first.
 */
package app.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.cm.cmlivesdk.capture.CameraPreviewHelper;

import java.util.Collections;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Capture extends CameraCapture {
    /**
     * Characteristics of the last camera setUpCamera looked at; when a camera is opened, these
     * belong to it.
     */
    public CameraCharacteristics cameraCharacteristics;

    /**
     * Set in onOpened and cleared on close, disconnect or error. A non-null value blocks a second
     * setup.
     */
    public CameraDevice cameraDevice;
    /**
     * The CameraManager id string; the inherited cameraFacing holds the lens facing.
     */
    public String cameraId;

    /**
     * Stored by onConfigured, and cleared if the repeating request fails or when preview stops. A
     * non-null value blocks a second session.
     */
    public CameraCaptureSession captureSession;
    /**
     * Frame-rate ranges of the chosen camera. The first entry becomes the auto-exposure target
     * range of the preview request.
     */
    public Range<Integer>[] fpsRanges;

    public Camera2Capture(Context context) {
        super(context);
        startHandlerThread("Camera2.WorkThread");
    }

    /**
     * Only logs; switching goes through setCameraFacing(int, boolean).
     */
    @Override
    public void switchCamera(int cameraId, boolean restartCapture) {
        log("switchCameraWithId  cameraId: " + cameraId);
    }

    /**
     * Start preview capture in background.
     */
    @Override
    public void startCapture() {
        log("startCapture  start.");
        // Only setup is posted. Preview follows from the open callback once a texture is present.
        setUpCamera();
    }

    public final void stopCaptureRelease(boolean releaseSurfaceTexture) {
        log("stopCapture start. releaseSurfaceTexture: " + releaseSurfaceTexture);
        // Posted in this order, so the session is stopped before the device closes.
        stopCameraPreview(releaseSurfaceTexture);
        releaseCamera();
    }

    @Override
    public void stopCapture() {
        log("stopCapture start.");
        stopCaptureRelease(true);
    }

    /**
     * 要确保摄像头已打开且 PreviewSurfaceTexture 已设置， 否则无法创建 CameraCaptureSession
     */
    public final void createCameraPreviewSession() {
        log("createCameraPreviewSession start.");

        if (handler == null)
            return;

        handler.post(() -> {
            // Both are needed, so whichever of onOpened or setPreviewTexture comes last triggers
            // creation.
            if (cameraDevice == null || surfaceTexture == null) {
                log("createCameraPreviewSession  mCameraDevice: " + cameraDevice + ", mPreviewSurfaceTexture: " + surfaceTexture);
                return;
            }

            // A second request while a session exists is ignored. stopCameraPreview clears the
            // field so a new session can be made.
            if (captureSession != null) {
                log("createCameraPreviewSession mCaptureSession is already created.");
                return;
            }

            try {
                CaptureRequest.Builder captureRequest = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                captureRequest.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRanges[0]);
                // A new Surface wraps the current texture for each session. It is both the
                // request's target and the session's only output.
                Surface surface = new Surface(surfaceTexture);
                captureRequest.addTarget(surface);
                List<Surface> surfaceList = Collections.singletonList(surface);
                // Session callbacks arrive on the same handler, which keeps session state on that
                // thread.
                cameraDevice.createCaptureSession(surfaceList, new CaptureSessionCallback(this, captureRequest), handler);
                log("createCameraPreviewSession end.");
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        });
    }

    public final void releaseCamera() {
        log("releaseCamera start.");
        if (handler != null)
            handler.post(() -> {
                if (cameraDevice != null) {
                    // The device is closed and the fields are reset, so setup can open a camera
                    // again.
                    cameraDevice.close();
                    cameraDevice = null;
                    fpsRanges = null;
                    this.sensorOrientation = 0;
                    mCaptureRealWidth = 0;
                    mCaptureRealHeight = 0;
                    log("releaseCamera  end.");
                } else {
                    log("releaseCamera  mCameraDevice is null.");
                }
            });
    }

    /**
     * Queues, in order: stop with the texture kept, device close, setup, then texture reassignment
     * and a session request. The session is made once the device opens after these steps.
     */
    public final void restartCapture() {
        log("restartCapture start.");
        stopCaptureRelease(false);
        startCapture();
        // surfaceTexture is read now; release keeps it, and setPreviewTexture sets it again and
        // requests a new session.
        setPreviewTexture(false, surfaceTexture);
    }

    /**
     * 设置采集的 CameraDevice 默认前置摄像头
     */
    public final void setUpCamera() {
        log("setUpCamera start.");

        if (handler == null)
            return;

        handler.post(() -> {
            // Setup is skipped while a device or session exists, so a restart relies on the
            // release posted before it.
            if (cameraDevice != null || captureSession != null) {
                log("setUpCamera Camera is working. mCameraDevice: " + cameraDevice + ", mCaptureSession: " + captureSession);
                return;
            }

            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null) {
                return;
            }

            try {
                String[] cameraIdSupports = cameraManager.getCameraIdList();

                // The first id with the wanted facing that supports YUV_420_888 output and opens
                // without error is used. A matching camera without a stream map or YUV output ends
                // the search rather than moving to the next id.
                for (String id : cameraIdSupports) {
                    if (cameraFacing == -1)
                        cameraFacing = CameraCharacteristics.LENS_FACING_FRONT;

                    cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
                    Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    // Cameras that report no facing, or another facing, are skipped.
                    if (facing == null || facing != cameraFacing)
                        continue;

                    StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                    if (map == null)
                        return;

                    if (!map.isOutputSupportedFor(ImageFormat.YUV_420_888)) {
                        return;
                    }

                    fpsRanges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

                    cameraId = id;
                    // The size is chosen from the SurfaceTexture output sizes as the one closest
                    // to the requested width and height.
                    Size optimalSize = CameraPreviewHelper.findClosestAndroidSize(map.getOutputSizes(SurfaceTexture.class), this.width, this.height);
                    // True only when both sides differ from the request. For example, asking for
                    // 1280x720 and getting 1280x960 gives false.
                    boolean optimalSizeFailed = this.width != optimalSize.getWidth() && this.height != optimalSize.getHeight();

                    mCaptureRealWidth = optimalSize.getWidth();
                    mCaptureRealHeight = optimalSize.getHeight();

                    Integer sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    // A missing orientation is taken as 0.
                    this.sensorOrientation = sensorOrientation == null ? 0 : sensorOrientation;

                    log("setUpCamera  mCameraId: " + cameraId + ",mCameraFacing: " + cameraFacing + ", mCaptureRealWidth: " + mCaptureRealWidth + ", mCaptureRealHeight: " + mCaptureRealHeight + ", cameraOrientation: " + this.sensorOrientation + ", mFpsRanges[0]: " + (fpsRanges == null || fpsRanges.length <= 0 ? "null" : fpsRanges[0]));

                    // The listener hears about setup before the open attempt, with 2 marking the
                    // camera2 path.
                    if (stateListener != null) {
                        stateListener.onCameraSetup(optimalSizeFailed, mCaptureRealWidth, mCaptureRealHeight, this.sensorOrientation, 2);
                    }

                    // Returns once the open request is accepted; the device itself arrives later
                    // in onOpened. If the request throws, the loop goes on to the next id.
                    if (openCamera(cameraManager))
                        return;
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
                log("setUpCamera CameraAccessException: " + e.getMessage());
            } catch (NullPointerException e) {
                e.printStackTrace();
                log("setUpCamera NullPointerException: " + e.getMessage());
            }
        });
    }

    /**
     * 在 cameraStateCallback 中调用了 createCameraPreviewSession
     *
     * {@link android.Manifest.permission#CAMERA}
     *
     * @param cameraManager CameraManager
     * @return 摄像头打开结果
     */

    @SuppressLint("MissingPermission")
    public final boolean openCamera(CameraManager cameraManager) {
        try
        {
            // Callbacks are delivered on the handler thread. True only means the open request did
            // not throw.
            cameraManager.openCamera(cameraId, new CameraStateCallback(), handler);
            return true;
        } catch (CameraAccessException e)
        {
            e.printStackTrace();
            log("openCamera error!!! e:" + e.getMessage());
            return false;
        }
    }

    public class CameraStateCallback extends CameraDevice.StateCallback
    {
        @Override
        public void onClosed(@NonNull CameraDevice camera)
        {
            log("Camera2StateCallback onClosed");
            super.onClosed(camera);
            // Every close, including the one from releaseCamera, is reported to the listener
            // through onError with 2.
            if (captureListener != null)
                captureListener.onError(2);
        }

        @Override
        public void onDisconnected(@androidx.annotation.Nullable CameraDevice camera)
        {
            log("Camera2StateCallback  onDisconnected.");
            // The device is closed and forgotten, so a later setup can open a camera again.
            camera.close();
            cameraDevice = null;
            captureSession = null;
        }

        /**
         * Called when an attempt to open a camera has failed.
         *
         * @param camera The camera from which the error is originating. The behavior of the
         *               camera is undefined after this method is called, including that it
         *               stops allowing the opening of any new camera devices adopting a
         *               camera HAL3 device interface, and all open camera devices
         *               must be closed.
         * @param error  The error code. One of the {@link CameraDevice} ERROR_* values.
         */
        @Override
        public void onError(@androidx.annotation.Nullable CameraDevice camera, int error)
        {
            log("Camera2StateCallback  onError  error: " + error);
            // The device is closed and both fields cleared before the platform error code is
            // forwarded, so a later setup can run.
            camera.close();
            cameraDevice = null;
            captureSession = null;
            if (captureListener != null)
                captureListener.onCaptureError(2, error);
        }

        @Override
        public void onOpened(@androidx.annotation.Nullable CameraDevice camera)
        {
            log("Camera2StateCallback  onOpened.");
            // Stores the device and asks for a session, which is only made if a texture is already
            // set.
            cameraDevice = camera;
            createCameraPreviewSession();
        }
    }

    public final void stopCameraPreview(boolean releaseSurfaceTexture) {
        log("stopCameraPreview  start. releaseSurfaceTexture: " + releaseSurfaceTexture);

        if (handler == null)
            return;

        handler.post(() -> {
            try {
                // stopRepeating is sent only when both the session and the device exist.
                if (captureSession != null && cameraDevice != null) {
                    captureSession.stopRepeating();
                    log("stopCameraPreview  mCaptureSession.stopRepeating().");
                }
            } catch (Exception e) {
                e.printStackTrace();
                log("stopCameraPreview  error!!  e: " + e.getMessage());
            } finally {
                // The session field is cleared even when stopRepeating throws, so the next session
                // request is not blocked.
                if (releaseSurfaceTexture)
                    surfaceTexture = null;
                captureSession = null;
                log("stopCameraPreview  end.");
            }
        });
    }

    @Override
    public void stopCameraPreview() {
        stopCameraPreview(true);
    }

    @Override
    public void release() {
        log("release start.");
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        stopCapture();
    }

    @Override
    public void setCameraFacing(int cameraFacing, boolean restartCapture) {
        log("switchCameraWithFacing  cameraFacing: " + cameraFacing + ", restartCapture: " + restartCapture);
        int facing = CaptureRequest.LENS_FACING_FRONT;
        // Only front, back or external lens facing values are accepted.
        if (cameraFacing != CameraCharacteristics.LENS_FACING_FRONT && cameraFacing != CameraCharacteristics.LENS_FACING_BACK && cameraFacing != CameraCharacteristics.LENS_FACING_EXTERNAL)
            return;

        if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT)
            facing = CaptureRequest.LENS_FACING_BACK;
        else if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK)
            facing = CaptureRequest.LENS_FACING_FRONT;
        else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            facing = CaptureRequest.LENS_FACING_EXTERNAL;

        if (facing == this.cameraFacing)
            return;

        this.cameraFacing = facing;
        // The id is cleared, and setUpCamera picks a new one by facing.
        this.cameraId = "";

        if (restartCapture)
            restartCapture();
        log("switchCameraWithFacing  end.");
    }

    /**
     * 外部更改 SurfaceTexture.
     *
     * @param surfaceTexture SurfaceTexture
     */
    @Override
    public boolean setPreviewTexture(boolean sync, SurfaceTexture surfaceTexture) {
        log("setPreviewTexture  surfaceTexture: " + surfaceTexture);

        // A null texture is refused with false, so this path never detaches a texture.
        if (handler == null || surfaceTexture == null)
            return false;

        // The assignment is posted before the session request, so on the handler thread the
        // texture is set by the time createCameraPreviewSession checks it.
        handler.post(() -> this.surfaceTexture = surfaceTexture);

        createCameraPreviewSession();
        return true;
    }

    @Override
    public String getTag()
    {
        return "Camera2Capture";
    }
}

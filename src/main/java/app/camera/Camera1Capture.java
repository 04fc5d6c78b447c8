/*
 * Runs preview capture on a legacy android.hardware.Camera device. Camera open, configure, preview
 * and release run as tasks posted to one handler thread started in the constructor. Public calls
 * such as startCapture, stopCapture and restartCapture only queue steps, so what they do depends
 * on the order of posted tasks. Setup opens and configures the camera, and preview start needs
 * both an open camera and an attached SurfaceTexture. Release drops the camera and resets the real
 * size and orientation. The camera, its index, its facing and the stored texture are shared
 * fields, and failures reach captureListener with 1 first and a negative code naming the step.
 */
package app.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Camera1Capture extends CameraCapture implements Camera.ErrorCallback
{
    /**
     * The open camera, or null when none is open. Setup skips when it is non-null, and release
     * sets it back to null; both happen on the handler thread.
     */
    public Camera mCamera;
    /**
     * Index of the chosen camera. -1 lets setup take the first camera with the wanted facing, and
     * setCameraFacing resets it to -1.
     */
    public int mCameraId = -1;
    /**
     * True between a successful startPreview and stopPreview, and it keeps preview from being
     * started or stopped twice. Volatile, so a read from any thread sees the latest handler-thread
     * write.
     */
    public volatile boolean mIsPreviewing = false;

    public Camera1Capture(Context context)
    {
        super(context);
        // Every posted step below checks handler and returns at once if it is null.
        startHandlerThread("Camera1.WorkThread");
    }

    /**
     * 设置采集分辨率
     */
    @Override
    public void setCaptureResolution(int width, int height)
    {
        // Only stores the requested size. It takes effect at the next setUpCamera, where the
        // closest supported preview size is chosen.
        log("setCaptureResolution  width: " + width + ", height: " + height);
        this.width = width;
        this.height = height;
    }

    @Override
    public void switchCamera(int cameraId, boolean restartCapture)
    {
        log("switchCameraWithId  cameraId: " + cameraId);
        // Ignores an index out of range or equal to the current one. For example, with 2 cameras
        // only 0 or 1 different from mCameraId gets through.
        if (Camera.getNumberOfCameras() > cameraId && cameraId >= 0 && mCameraId != cameraId)
        {
            mCameraId = cameraId;
            // The facing is taken from the chosen camera, and setUpCamera opens that index.
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            this.cameraFacing = cameraInfo.facing;

            // Without a restart, the new index and facing apply at the next startCapture.
            if (restartCapture)
                restartCapture();
        }
    }

    /**
     * 开始预览采集画面
     */
    @Override
    public void startCapture()
    {
        log("startCapture.");
        // Both steps are posted, so setup runs before the preview start. The start does nothing
        // unless a texture is still attached; a texture set later through setPreviewTexture starts
        // preview by itself.
        setUpCamera();
        startCameraPreview();
    }

    /**
     * 停止预览采集
     *
     * @param releaseSurfaceTexture 是否释放 SurfaceTexture mPreviewSurfaceTexture
     */
    public final void stopCaptureRelease(boolean releaseSurfaceTexture)
    {
        log("stopCapture. releaseTexture: " + releaseSurfaceTexture);
        // Posted in this order, so preview stops before the camera is released.
        stopCameraPreview();
        releaseCamera(releaseSurfaceTexture);
    }

    /**
     * 停止预览采集, 并且释放 SurfaceTexture
     */
    @Override
    public void stopCapture()
    {
        log("stopCapture.");
        // The texture is dropped as well, so starting again needs a new texture passed through
        // setPreviewTexture.
        stopCaptureRelease(true);
    }

    public final void restartCapture()
    {
        log("restartCapture  mPreviewSurfaceTexture: " + surfaceTexture);
        // On the handler thread this queues, in order: stop preview, release keeping the texture,
        // setup (which detaches it), a preview start that is skipped, and reattachment, which
        // starts preview again.
        stopCaptureRelease(false);
        startCapture();
        // surfaceTexture is read now, before the posted setup clears the stored field through
        // setPreviewTexture(true, null), so this later posted call can reattach the same texture.
        setPreviewTexture(false, surfaceTexture);
    }

    /**
     * 设置采集的 mCamera 默认前置摄像头
     */
    public final void setUpCamera()
    {
        log("setUpCamera.  start");

        if (handler == null)
            return;

        handler.post(() -> {
            if (null != mCamera)
                return;

            try
            {
                // The count is cached by CameraHelper after the first query.
                int cameraCount = CameraHelper.getCameraCount();

                if (cameraCount > 0)
                {
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    // cameraFacing holds a facing value here; -1 means none was chosen and selects the
                    // front camera.
                    if (cameraFacing == -1)
                        cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

                    // The first camera with the wanted facing is opened, or the index chosen by
                    // switchCamera; if none matches, mCamera stays null.
                    for (int i = 0; i < cameraCount; i++)
                    {
                        Camera.getCameraInfo(i, cameraInfo);
                        // With mCameraId at -1, any index of the right facing matches; with a set
                        // index, only that index matches, and only if its facing agrees. For
                        // example, facing front with mCameraId 1 and camera 1 facing front opens
                        // camera 1.
                        if (cameraInfo.facing == cameraFacing && (mCameraId == -1 || mCameraId == i))
                        {
                            mCamera = openCamera(i);
                            mCameraId = i;
                            this.sensorOrientation = cameraInfo.orientation;
                            log("setUpCamera orientation:" + this.sensorOrientation);
                            break;
                        }
                    }
                }

                // Code -1 reports that no camera was opened or set up; the first argument 1 marks
                // this Camera1 path, and Camera2Capture passes 2.
                if (null == mCamera)
                {
                    log("setUpCamera.  mCamera is null. can't do anything.");
                    if (captureListener != null)
                        captureListener.onCaptureError(1, -1);
                    return;
                }

                // Registering this object sends device errors to onError, which forwards only
                // errors of the current camera.
                mCamera.setErrorCallback(this);
                Camera.Parameters parameters = mCamera.getParameters();
                Camera.Size optimalSize = CameraHelper.setPreviewSizeOptimal(parameters, this.width, this.height, captureAdapter);
                // True only when both sides differ from the request. Asking for 1280x720 and
                // getting 1280x960 gives false, because the width matches.
                boolean optimalSizeFailed = this.width != optimalSize.width && this.height != optimalSize.height;

                // The real size is what the camera will deliver. It is passed to the listener
                // below and reset to 0 on release.
                mCaptureRealWidth = optimalSize.width;
                mCaptureRealHeight = optimalSize.height;
                log("setUpCamera  optimalSize.width: " + optimalSize.width + ", optimalSize.height: " + optimalSize.height + ", mCaptureRealWidth: " + mCaptureRealWidth + ", mCaptureRealHeight: " + mCaptureRealHeight + ", mCameraOrientation: " + this.sensorOrientation);

                // Continuous picture focus is set only when the camera lists it as supported;
                // otherwise the default focus mode stays.
                List<String> supportedFocusModes = parameters.getSupportedFocusModes();
                if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

                parameters.setPreviewFormat(ImageFormat.NV21);

                // The parameters are a copy, and they take effect only here, including the preview
                // size written by setPreviewSizeOptimal.
                mCamera.setParameters(parameters);
                // Runs synchronously on this handler thread and clears the stored texture; the
                // texture is attached again by a later setPreviewTexture call.
                setPreviewTexture(true, null);

                if (stateListener != null)
                {
                    // The last argument 1 tells the listener this setup came from the Camera1
                    // path.
                    stateListener.onCameraSetup(optimalSizeFailed, mCaptureRealWidth, mCaptureRealHeight, this.sensorOrientation, 1);
                }
                log("setUpCamera.  end");
            } catch (Exception e)
            {
                // The listener gets code -1, and a camera opened above stays assigned.
                e.printStackTrace();
                if (captureListener != null)
                    captureListener.onCaptureError(1, -1);
            }
        });
    }

    /**
     * 要确保 mCamera 不为空， 并且 mPreviewSurfaceTexture 不为空。
     */
    public final void startCameraPreview()
    {
        if (handler == null)
            return;

        handler.post(() -> {
            try
            {
                log("startCameraPreview mCamera: " + mCamera + ", mPreviewSurfaceTexture: " + surfaceTexture + ", mIsPreviewing: " + mIsPreviewing);
                // Starts only when a camera and a texture are both present and preview is not
                // already running, so repeated posts from setup and from texture attachment do
                // nothing.
                if (mCamera != null && surfaceTexture != null && !mIsPreviewing)
                {
                    log("startCameraPreview  Camera.startPreview  start.");
                    mCamera.startPreview();
                    mIsPreviewing = true;
                    log("startCameraPreview  Camera.startPreview  success.");
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                log("startCameraPreview  mCamera.startPreview error!  e: " + e.getMessage());
                // Code -2 marks a failed preview start.
                if (captureListener != null)
                    captureListener.onCaptureError(1, -2);
            }
        });
    }

    @Override
    public void onError(int error, Camera camera)
    {
        log("Camera  onError  error: " + error + ", camera: " + camera);
        // Errors from a camera that is no longer mCamera are dropped.
        if (camera == mCamera && mCamera != null && captureListener != null)
        {
            captureListener.onCaptureError(1, error);
        }
    }

    @Override
    public void setCameraFacing(int cameraFacing, boolean restartCapture)
    {
        log("switchCameraWithFacing  cameraFacing: " + cameraFacing + ", restartCapture: " + restartCapture);
        // Only front or back facing values are accepted; anything else is ignored.
        if (cameraFacing != Camera.CameraInfo.CAMERA_FACING_FRONT && cameraFacing != Camera.CameraInfo.CAMERA_FACING_BACK)
            return;

        if (cameraFacing == this.cameraFacing)
            return;

        this.cameraFacing = cameraFacing;
        // Clearing the index lets setup choose any camera with the new facing.
        this.mCameraId = -1;

        if (restartCapture)
            restartCapture();
    }

    /**
     * releaseCamera
     *
     * @param releaseSurfaceTexture 是否释放 SurfaceTexture mPreviewSurfaceTexture
     */
    public final void releaseCamera(boolean releaseSurfaceTexture)
    {
        log("releaseCamera  start. releaseTexture: " + releaseSurfaceTexture);

        if (handler == null)
            return;

        handler.post(() -> {
            if (null != mCamera)
            {
                log("releaseCamera");
                // The error callback is removed first, so an error during release does not reach
                // onError.
                mCamera.setErrorCallback(null);
                // Passing true releases directly on this handler thread, and the wait time plays
                // no part in that mode.
                releaseCameraAsync(mCamera, true, 0);
                // With false, as restartCapture passes, the texture is kept so it can be attached
                // again.
                if (releaseSurfaceTexture)
                    surfaceTexture = null;

                // Orientation and real size go back to 0 until the next setup fills them.
                this.sensorOrientation = 0;
                mCaptureRealWidth = 0;
                mCaptureRealHeight = 0;
                mCamera = null;
            }
        });
    }

    @Override
    public void stopCameraPreview()
    {
        if (handler == null)
            return;

        handler.post(() -> {
            log("stopCameraPreview  mCamera: " + mCamera + ", mIsPreviewing: " + mIsPreviewing);
            if (mCamera != null)
            {
                try
                {
                    // If stopPreview throws, mIsPreviewing stays true and code -3 is reported.
                    if (mIsPreviewing)
                    {
                        log("stopCameraPreview  mCamera.stopPreview  start.");
                        mCamera.stopPreview();
                        log("stopCameraPreview  mCamera.stopPreview  success.");
                        mIsPreviewing = false;
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    log("stopCameraPreview  mCamera.stopPreview error!  e: " + e.getMessage());
                    if (captureListener != null)
                        captureListener.onCaptureError(1, -3);
                }
            }
        });
    }

    @Override
    public void release()
    {
        // Pending posted steps are dropped first, so a queued setup or preview start cannot run
        // after the stop and release that stopCapture posts.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        stopCapture();
    }

    @Override
    public boolean setPreviewTexture(boolean sync, SurfaceTexture surfaceTexture)
    {
        // The log carries the caller's stack trace, to show which path changed the texture.
        log("setPreviewTexture: sync: " + sync + ", surfaceTexture: " + surfaceTexture + ", StackTrace:\n" + Log.getStackTraceString(new Exception()));
        if (handler == null)
            return false;

        // With sync the step runs on the calling thread, which setUpCamera uses from the handler
        // thread; otherwise the step is posted behind earlier steps.
        if (sync)
            setCameraPreviewTexture(surfaceTexture);
        else
            handler.post(() -> setCameraPreviewTexture(surfaceTexture));
        // The result only says whether null was passed, for example true for the null from
        // setUpCamera. It does not report whether the texture was set.
        return surfaceTexture == null;
    }

    public final void setCameraPreviewTexture(SurfaceTexture surfaceTexture) {
        // Does nothing without an open camera, so a texture given before setup is not stored here.
        if (mCamera != null)
        {
            try
            {
                // The camera call is skipped only when a texture is stored and null is passed. If
                // nothing is stored and null is passed, setPreviewTexture(null) is still called.
                // The stored field is updated in every case.
                boolean need = this.surfaceTexture == null || surfaceTexture != null;
                log("Camera.setPreviewTexture  surfaceTexture: " + surfaceTexture + ", mPreviewSurfaceTexture: " + this.surfaceTexture + ", needSet: " + need);
                if (need)
                    mCamera.setPreviewTexture(surfaceTexture);
                this.surfaceTexture = surfaceTexture;
                // Attaching a texture queues a preview start, which is how preview begins after
                // setup.
                if (this.surfaceTexture != null)
                    startCameraPreview();
            } catch (IOException exception)
            {
                log("Camera.setPreviewTexture error!!!  e: " + exception.toString());
                if (captureListener != null)
                    captureListener.onCaptureError(1, -2);
            }
        }
    }

    /**
     * Releases the given camera on the calling thread when synchronous is true. Otherwise it
     * releases on a new thread while the caller waits on a latch: waitMs above 0 bounds the wait,
     * and 0 or less waits without limit. For example, 500 returns after half a second even if
     * release is still running.
     */
    public final void releaseCameraAsync(Camera camera, boolean synchronous, long waitMs)
    {
        log("releaseCameraAsync  camera: "+camera+", sync: "+synchronous+", waitMillis: "+waitMs);
        if (null != camera)
        {
            if (synchronous)
            {
                camera.release();
            } else
            {
                CountDownLatch countDownLatch = new CountDownLatch(1);
                Thread thread = new Thread(new CameraReleaseRunnable(camera, countDownLatch), "KsyRecordClient" + ".CameraRelease");
                thread.start();
                try
                {
                    if (waitMs > 0)
                    {
                        countDownLatch.await(waitMs, TimeUnit.MILLISECONDS);
                    } else
                    {
                        countDownLatch.await();
                    }
                } catch (InterruptedException e)
                {
                    // An interrupt ends the wait early, and the release thread keeps running.
                    log(" CameraReleaseRunnable InterruptedException:" + e.toString());
                }
            }
        }
    }

    public final Camera openCamera(int cameraId)
    {
        log("openCamera  start. cameraId: " + cameraId);
        Camera camera = null;
        // Returns null without opening when the worker thread or handler is missing. A negative
        // index opens the default camera through Camera.open().
        if (handlerThread != null && handler != null)
        {
            camera = cameraId < 0 ? Camera.open() : Camera.open(cameraId);
            log("openCamera  end. camera: " + camera);
        }
        return camera;
    }

    /**
     * Releases one camera on its own thread and counts down the latch after the attempt, including
     * when release throws, so a waiting caller is not left blocked. Code -4 marks a failed
     * release.
     */
    public class CameraReleaseRunnable implements Runnable
    {

        public Camera camera;

        public CountDownLatch mCountDownLatch;

        public CameraReleaseRunnable(Camera camera, CountDownLatch countDownLatch)
        {
            this.camera = camera;
            mCountDownLatch = countDownLatch;
        }

        @Override
        public void run()
        {
            long start = System.currentTimeMillis();
            try
            {
                camera.release();
                log("CameraReleaseRunnable mCamera " + camera);
            } catch (Exception e)
            {
                log("CameraReleaseRunnable mCamera error" + e.toString());
                if (captureListener != null)
                    captureListener.onCaptureError(1, -4);
            }
            mCountDownLatch.countDown();
            // The cost in milliseconds covers release and the listener call only, not thread
            // start-up.
            long cost = (System.currentTimeMillis() - start);
            log("Camera release cost " + cost + "ms");
        }
    }

    @Override
    public String getTag()
    {
        return "Camera1Capture";
    }
}

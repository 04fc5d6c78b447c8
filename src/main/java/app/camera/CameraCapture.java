/*
 * Base for camera capture back ends. It holds the requested size, frame rate, facing, format and
 * listeners, while subclasses implement opening, preview, switching, stopping and release.
 * getInstance builds one shared instance: Camera2Capture when supportsCamera2 accepts the device,
 * Camera1Capture otherwise. startHandlerThread gives an instance one background Looper thread,
 * created at most once.
 */
package app.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AndroidException;

import app.rtc.util.RtcEngineLogger;

/**
 * 摄像头连接视图管理类
 */

public abstract class CameraCapture {

    public Context context;

    public HandlerThread handlerThread;
    public Handler handler;

    /**
     * Stays -1 until set; nothing in this base class assigns it.
     */
    public int cameraFacing = -1;
    public int sensorOrientation;
    public int width;
    public int height;
    public int frameRate;
    /**
     * The preview size the camera was set up with; 0 while no camera is open.
     */
    public int mCaptureRealWidth;
    public int mCaptureRealHeight;
    /**
     * Stays -1 until setCaptureFormat is called.
     */
    public int captureFormat = -1;

    public SurfaceTexture surfaceTexture = null;

    public int cameraState;

    public boolean captureAdapter;

    /**
     * Volatile so the double-checked locking in getInstance never lets a thread that skips the
     * lock see a half-built object.
     */
    public static volatile CameraCapture instance;

    public interface CaptureStateListener {
        /**
         * @param sizeMismatch true when neither side of the requested size could be had
         * @param api          1 for Camera1, 2 for Camera2
         */
        void onCameraSetup(boolean sizeMismatch, int width, int height, int sensorOrientation, int api);

    }

    public interface CaptureListener {
        void onCaptureError(int api, int errorCode);

        void onError(int errCode);
    }

    public CaptureStateListener stateListener;
    public CaptureListener captureListener;

    public void setStateListener(CaptureStateListener listener) {
        this.stateListener = listener;
    }

    public void setCaptureListener(CaptureListener listener) {
        captureListener = listener;
    }

    public CameraCapture(Context context) {
        this.context = context;
    }

    /**
     * The first call fixes the back end. Later calls return that same object and ignore appCtx, so
     * the first context passed is the one kept.
     */
    public static CameraCapture getInstance(Context appCtx) {
        if (instance == null) {
            synchronized (CameraCapture.class) {
                if (instance == null) {
                    if (supportsCamera2(appCtx)) {
                        instance = new Camera2Capture(appCtx);
                    } else {
                        instance = new Camera1Capture(appCtx);
                    }
                }
            }
        }
        return instance;
    }

    public static boolean supportsCamera2(Context context) {
        // Camera2 is a feature of Android API level 21 and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        CameraManager cameraManager = (CameraManager) context.getSystemService(
                Context.CAMERA_SERVICE);
        // With no camera service, Camera2 is not chosen.
        if (cameraManager == null) {
            return false;
        }
        try {
            // An empty id list passes the loop, which leaves the answer to the SurfaceTexture
            // check below.
            String[] cameraIds = cameraManager.getCameraIdList();
            // Any camera with an unknown or legacy hardware level rules out Camera2.
            for (String cameraId : cameraIds) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

                Integer hardwareLevel = characteristics.get(
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (hardwareLevel == null
                        || hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return false;
                }
            }
        } catch (AndroidException ex) {
            RtcEngineLogger.log("CaptureClient", "Camera access exception: " + ex);
            return false;
        }
        // This is the last gate: SurfaceTexture must be an accepted output class for Camera2
        // streams.
        Class<SurfaceTexture> clazz = SurfaceTexture.class;
        boolean surfaceTextureSupported = StreamConfigurationMap.isOutputSupportedFor(clazz);
        RtcEngineLogger.log("CaptureClient", "surfaceTextureSupported: " + surfaceTextureSupported);
        return surfaceTextureSupported;
    }

    /**
     * Only logs and stores the format.
     */
    public void setCaptureFormat(int format, boolean restartCapture) {
        log("setCaptureFormat  format: " + format);
        this.captureFormat = format;
    }

    public void setCaptureAdapter(boolean captureAdapter) {
        log("isCaptureAdapter: " + captureAdapter);
        this.captureAdapter = captureAdapter;
    }

    public abstract void setCameraFacing(int cameraFacing, boolean restartCapture);

    public abstract void release();

    public abstract void switchCamera(int cameraId, boolean restartCapture);

    public abstract void stopCameraPreview();

    public abstract void stopCapture();

    public abstract boolean setPreviewTexture(boolean sync, SurfaceTexture surfaceTexture);

    public abstract void startCapture();

    public abstract String getTag();

    /**
     * Each subclass logs under the tag it returns from getTag.
     */
    public void log(String msg) {
        RtcEngineLogger.log(getTag(), msg);
    }

    public void setCaptureResolution(int width, int height) {
        log("setCaptureResolution  width: " + width + ", height: " + height);
        this.width = width;
        this.height = height;
    }

    /**
     * The thread is created only when no handler exists yet. A later call, even with another tag,
     * keeps the first thread.
     */
    public void startHandlerThread(String tag) {
        if (handler == null) {
            handlerThread = new HandlerThread(tag);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }
}

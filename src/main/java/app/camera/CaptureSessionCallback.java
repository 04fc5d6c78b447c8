/*
 * Receives the state of the preview session made by Camera2Capture.createCameraPreviewSession.
 * Once configured, it stores the session on that capture object and starts the repeating preview
 * request built there; the other callbacks only log.
 */
package app.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

public class CaptureSessionCallback extends CameraCaptureSession.StateCallback {

    public final Camera2Capture capture;
    /**
     * Builder already aimed at the preview surface, with the frame-rate range set.
     */
    public final CaptureRequest.Builder requestBuilder;

    public CaptureSessionCallback(Camera2Capture capture, CaptureRequest.Builder requestBuilder) {
        this.capture = capture;
        this.requestBuilder = requestBuilder;
    }

    @Override
    public void onClosed(@androidx.annotation.Nullable CameraCaptureSession cameraCaptureSession) {
        capture.log("createCameraPreviewSession  onClosed  session: " + cameraCaptureSession);
    }

    @Override
    public void onConfigureFailed(@androidx.annotation.Nullable CameraCaptureSession cameraCaptureSession) {
        capture.log("createCameraPreviewSession  onConfigureFailed.");
    }

    @Override
    public void onConfigured(@androidx.annotation.Nullable CameraCaptureSession cameraCaptureSession) {
        capture.log("createCameraPreviewSession  onConfigured. mCameraDevice: " + capture.cameraDevice + ", cameraCaptureSession: " + cameraCaptureSession);

        // If the device was closed before configuration finished, the session is not kept and no
        // request is sent.
        if (capture.cameraDevice == null)
            return;

        capture.captureSession = cameraCaptureSession;

        try {
            CaptureRequest previewRequest = requestBuilder.build();
            // No capture listener is passed, so results are ignored. The request repeats until
            // stopRepeating or close.
            capture.captureSession.setRepeatingRequest(previewRequest, null, capture.handler);

        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
            capture.log("createCameraPreviewSession  onConfigured  setRepeatingRequest error!!!  e: " + e.getMessage());
            // Clearing the field lets a later createCameraPreviewSession try again.
            capture.captureSession = null;
        }
    }

    @Override
    public void onSurfacePrepared(@androidx.annotation.Nullable CameraCaptureSession cameraCaptureSession, @androidx.annotation.Nullable Surface surface) {
        capture.log("createCameraPreviewSession  onSurfacePrepared.");
    }
}

package live.callback;

/**
 * Has the same two methods as CameraCapture.CaptureListener.
 */
public interface CaptureCallback {
    void onResolutionChanged(int width, int height);

    void onError(int errCode);
}

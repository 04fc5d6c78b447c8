/*
 * Callback pair for a camera capture error and a general error code.
 */
package live.callback;

public interface CaptureCallback {
    void onCaptureError(int api, int errorCode);

    void onError(int errCode);
}

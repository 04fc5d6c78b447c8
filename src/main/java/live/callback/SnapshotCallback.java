/*
 * Callback giving a camera snapshot's status code and resulting Bitmap.
 */
package live.callback;

import android.graphics.Bitmap;

public interface SnapshotCallback {
  void onCameraSnapshotComplete(int statusCode, Bitmap bitmap);
}

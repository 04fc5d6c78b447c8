/*
 * Callback that receives a SurfaceTexture once one is available.
 */
package live.callback;

import android.graphics.SurfaceTexture;

public interface SurfaceTextureCallback {
    void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture);
}

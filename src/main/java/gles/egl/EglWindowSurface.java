package gles.egl;

import android.view.Surface;

/**
 * An EGL surface over an Android Surface (a SurfaceView's or an ImageReader's).
 */
public class EglWindowSurface extends EglSurface {
    public Surface surface;
    public boolean releaseSurface;

    /**
     * Throws IllegalArgumentException when EGL cannot draw to the surface.
     *
     * @param releaseSurface whether release also releases the Surface
     */
    public EglWindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        eglSurface = eglCore.createWindowSurface(surface);
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }

    @Override
    public void release() {
        super.release();
        if (surface != null && releaseSurface) {
            surface.release();
        }
        surface = null;
    }
}

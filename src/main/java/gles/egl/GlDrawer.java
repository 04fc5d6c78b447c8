package gles.egl;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.ksy.recordlib.service.glrecoder.gles.Drawable2d;
import com.ksy.recordlib.service.glrecoder.gles.Texture2dProgram;

/**
 * Draws a texture through one program onto a quad, by default the whole viewport.
 */
public class GlDrawer {
    public static final float[] IDENTITY = new float[16];
    static {
        Matrix.setIdentityM(IDENTITY, 0);
    }

    public Texture2dProgram program;
    public final Drawable2d fullFrame = Drawable2d.a(new RectF(-1f, 1f, 1f, -1f), new RectF(0f, 1f, 1f, 0f), false, false, null);

    public GlDrawer(Texture2dProgram program) {
        this.program = program;
    }

    /**
     * @param texMatrix  texture transform, null for identity
     * @param drawable   the quad and its texture coordinates, null for the full frame
     * @param mvpMatrix  vertex transform, null for identity
     * @param viewport   x, y, width, height, null to keep the current viewport
     */
    public void drawFrame(int textureId, float[] texMatrix, Drawable2d drawable, float[] mvpMatrix, int[] viewport) {
        if (program == null) {
            return;
        }
        if (viewport != null) {
            GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
        Drawable2d quad = drawable != null ? drawable : fullFrame;
        program.draw(mvpMatrix != null ? mvpMatrix : IDENTITY, quad.vertexArray, quad.texCoordArray,
                texMatrix != null ? texMatrix : IDENTITY, textureId);
        GlUtil.checkGlError("drawFrame");
    }

    /**
     * Safe to call twice. Without EGL cleanup the program is only dropped, as when its context is
     * already gone.
     */
    public void release(boolean doEglCleanup) {
        if (program != null) {
            if (doEglCleanup) {
                program.release();
            }
            program = null;
        }
    }
}

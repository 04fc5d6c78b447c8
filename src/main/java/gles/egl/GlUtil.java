package gles.egl;

import android.opengl.GLES20;
import android.util.Log;

/**
 * GL error reporting. Errors are logged, never thrown: the callers run on the render looper and
 * inside catch blocks, where a throw would end the render thread.
 */
public class GlUtil {
    public static final String TAG = "GlUtil";

    /**
     * Logs and clears every pending GL error; returns true if there was one.
     */
    public static boolean checkGlError(String op) {
        boolean failed = false;
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
            failed = true;
        }
        return failed;
    }

    public static void logGlError(String op) {
        checkGlError(op);
    }
}

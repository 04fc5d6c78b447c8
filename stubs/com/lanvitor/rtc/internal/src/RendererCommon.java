// Stand-in for the WebRTC-derived RendererCommon of the LinkV SDK (signatures as org.webrtc.RendererCommon):
// the conversion of a column-major 4x4 GL texture matrix to an android.graphics.Matrix.
package com.lanvitor.rtc.internal.src;

import android.graphics.Matrix;

public class RendererCommon {
    public static Matrix convertMatrixToAndroidGraphicsMatrix(float[] matrix4x4) {
        float[] values = {
                matrix4x4[0 * 4 + 0], matrix4x4[1 * 4 + 0], matrix4x4[3 * 4 + 0],
                matrix4x4[0 * 4 + 1], matrix4x4[1 * 4 + 1], matrix4x4[3 * 4 + 1],
                matrix4x4[0 * 4 + 3], matrix4x4[1 * 4 + 3], matrix4x4[3 * 4 + 3],
        };
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        return matrix;
    }
}

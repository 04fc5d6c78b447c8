// Stand-in for Drawable2d of the KSY streaming SDK (com.ksy.recordlib), which no registry serves:
// a four-vertex triangle strip built from a position rectangle and a texture rectangle.
package com.ksy.recordlib.service.glrecoder.gles;

import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Drawable2d {
    public static final int COORDS_PER_VERTEX = 2;
    public static final int VERTEX_COUNT = 4;

    /**
     * x, y of each vertex in strip order: bottom-left, bottom-right, top-left, top-right.
     */
    public final float[] vertices;
    public final float[] texCoords;
    public final FloatBuffer vertexArray;
    public final FloatBuffer texCoordArray;

    public Drawable2d(float[] vertices, float[] texCoords) {
        this.vertices = vertices;
        this.texCoords = texCoords;
        vertexArray = toBuffer(vertices);
        texCoordArray = toBuffer(texCoords);
    }

    /**
     * Mirroring swaps the texture rectangle's sides. The last argument is not read (every caller
     * passes null).
     */
    public static Drawable2d a(RectF position, RectF texture, boolean mirrorX, boolean mirrorY, Object unused) {
        float left = mirrorX ? texture.right : texture.left;
        float right = mirrorX ? texture.left : texture.right;
        float top = mirrorY ? texture.bottom : texture.top;
        float bottom = mirrorY ? texture.top : texture.bottom;
        return new Drawable2d(
                new float[]{position.left, position.bottom, position.right, position.bottom, position.left, position.top, position.right, position.top},
                new float[]{left, bottom, right, bottom, left, top, right, top});
    }

    public static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}

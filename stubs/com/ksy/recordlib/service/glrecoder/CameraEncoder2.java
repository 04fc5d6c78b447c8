// Stand-in for CameraEncoder2 of the KSY streaming SDK (com.ksy.recordlib), which no registry
// serves: its two colour converters, RGBA <-> I420 (BT.601, video range), in plain Java.
package com.ksy.recordlib.service.glrecoder;

import java.nio.ByteBuffer;

public class CameraEncoder2 {

    /**
     * Converts width x height RGBA pixels, rowStride bytes apart, into a packed I420 image in dst
     * (Y, then U and V at half size; each chroma sample is the mean of its 2x2 pixels). With flip
     * the rows are read bottom-up. The buffer's position is not moved.
     */
    public static void rgba2I420(ByteBuffer rgba, int rowStride, int width, int height, byte[] dst, boolean flip) {
        int chromaWidth = (width + 1) / 2;
        int offsetU = width * height;
        int offsetV = offsetU + chromaWidth * ((height + 1) / 2);
        for (int y = 0; y < height; y++) {
            int row = (flip ? height - 1 - y : y) * rowStride;
            for (int x = 0; x < width; x++) {
                int p = row + x * 4;
                int r = rgba.get(p) & 0xff, g = rgba.get(p + 1) & 0xff, b = rgba.get(p + 2) & 0xff;
                dst[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            }
        }
        for (int cy = 0; cy < (height + 1) / 2; cy++) {
            for (int cx = 0; cx < chromaWidth; cx++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int y = cy * 2; y < Math.min(cy * 2 + 2, height); y++) {
                    int row = (flip ? height - 1 - y : y) * rowStride;
                    for (int x = cx * 2; x < Math.min(cx * 2 + 2, width); x++) {
                        int p = row + x * 4;
                        r += rgba.get(p) & 0xff;
                        g += rgba.get(p + 1) & 0xff;
                        b += rgba.get(p + 2) & 0xff;
                        n++;
                    }
                }
                r /= n;
                g /= n;
                b /= n;
                dst[offsetU + cy * chromaWidth + cx] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                dst[offsetV + cy * chromaWidth + cx] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
    }

    /**
     * Converts an I420 image (planes at offset 0, offsetU and offsetV with their strides) into
     * width x height packed RGBA pixels, written from index 0 of dst without moving its position.
     */
    public static void I4202rgba(ByteBuffer dst, int width, int height, byte[] i420, int strideY, int strideU, int strideV, int offsetU, int offsetV) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = (i420[y * strideY + x] & 0xff) - 16;
                int d = (i420[offsetU + (y / 2) * strideU + x / 2] & 0xff) - 128;
                int e = (i420[offsetV + (y / 2) * strideV + x / 2] & 0xff) - 128;
                int p = (y * width + x) * 4;
                dst.put(p, clamp((298 * c + 409 * e + 128) >> 8));
                dst.put(p + 1, clamp((298 * c - 100 * d - 208 * e + 128) >> 8));
                dst.put(p + 2, clamp((298 * c + 516 * d + 128) >> 8));
                dst.put(p + 3, (byte) 255);
            }
        }
    }

    public static byte clamp(int value) {
        return (byte) (value < 0 ? 0 : Math.min(value, 255));
    }
}

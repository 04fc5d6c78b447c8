// Stand-in for the WebRTC-derived JavaI420Buffer of the LinkV SDK (signatures as org.webrtc.JavaI420Buffer):
// I420 planes in ByteBuffers with a reference count; crop and scale are done in Java (nearest sample).
package com.lanvitor.rtc.internal.src;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideU;
    private final int strideV;
    private final Runnable releaseCallback;
    private final AtomicInteger refCount = new AtomicInteger(1);

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU,
                           ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
        this.releaseCallback = releaseCallback;
    }

    public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
                                      int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        if (dataY == null || dataU == null || dataV == null) {
            throw new IllegalArgumentException("Data buffers cannot be null.");
        }
        if (!dataY.isDirect() || !dataU.isDirect() || !dataV.isDirect()) {
            throw new IllegalArgumentException("Data buffers must be direct byte buffers.");
        }
        return new JavaI420Buffer(width, height, dataY.slice(), strideY, dataU.slice(), strideU, dataV.slice(),
                strideV, releaseCallback);
    }

    public static JavaI420Buffer allocate(int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int sizeY = width * height;
        int sizeUV = chromaWidth * chromaHeight;
        ByteBuffer buffer = JniCommon.nativeAllocateByteBuffer(sizeY + 2 * sizeUV);
        buffer.position(0).limit(sizeY);
        ByteBuffer y = buffer.slice();
        buffer.position(sizeY).limit(sizeY + sizeUV);
        ByteBuffer u = buffer.slice();
        buffer.position(sizeY + sizeUV).limit(sizeY + 2 * sizeUV);
        ByteBuffer v = buffer.slice();
        return new JavaI420Buffer(width, height, y, width, u, chromaWidth, v, chromaWidth,
                () -> JniCommon.nativeFreeByteBuffer(buffer));
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return strideY;
    }

    @Override
    public int getStrideU() {
        return strideU;
    }

    @Override
    public int getStrideV() {
        return strideV;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public void retain() {
        refCount.incrementAndGet();
    }

    @Override
    public void release() {
        if (refCount.decrementAndGet() == 0 && releaseCallback != null) {
            releaseCallback.run();
        }
    }

    /**
     * Every call copies into a newly allocated buffer, taking the nearest source sample; for
     * example, a 4-pixel-wide crop scaled to 2 reads source columns 0 and 2.
     * org.webrtc.JavaI420Buffer behaves differently: it scales with libyuv filtering, and when the
     * crop size equals the scale size it returns a view over the same planes that retains this
     * buffer instead of copying.
     */
    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth,
                                          int scaleHeight) {
        JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
        scalePlane(dataY, strideY, cropX, cropY, cropWidth, cropHeight, out.dataY, out.strideY, scaleWidth, scaleHeight);
        int chromaWidth = (scaleWidth + 1) / 2;
        int chromaHeight = (scaleHeight + 1) / 2;
        int cropChromaWidth = (cropWidth + 1) / 2;
        int cropChromaHeight = (cropHeight + 1) / 2;
        scalePlane(dataU, strideU, cropX / 2, cropY / 2, cropChromaWidth, cropChromaHeight, out.dataU, out.strideU,
                chromaWidth, chromaHeight);
        scalePlane(dataV, strideV, cropX / 2, cropY / 2, cropChromaWidth, cropChromaHeight, out.dataV, out.strideV,
                chromaWidth, chromaHeight);
        return out;
    }

    private static void scalePlane(ByteBuffer src, int srcStride, int cropX, int cropY, int cropWidth, int cropHeight,
                                   ByteBuffer dst, int dstStride, int dstWidth, int dstHeight) {
        for (int y = 0; y < dstHeight; y++) {
            int srcRow = (cropY + y * cropHeight / dstHeight) * srcStride + cropX;
            for (int x = 0; x < dstWidth; x++) {
                dst.put(y * dstStride + x, src.get(srcRow + x * cropWidth / dstWidth));
            }
        }
    }
}

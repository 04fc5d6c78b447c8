// Stand-in for the Zego LiveRoom SDK (not served): the external video capture device that the app
// implements and the engine drives (allocateAndStart hands it the engine's Client).
package com.zego.zegoavkit2;

import android.view.View;

public abstract class ZegoVideoCaptureDevice {

    /** The engine side of the device: it takes the captured frames. */
    public interface Client {
        void setFlipMode(int mode);

        void destroy();

        void onByteBufferFrameCaptured(byte[] data, int len, VideoCaptureFormat format, long timestamp, int timestampScale);

        void onTextureCaptured(int textureId, int width, int height, long timestamp);
    }

    public static class VideoCaptureFormat {
        public int width;
        public int height;
        public int[] strides = new int[4];
        public int rotation;
        /** 1 = I420, 3 = NV21 */
        public int pixel_format;
    }

    public abstract int supportBufferType();

    public abstract int setView(View view);

    public abstract int setViewMode(int mode);

    public abstract int setViewRotation(int rotation);

    public abstract int setCaptureRotation(int rotation);

    public abstract int startPreview();

    public abstract int stopPreview();

    public abstract int setFrontCam(int isFrontCam);

    public abstract int enableTorch(boolean enable);

    public abstract int takeSnapshot();

    public abstract int setPowerlineFreq(int freq);

    public abstract int setFrameRate(int fps);

    public abstract int startCapture();

    public abstract int stopCapture();

    public abstract void allocateAndStart(Client client);

    public abstract void stopAndDeAllocate();

    public abstract int setResolution(int width, int height);
}

/*
 * Acts as the Zego SDK's external capture device: frames produced elsewhere are handed to the SDK
 * through the Client it supplies. The SDK calls allocateAndStart to provide the client,
 * deliverByteBuffer or deliverTexture then forward frames to it, and stopAndDeAllocate destroys
 * and drops it. Every preview, camera and capture control returns 0 and does nothing, because
 * capture happens outside this class.
 */
package app.live.engine;

import android.view.View;

import com.zego.zegoavkit2.ZegoVideoCaptureDevice;

public class ExternalVideoCapture extends ZegoVideoCaptureDevice {
    public Client client = null;

    public boolean flipEnabled = false;

    public ExternalVideoCapture(boolean enableFlip) {
        flipEnabled = enableFlip;
    }

    @Override
    public int supportBufferType(){
        // The result depends only on the flip flag passed to the constructor.
        return flipEnabled ? 8 : 1;
    }

    // SDK 要求实现的接口 返回 0
    @Override
    public int setView(View view) {
        return 0;
    }

    @Override
    public int setViewMode(int mod) {
        return 0;
    }

    @Override
    public int setViewRotation(int rotation) {
        return 0;
    }

    @Override
    public int setCaptureRotation(int rotation) {
        return 0;
    }

    @Override
    public int startPreview() {
        return 0;
    }

    @Override
    public int stopPreview() {
        return 0;
    }

    @Override
    public int setFrontCam(int isFrontCam) {
        return 0;
    }

    @Override
    public int enableTorch(boolean enable) {
        return 0;
    }

    @Override
    public int takeSnapshot() {
        return 0;
    }

    @Override
    public int setPowerlineFreq(int freq) {
        return 0;
    }

    @Override
    public int setFrameRate(int fps) {
        return 0;
    }

    @Override
    public int startCapture() {
        return 0;
    }

    @Override
    public int stopCapture() {
        return 0;
    }

    @Override
    public void allocateAndStart(Client client) {
        // SDK 要求实现的接口 回调对象保存下来
        this.client = client;
        // Flip mode is set only when flipping was requested; otherwise the client's own default is
        // left as it is.
        if (flipEnabled) {
            this.client.setFlipMode(0);
        }
    }

    @Override
    public void stopAndDeAllocate() {
        // SDK 要求实现的接口 调用回调对象的释放函数
        client.destroy();
        // Clearing the reference makes later deliver calls skip the frame instead of using a
        // destroyed client.
        this.client = null;
    }

    @Override
    public int setResolution(int width, int height) {
        return 0;
    }

    // 通过 byte[] 接口输入外部 videoCapture 视频数据，仅支持格式 1 和 3，其他格式直接丢弃
    public void deliverByteBuffer(byte[] data, int dataLength, int bufferSize, int width, int height, int rotation,int format, long timestamp_100n) {
        // Plane strides come from the width: for width 720 they are 720, 360 and 360. Format 3
        // widens the second stride to the full width, giving 720, 720 and 360.
        VideoCaptureFormat captureFormat = new VideoCaptureFormat();
        captureFormat.width = width;
        captureFormat.height = height;
        captureFormat.strides[0] = width;
        captureFormat.strides[1] = captureFormat.strides[2] = width / 2;
        captureFormat.rotation = rotation;

        switch(format) {
            case  1:
                captureFormat.pixel_format = 1;
                break;
            case  3:
                captureFormat.pixel_format = 3;
                captureFormat.strides[1] = width;
                break;
            default: return;
        }

        // Frames that arrive before allocateAndStart or after stopAndDeAllocate are dropped here.
        if (client !=null) {
            client.onByteBufferFrameCaptured(data, dataLength, captureFormat, timestamp_100n, 1000000000);
        }
    }

    // 通过第三方自定义的 Texture2D 格式接口输入外部 videoCapture 视频数据
    public void deliverTexture(final int textureId, int width, int height, long timestamp_100n) {
        // Like the byte path, this forwards only while a client is held. Width and height go
        // through unchanged, and no rotation or stride is set.
        if (client !=null) {
            client.onTextureCaptured(textureId, width, height, timestamp_100n);
        }
    }
}

// Stand-in for the Zego LiveRoom SDK (not served): the publish stream's video settings.
package com.zego.zegoliveroom.constants;

public class ZegoAvConfig {
    public int encodeWidth;
    public int encodeHeight;
    public int captureWidth;
    public int captureHeight;
    public int bitrate;
    public int fps;

    public void setVideoEncodeResolution(int width, int height) {
        encodeWidth = width;
        encodeHeight = height;
    }

    public void setVideoCaptureResolution(int width, int height) {
        captureWidth = width;
        captureHeight = height;
    }

    /** bits per second */
    public void setVideoBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setVideoFPS(int fps) {
        this.fps = fps;
    }
}

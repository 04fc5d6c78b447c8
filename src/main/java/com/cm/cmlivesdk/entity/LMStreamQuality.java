package com.cm.cmlivesdk.entity;

/**
 * The fields have no accessors and stay 0 until filled in.
 */
public class LMStreamQuality {
    /*视频宽度*/
    public int videoWidth;
    /*视频高度*/
    public int videoHeight;
    /*视频FPS*/
    public int videoFps;
    /*视频码率*/
    public int videoBitrateKbps;
    /*视频丢包率*/
    public int videoLostPercent;
    /*音频码率*/
    public int audioBitrateKbps;
    /*音频丢包率*/
    public int audioLostPercent;
}

/*
 * Builds video capture and encode settings from a quality level. The constructor fills sizes and
 * bitrates from a preset table, setters then adjust single fields, and clone copies every field.
 * Capture and encode sizes start equal, but setters can change them separately. Level holds the
 * preset numbers 0 to 6 in rising resolution and bitrate.
 */
package com.cm.cmlivesdk.entity;

public class LMEngineVideoConfig {
    /**
     * 参考值:
     * videoWidth: 640      videoHeight: 360        videoFps: 15    videoBitrate  800   minVideoBitrate  300
     * videoWidth: 640      videoHeight: 480        videoFps: 15    videoBitrate  1000   minVideoBitrate 350
     */

    // 采集数据的宽
    public int captureDataWidth;
    // 采集数据的高
    public int captureDataHeight;
    // 视频编码的宽
    public int videoEncodeWidth;
    // 视频编码的高
    public int videoEncodeHeight;
    // 视频码率
    public int videoBitrate;
    // 最小视频码率
    public int minVideoBitrate;
    // 视频的 fps
    public int videoFps;
    //是否开启采集适配获取摄像头数据
    public boolean captureAdapter;

    /**
     * Uses the Generic level: 640x360 capture and encode, bitrate 800, minimum 300, 15 fps.
     */
    public static LMEngineVideoConfig getDefaultConfig() {
        return new LMEngineVideoConfig(Level.Generic);
    }

    /**
     * Only sizes and bitrates depend on the level. Frame rate is always 15, and captureAdapter
     * keeps its default of false.
     */
    public LMEngineVideoConfig(int level) {
        // Any level outside VeryLow..SuperHigh falls back to Generic. For example, level 9 or -1
        // both give 640x360 at bitrate 800. The check assumes the levels run from 0 to 6 without
        // gaps.
        int videoLevel = (level < Level.VeryLow || level > Level.SuperHigh) ? Level.Generic : level;
        switch (videoLevel) {
            // Each preset sets capture and encode to the same size, and its minimum bitrate is
            // about a third of its bitrate, e.g. 300 and 100 here.
            case Level.VeryLow:
                captureDataWidth = 320;
                captureDataHeight = 180;
                videoEncodeWidth = 320;
                videoEncodeHeight = 180;
                videoBitrate = 300;
                minVideoBitrate = 100;
                break;
            case Level.Low:
                captureDataWidth = 480;
                captureDataHeight = 270;
                videoEncodeWidth = 480;
                videoEncodeHeight = 270;
                videoBitrate = 500;
                minVideoBitrate = 200;
                break;
            case Level.Generic:
                captureDataWidth = 640;
                captureDataHeight = 360;
                videoEncodeWidth = 640;
                videoEncodeHeight = 360;
                videoBitrate = 800;
                minVideoBitrate = 300;
                break;
            // The only 4:3 preset; every other level is 16:9.
            case Level.Generic_480P:
                captureDataWidth = 640;
                captureDataHeight = 480;
                videoEncodeWidth = 640;
                videoEncodeHeight = 480;
                videoBitrate = 1000;
                minVideoBitrate = 350;
                break;
            case Level.High:
                captureDataWidth = 960;
                captureDataHeight = 540;
                videoEncodeWidth = 960;
                videoEncodeHeight = 540;
                videoBitrate = 1200;
                minVideoBitrate = 400;
                break;
            case Level.VeryHigh:
                captureDataWidth = 1280;
                captureDataHeight = 720;
                videoEncodeWidth = 1280;
                videoEncodeHeight = 720;
                videoBitrate = 1800;
                minVideoBitrate = 600;
                break;
            case Level.SuperHigh:
                captureDataWidth = 1920;
                captureDataHeight = 1080;
                videoEncodeWidth = 1920;
                videoEncodeHeight = 1080;
                videoBitrate = 2500;
                minVideoBitrate = 800;
                break;
            default:
                break;
        }
        // Set after the switch, so every level, including the fallback, gets 15 fps.
        videoFps = 15;
    }

    public int getCaptureDataHeight() {
        return captureDataHeight;
    }

    public int getCaptureDataWidth() {
        return captureDataWidth;
    }

    public int getMinVideoBitrate() {
        return minVideoBitrate;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public int getVideoEncodeHeight() {
        return videoEncodeHeight;
    }

    public int getVideoEncodeWidth() {
        return videoEncodeWidth;
    }

    public int getVideoFps() {
        return videoFps;
    }

    /**
     * Setters store values as given, with no range checks. Changing a capture size does not change
     * the matching encode size, and a minimum bitrate above the bitrate is accepted.
     */
    public LMEngineVideoConfig setCaptureDataHeight(int captureDataHeight) {
        this.captureDataHeight = captureDataHeight;
        return this;
    }

    public LMEngineVideoConfig setCaptureDataWidth(int captureDataWidth) {
        this.captureDataWidth = captureDataWidth;
        return this;
    }

    public LMEngineVideoConfig setMinVideoBitrate(int minVideoBitrate) {
        this.minVideoBitrate = minVideoBitrate;
        return this;
    }

    public LMEngineVideoConfig setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
        return this;
    }

    public LMEngineVideoConfig setVideoEncodeHeight(int videoEncodeHeight) {
        this.videoEncodeHeight = videoEncodeHeight;
        return this;
    }

    public LMEngineVideoConfig setVideoEncodeWidth(int videoEncodeWidth) {
        this.videoEncodeWidth = videoEncodeWidth;
        return this;
    }

    public LMEngineVideoConfig setVideoFps(int videoFps) {
        this.videoFps = videoFps;
        return this;
    }

    @Override
    public String toString() {
        return "LMEngineVideoConfig{" +
                "captureDataWidth=" + captureDataWidth +
                ", captureDataHeight=" + captureDataHeight +
                ", videoEncodeWidth=" + videoEncodeWidth +
                ", videoEncodeHeight=" + videoEncodeHeight +
                ", videoBitrate=" + videoBitrate +
                ", minVideoBitrate=" + minVideoBitrate +
                ", videoFps=" + videoFps +
                ", captureAdapter=" + captureAdapter +
                '}';
    }

    /**
     * Starts from the Generic preset, then overwrites all eight fields, so the starting level has
     * no effect. A copy of a SuperHigh config keeps 1920x1080 and bitrate 2500.
     */
    @Override
    public LMEngineVideoConfig clone() {
        return LMEngineVideoConfig.getDefaultConfig()
                .setCaptureDataWidth(captureDataWidth)
                .setCaptureDataHeight(captureDataHeight)
                .setVideoEncodeWidth(videoEncodeWidth)
                .setVideoEncodeHeight(videoEncodeHeight)
                .setVideoBitrate(videoBitrate)
                .setMinVideoBitrate(minVideoBitrate)
                .setVideoFps(videoFps)
                .isCaptureAdapter(captureAdapter);
    }

    /**
     * False unless the boolean overload below sets it; the constructor never touches it.
     */
    public boolean isCaptureAdapter() {
        return captureAdapter;
    }

    /**
     * Setter overload for captureAdapter; returns this so clone can end its chain with it.
     */
    public LMEngineVideoConfig isCaptureAdapter(boolean captureAdapter) {
        this.captureAdapter = captureAdapter;
        return this;
    }

    /**
     * The constructor uses VeryLow and SuperHigh as its range bounds. A new level numbered outside
     * 0..6 would fall back to Generic unless those bounds change too.
     */
    public static final class Level {
        public static final int VeryLow = 0;
        public static final int Low = 1;
        public static final int Generic = 2;
        public static final int Generic_480P = 3;
        public static final int High = 4;
        public static final int VeryHigh = 5;
        public static final int SuperHigh = 6;
    }
}

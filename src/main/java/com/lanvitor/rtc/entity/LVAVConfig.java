/*
 * Holds one set of video capture and encode parameters. Each object is seeded from one of six
 * resolution profiles and can then be changed through setters that return this. The constructors
 * fill width, height and both bitrates from the profile table, while frame rate and degradation
 * preference keep their field defaults of 15 and DISABLED. clone, equals, hashCode and toString
 * all cover the same eight fields, so two configs compare equal exactly when every one of those
 * values matches.
 */
package com.lanvitor.rtc.entity;

import java.util.Objects;

/**
 * 音视频配置
 */
public class LVAVConfig {
    /**
     * Empty annotation with no members, placed on int parameters meant to hold one of the PROFILE_
     * constants below.
     */
    public @interface Profile {
    }

    /**
     * 视频分辨率档位
     * <ul>
     *     <li>PROFILE_180P 180p，320*180</li>
     *     <li>PROFILE_270P 270p，480*270</li>
     *     <li>PROFILE_360P 360p，640*360</li>
     *     <li>PROFILE_480P 480p，640*480</li>
     *     <li>PROFILE_540P 540p，960*540</li>
     *     <li>PROFILE_720P 720p，1280*720</li>
     * </ul>
     */
    public static final int PROFILE_180P = 0;
    public static final int PROFILE_270P = 1;
    public static final int PROFILE_360P = 2;
    public static final int PROFILE_480P = 3;
    public static final int PROFILE_540P = 4;
    public static final int PROFILE_720P = 5;

    /**
     * Empty annotation with no members, placed on int parameters meant to hold DISABLED,
     * MAINTAIN_FRAMERATE or MAINTAIN_RESOLUTION.
     */
    public @interface DegradationPreference {
    }

    /**
     * 设置弱网下视频编码器侧的降质策略
     * <ul>
     *     <li>DISABLED 不降质</li>
     *     <li>MAINTAIN_FRAMERATE 保持帧率，降低画质</li>
     *     <li>MAINTAIN_RESOLUTION 保持分辨率，降低帧率</li>
     * </ul>
     */
    public static final int DISABLED = 0;
    public static final int MAINTAIN_FRAMERATE = 1;
    public static final int MAINTAIN_RESOLUTION = 2;

    /**
     * 编码器降质策略
     */
    public int videoDegradationPreference = DISABLED;

    /**
     * 编码器参数
     */
    public int videoEncodeWidth, videoEncodeHeight;

    /**
     * 采集器参数
     */
    public int videoCaptureWidth, videoCaptureHeight;

    /**
     * 采集帧率
     */
    public int videoFrameRate = 15;

    /**
     * 编码后期望码率
     */
    public int videoTargetBitrate;

    /**
     * 编码后最低码率
     */
    public int videoMinBitrate;

    /**
     * Defaults to PROFILE_360P, giving 640x360 capture and encode, an 800000 target and a 300000
     * minimum bitrate.
     */
    public LVAVConfig() {
        this(PROFILE_360P);
    }

    /**
     * Every profile sets capture and encode sizes equal, and the target bitrate is always above
     * the minimum, e.g. PROFILE_720P gives 1280x720 with 1800000 and 600000. A value outside 0 to
     * 5 matches no case, leaving all six of these fields at 0 while frame rate stays 15.
     */
    public LVAVConfig(@Profile int profile) {
        switch (profile) {
            case PROFILE_180P:
                videoEncodeWidth = 320;
                videoEncodeHeight = 180;
                videoCaptureWidth = 320;
                videoCaptureHeight = 180;
                videoTargetBitrate = 300000;
                videoMinBitrate = 100000;
                break;
            case PROFILE_270P:
                videoEncodeWidth = 480;
                videoEncodeHeight = 270;
                videoCaptureWidth = 480;
                videoCaptureHeight = 270;
                videoTargetBitrate = 500000;
                videoMinBitrate = 200000;
                break;
            case PROFILE_360P:
                videoEncodeWidth = 640;
                videoEncodeHeight = 360;
                videoCaptureWidth = 640;
                videoCaptureHeight = 360;
                videoTargetBitrate = 800000;
                videoMinBitrate = 300000;
                break;
            // PROFILE_480P is the only 4:3 size; the other five profiles are 16:9.
            case PROFILE_480P:
                videoEncodeWidth = 640;
                videoEncodeHeight = 480;
                videoCaptureWidth = 640;
                videoCaptureHeight = 480;
                videoTargetBitrate = 1000000;
                videoMinBitrate = 350000;
                break;
            case PROFILE_540P:
                videoEncodeWidth = 960;
                videoEncodeHeight = 540;
                videoCaptureWidth = 960;
                videoCaptureHeight = 540;
                videoTargetBitrate = 1200000;
                videoMinBitrate = 400000;
                break;
            case PROFILE_720P:
                videoEncodeWidth = 1280;
                videoEncodeHeight = 720;
                videoCaptureWidth = 1280;
                videoCaptureHeight = 720;
                videoTargetBitrate = 1800000;
                videoMinBitrate = 600000;
                break;
        }
    }

    /**
     * Starts from a 360p object and then overwrites all eight fields, so none of the profile
     * defaults survive into the copy; super.clone is not called.
     */
    @Override
    public LVAVConfig clone() {
        LVAVConfig newObj = new LVAVConfig();
        newObj.setVideoEncodeWidth(getVideoEncodeWidth())
                .setVideoEncodeHeight(getVideoEncodeHeight())
                .setVideoCaptureWidth(getVideoCaptureWidth())
                .setVideoCaptureHeight(getVideoCaptureHeight())
                .setVideoFrameRate(getVideoFrameRate())
                .setVideoTargetBitrate(getVideoTargetBitrate())
                .setVideoMinBitrate(getVideoMinBitrate())
                .setVideoDegradationPreference(getVideoDegradationPreference());

        return newObj;
    }

    public int getVideoCaptureHeight() {
        return videoCaptureHeight;
    }

    public int getVideoCaptureWidth() {
        return videoCaptureWidth;
    }

    public int getVideoDegradationPreference() {
        return videoDegradationPreference;
    }

    public int getVideoEncodeHeight() {
        return videoEncodeHeight;
    }

    public int getVideoEncodeWidth() {
        return videoEncodeWidth;
    }

    public int getVideoFrameRate() {
        return videoFrameRate;
    }

    public int getVideoMinBitrate() {
        return videoMinBitrate;
    }

    public int getVideoTargetBitrate() {
        return videoTargetBitrate;
    }

    /**
     * The setters do no range checks and return this so calls can be chained, as clone does.
     */
    public LVAVConfig setVideoCaptureHeight(int videoCaptureHeight) {
        this.videoCaptureHeight = videoCaptureHeight;
        return this;
    }

    public LVAVConfig setVideoCaptureWidth(int videoCaptureWidth) {
        this.videoCaptureWidth = videoCaptureWidth;
        return this;
    }

    /**
     * 设置降质策略
     *
     * @param videoDegradationPreference {@link #videoDegradationPreference}
     * @return this
     */
    public LVAVConfig setVideoDegradationPreference(@DegradationPreference int videoDegradationPreference) {
        this.videoDegradationPreference = videoDegradationPreference;
        return this;
    }

    public LVAVConfig setVideoEncodeHeight(int videoEncodeHeight) {
        this.videoEncodeHeight = videoEncodeHeight;
        return this;
    }

    public LVAVConfig setVideoEncodeWidth(int videoEncodeWidth) {
        this.videoEncodeWidth = videoEncodeWidth;
        return this;
    }

    public LVAVConfig setVideoFrameRate(int videoFrameRate) {
        this.videoFrameRate = videoFrameRate;
        return this;
    }

    public LVAVConfig setVideoMinBitrate(int videoMinBitrate) {
        this.videoMinBitrate = videoMinBitrate;
        return this;
    }

    public LVAVConfig setVideoTargetBitrate(int videoTargetBitrate) {
        this.videoTargetBitrate = videoTargetBitrate;
        return this;
    }

    @Override
    public String toString() {
        return "LVAVConfig{" +
                "videoEncodeWidth=" + videoEncodeWidth +
                ", videoEncodeHeight=" + videoEncodeHeight +
                ", videoCaptureWidth=" + videoCaptureWidth +
                ", videoCaptureHeight=" + videoCaptureHeight +
                ", videoFrameRate=" + videoFrameRate +
                ", videoTargetBitrate=" + videoTargetBitrate +
                ", videoMinBitrate=" + videoMinBitrate +
                ", videoDegradationPreference=" + videoDegradationPreference +
                '}';
    }

    /**
     * Hashes the same eight fields that equals compares, so equal configs get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(videoEncodeWidth, videoEncodeHeight, videoCaptureWidth, videoCaptureHeight,
                videoFrameRate, videoTargetBitrate, videoMinBitrate, videoDegradationPreference);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Requires the exact class, so an instance of a subclass never equals an LVAVConfig, even
        // with identical fields.
        if (obj == null || obj.getClass() != LVAVConfig.class) {
            return false;
        }

        LVAVConfig that = (LVAVConfig) obj;

        // A single differing field, for example frame rate 15 against 30, makes the two objects
        // unequal.
        if (this.videoEncodeWidth != that.videoEncodeWidth ||
                this.videoEncodeHeight != that.videoEncodeHeight ||
                this.videoCaptureWidth != that.videoCaptureWidth ||
                this.videoCaptureHeight != that.videoCaptureHeight ||
                this.videoFrameRate != that.videoFrameRate ||
                this.videoTargetBitrate != that.videoTargetBitrate ||
                this.videoMinBitrate != that.videoMinBitrate ||
                this.videoDegradationPreference != that.videoDegradationPreference) {
            return false;
        }

        return true;
    }
}

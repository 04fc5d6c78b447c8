/*
 * Integer codes and small enums for video frame formats, log levels, audio capture sources, frame
 * rotation and camera position. The two int groups come with range checks that rely on their codes
 * running without gaps from zero. Each enum carries a numeric code, read through a public field or
 * an accessor.
 */
package com.lanvitor.rtc;

/**
 * LKV常量
 */
public class LVConstants {
    /**
     * 视频帧格式
     */
    public static final class VideoFrameType {
        public static final int VF_I420 = 0;
        public static final int VF_NV21 = 1;
        public static final int VF_NV12 = 2;
        public static final int VF_RGBA = 3;

        /**
         * 是否是正确的视频帧格式
         *
         * @param frameType 视频帧格式
         * @return boolean
         */
        public static boolean isRightFrameType(int frameType) {
            // Accepts 0 to 3 inclusive, so it stays correct only while the four formats keep
            // consecutive codes; a new format code outside that run would be rejected here.
            return frameType >= VF_I420 && frameType <= VF_RGBA;
        }
    }

    /**
     * 日志输出level
     */
    public static final class LogLevel {
        public static final int LS_VERBOSE = 0;
        public static final int LS_INFO = 1;
        public static final int LS_WARNING = 2;
        public static final int LS_ERROR = 3;
        public static final int LS_NONE = 4;

        /**
         * 是否是正确的日志级别
         *
         * @param inputLevel 日志级别
         * @return boolean
         */
        public static boolean isRightLevel(int inputLevel) {
            // LS_NONE at 4 is the upper bound and counts as a valid level, so 0 through 4 pass
            // while 5 or -1 fail.
            return inputLevel >= LS_VERBOSE && inputLevel <= LS_NONE;
        }
    }
    /**
     * 采集音频类型
     * <p>
     * NONE：不采集。
     * PLAYBACK：系统放音。
     * MICPHONE：麦克风。
     * MIX：麦克风和系统放音混合。
     */

    public enum AudioRecordType {
        NONE(0),
        PLAYBACK(1),
        MICPHONE(2),
        /**
         * MIX is 4 rather than 3, so these codes do not form a consecutive run.
         */
        MIX(4);

        public int code;

        AudioRecordType(int code) {
            this.code = code;
        }

        /**
         * Matches the exact code only and returns null for anything else, for example 3 or 6, so
         * callers must handle a null result.
         */
        public static AudioRecordType from(int code){
            if (code == NONE.code){
                return NONE;
            }
            if (code == PLAYBACK.code){
                return PLAYBACK;
            }
            if (code == MICPHONE.code){
                return MICPHONE;
            }
            if ((code == MIX.code)){
                return MIX;
            }
            return null;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * 旋转角度
     */
    public enum CMVideoRotation {
        ROTATION_0(0),      // 不加旋转
        ROTATION_90(90),    // 顺时针旋转90度
        ROTATION_180(180),  // 顺时针旋转180度
        ROTATION_270(270);  // 顺时针旋转270度
        /**
         * Degrees of clockwise rotation, read directly or through rotation().
         */
        public int rotation;

        CMVideoRotation(int rotation) {
            this.rotation = rotation;
        }

        public int rotation() {
            return rotation;
        }
    }
    /**
     * 摄像头位置
     */
    public enum CMRTCCameraPosition {
        BACK(0),      // 后置
        FRONT(1),       // 前置
        EXTERNAL(2);
        public int value;

        CMRTCCameraPosition(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }
}

/*
 * Carries the settings for entering a room as a mutable bean: room and user ids, host and
 * audio-only flags, codec flags, signal and media timeouts, and an external audio config. Every
 * field is public and also has a getter and setter, so callers may use either. toString prints all
 * nine fields on one line and quotes the two ids.
 */
package com.lanvitor.rtc.internal.entity;

import com.lanvitor.rtc.entity.LVExternalAudioConfig;

/**
 * 进房参数
 */
public class LVEnterRoomParams {
    public String roomId;
    public boolean host;
    public String userId;
    public boolean audioOnly;
    public int encoderFlag;
    public int decoderFlag;
    /**
     * Both timeouts are in seconds and start at 0 unless a setter or direct write changes them.
     */
    public int signalTimeoutSec;
    public int mediaTimeoutSec;
    /**
     * Null unless set, and toString then prints "null" for it.
     */
    public LVExternalAudioConfig externalAudioConfig;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public boolean isHost() {
        return host;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isAudioOnly() {
        return audioOnly;
    }

    public void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    public int getEncoderFlag() {
        return encoderFlag;
    }

    public void setEncoderFlag(int encoderFlag) {
        this.encoderFlag = encoderFlag;
    }

    public int getDecoderFlag() {
        return decoderFlag;
    }

    public void setDecoderFlag(int decoderFlag) {
        this.decoderFlag = decoderFlag;
    }

    public int getSignalTimeoutSec() {
        return signalTimeoutSec;
    }

    public void setSignalTimeoutSec(int signalTimeoutSec) {
        this.signalTimeoutSec = signalTimeoutSec;
    }

    public int getMediaTimeoutSec() {
        return mediaTimeoutSec;
    }

    public void setMediaTimeoutSec(int mediaTimeoutSec) {
        this.mediaTimeoutSec = mediaTimeoutSec;
    }

    public LVExternalAudioConfig getExternalAudioConfig() {
        return externalAudioConfig;
    }

    public void setExternalAudioConfig(LVExternalAudioConfig externalAudioConfig) {
        this.externalAudioConfig = externalAudioConfig;
    }

    @Override
    public String toString() {
        // Only the two string ids are quoted, so a null id prints inside quotes, e.g.
        // roomId='null'.
        return "LVEnterRoomParams{roomId='" + roomId + "', host=" + host + ", userId='" + userId
                + "', audioOnly=" + audioOnly + ", encoderFlag=" + encoderFlag + ", decoderFlag="
                + decoderFlag + ", signalTimeoutSec=" + signalTimeoutSec + ", mediaTimeoutSec="
                + mediaTimeoutSec + ", externalAudioConfig=" + externalAudioConfig + '}';
    }
}

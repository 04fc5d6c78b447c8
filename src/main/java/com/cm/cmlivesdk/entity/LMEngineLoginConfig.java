/*
 * Holds the settings for joining a room: room id, user id, vendor, and whether the user is the
 * host or the room is audio-only. Each isX(boolean) overload writes its flag and returns this, and
 * the no-argument form reads it.
 */
package com.cm.cmlivesdk.entity;

public class LMEngineLoginConfig {
    // 房间号
    public String mRoomId;
    // 用户id
    public String mUid;
    // 厂商
    public String mVendor;
    // 是否主播
    public boolean mIsHost;
    // 是否纯语音
    public boolean mIsAudioLive;

    public String getRoomId() {
        return mRoomId;
    }

    public String getUid() {
        return mUid;
    }

    public String getVendor() {
        return mVendor;
    }

    /**
     * Setter overload for the audio-only flag; returns this so it can be chained.
     */
    public LMEngineLoginConfig isAudioLive(boolean audioLive) {
        mIsAudioLive = audioLive;
        return this;
    }

    public boolean isHost() {
        return mIsHost;
    }

    public LMEngineLoginConfig setRoomId(String mRoomId) {
        this.mRoomId = mRoomId;
        return this;
    }

    public LMEngineLoginConfig setUid(String mUid) {
        this.mUid = mUid;
        return this;
    }

    public LMEngineLoginConfig setVendor(String vendor) {
        mVendor = vendor;
        return this;
    }

    @Override
    public String toString() {
        return "LMEngineLoginConfig{" +
                "mRoomId='" + mRoomId + '\'' +
                ", mUid='" + mUid + '\'' +
                ", mVendor='" + mVendor + '\'' +
                ", mIsHost=" + mIsHost +
                ", mIsAudioLive=" + mIsAudioLive +
                '}';
    }

    /**
     * Builds a fresh object through the chained setters instead of super.clone(), copying all five
     * fields. Changing the copy's fields leaves the original untouched, and the String fields
     * refer to the same immutable objects.
     */
    @Override
    public LMEngineLoginConfig clone() {
        return new LMEngineLoginConfig()
                .setUid(mUid)
                .setRoomId(mRoomId)
                .setVendor(mVendor)
                .isHost(mIsHost)
                .isAudioLive(mIsAudioLive);
    }

    public boolean isAudioLive() {
        return mIsAudioLive;
    }

    /**
     * Setter overload for the host flag; returns this so it can be chained.
     */
    public LMEngineLoginConfig isHost(boolean host) {
        mIsHost = host;
        return this;
    }
}

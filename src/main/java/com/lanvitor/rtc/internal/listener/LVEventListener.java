/*
 * Declares the engine events by kind: members joining and leaving, room entry and exit,
 * disconnection and reconnection, kick-off, errors, publish and play state and quality, audio
 * mode, recorded audio frames, volumes and decoded video frames.
 */
package com.lanvitor.rtc.internal.listener;

import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.entity.LVAudioVolume;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The engine events that LVJNIBridge hands on from the native callbacks.
 */
public interface LVEventListener {
    void onAddMember(LVUser user);

    void onAudioModeChange(int mode);

    void onAudioRecordFrame(byte[] data, int size, int sampleRate, int channels, int bytesPerSample,
                            LVConstants.AudioRecordType type);

    void onAudioVolume(ArrayList<LVAudioVolume> volumes);

    /**
     * Unlike the other events, this one returns a long to the code that delivers the frame.
     */
    long onDisplayFrame(ByteBuffer buffer, int width, int height, int strideY, String userId, String sideInfo);

    void onEnterRoomComplete(int result, ArrayList<LVUser> users);

    void onError(int code);

    void onExitRoomComplete();

    void onKickOff(int reason, String roomId);

    void onPlayQualityUpdate(LVVideoStatistic statistic, String userId);

    /**
     * Takes the stream id as well as the user id, and puts state last, unlike
     * LVRTCCallback.onPlayStateUpdate(state, userId).
     */
    void onPlayStateUpdate(String streamId, String userId, int state);

    void onPublishQualityUpdate(LVVideoStatistic statistic);

    void onPublishStateUpdate(String streamId, int state);

    void onRemoveMember(String userId);

    void onRoomDisconnect(int reason);

    void onRoomReconnected();
}

package com.lanvitor.rtc.callback;

import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.entity.LVAudioVolume;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 房间回调. Room-state events arrive on the main looper; frames, audio, volumes and quality
 * statistics arrive on the engine's thread.
 */
public interface LVRTCCallback {
    void onKickOff(int reason, String roomId);

    /**
     * A remote I420 frame (Y, U and V back to back). Returns the delay from the sender, or 0.
     */
    long onDrawFrame(ByteBuffer buffer, int width, int height, int strideY, String userId, String sideInfo);

    void onPlayQualityUpdate(LVVideoStatistic statistic, String userId);

    void onPublishStateUpdate(int state);

    void onPlayStateUpdate(int state, String userId);

    void onAddRemoter(LVUser user);

    void onDeleteRemoter(String userId);

    void onPublishQualityUpdate(LVVideoStatistic statistic);

    void onAudioVolumeUpdate(ArrayList<LVAudioVolume> volumes);

    void onAudioMixStream(byte[] data, int size, int sampleRate, int channels, int bytesPerSample,
                          LVConstants.AudioRecordType type);

    void onRoomReconnected();

    void onMixComplete(boolean success);

    void onExitRoomComplete();

    void onRoomDisconnected(int reason);

    void onError(int code);

    String onMediaSideInfoInPublishVideoFrame();
}

package com.lanvitor.rtc.internal.audiomixing;

/**
 * 混音解码接口
 */
public interface IAudioDecoder {
    int adjustAudioMixingVolume(int volume);

    long getAudioMixingCurrentPosition();

    long getAudioMixingTotalLength();

    int getAudioMixingVolume();

    int pauseAudioMixing();

    int resumeAudioMixing();

    int setAudioMixingPosition(int seconds);

    int startAudioMixing(String filePath, boolean loopback, int replace);

    int stopAudioMixing();
}

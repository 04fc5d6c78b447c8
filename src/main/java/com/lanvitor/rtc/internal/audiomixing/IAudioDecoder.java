/*
 * Declares control of a mixing source: start from a file path with a replace flag and loop count,
 * pause, resume, stop, seek in milliseconds, volume, and position queries.
 */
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

    int setAudioMixingPosition(int positionMs);

    int startAudioMixing(String filePath, boolean replace, int loopCount);

    int stopAudioMixing();
}

/*
 * Describes the format of audio supplied from an outside source as a sample rate and a channel
 * count. The setters and the two-argument constructor store their values without checks.
 */
package com.lanvitor.rtc.entity;

/**
 * 设置外部音源采集的格式
 *
 */
public class LVExternalAudioConfig {
    public int sampleRate; //采样率
    public int channels; //声道数

    /**
     * The no-argument form gives 48000 samples per second on one channel.
     */
    public LVExternalAudioConfig() {
        sampleRate = 48000;
        channels = 1;
    }

    public LVExternalAudioConfig(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }
    public int getChannels() {
        return channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    public String toString() {
        return "LVExternalAudioConfig{" +
                "sampleRate=" + sampleRate +
                ", channels=" + channels +
                '}';
    }
}

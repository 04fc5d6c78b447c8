/*
 * Carries audio input settings: sample rate, channel count, bit depth, bitrate and frame type.
 * Setters return this for chaining.
 */
package com.cm.cmlivesdk.entity;

public class LMEngineAudioConfig {
    public int inputSampleRate;
    public int inputChannels;
    public int bits;
    public int audioBitrate;
    /**
     * PCM is the only frame type defined, and it is also the default.
     */
    public int audioFrameType = FrameType.PCM;

    /**
     * A fresh object, so sample rate, channels, bit depth and bitrate are all 0 and only the frame
     * type is set; the other fields still need to be set before use.
     */
    public static LMEngineAudioConfig getDefaultConfig() {
        return new LMEngineAudioConfig();
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public int getAudioFrameType() {
        return audioFrameType;
    }

    /**
     * Reads the field named bits.
     */
    public int getBitDepth() {
        return bits;
    }

    public int getInputChannels() {
        return inputChannels;
    }

    public int getInputSampleRate() {
        return inputSampleRate;
    }

    public LMEngineAudioConfig setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
        return this;
    }

    public LMEngineAudioConfig setAudioFrameType(int audioFrameType) {
        this.audioFrameType = audioFrameType;
        return this;
    }

    /**
     * Writes the field named bits, the same value getBitDepth returns.
     */
    public LMEngineAudioConfig setBitDepth(int bits) {
        this.bits = bits;
        return this;
    }

    public LMEngineAudioConfig setInputChannels(int inputChannels) {
        this.inputChannels = inputChannels;
        return this;
    }

    public LMEngineAudioConfig setInputSampleRate(int inputSampleRate) {
        this.inputSampleRate = inputSampleRate;
        return this;
    }

    @Override
    public String toString() {
        return "LMEngineAudioConfig{" +
                "inputSampleRate=" + inputSampleRate +
                ", inputChannels=" + inputChannels +
                ", bits=" + bits +
                ", audioBitrate=" + audioBitrate +
                ", audioFrameType=" + audioFrameType +
                '}';
    }

    /**
     * Integer constants for audioFrameType; PCM = 0 is the only one defined.
     */
    public static class FrameType {
        public static final int PCM = 0;

    }
}

package com.lanvitor.rtc.entity;

/**
 * 音量信息. Built by the native engine for the sound-level monitor; no Java code reads it.
 */
public class LVAudioVolume {
}

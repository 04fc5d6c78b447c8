/*
 * Holds one snapshot of publish or play quality in plain public int fields, each zero until it is
 * set.
 */
package com.lanvitor.rtc.entity;

/**
 * 推流或拉流的质量统计, filled by the native engine.
 */
public class LVVideoStatistic {
    public int videoRtt;
    public int audioRtt;
    public int videoLostPercent;
    public int audioLostPercent;
    public int audioBitratebps;
    public int videoBitratebps;
    public int frameWidth;
    public int frameHeight;
    public int videoFps;
}

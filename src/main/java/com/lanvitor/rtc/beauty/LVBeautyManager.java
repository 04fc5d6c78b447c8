package com.lanvitor.rtc.beauty;

import com.lanvitor.rtc.internal.filter.BeautyFilterManager;

/**
 * 美颜管理, the public face of the engine's beauty filter.
 */
public class LVBeautyManager {
    public final BeautyFilterManager mFilterManager;

    public LVBeautyManager(BeautyFilterManager filterManager) {
        mFilterManager = filterManager;
    }
}

package com.lanvitor.rtc.internal.entity;

import android.content.Context;

/**
 * 设备信息. Keeps the application context that device queries need.
 */
public class LVAndroidDeviceInfo {
    public static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }
}

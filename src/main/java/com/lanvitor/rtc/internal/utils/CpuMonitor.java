package com.lanvitor.rtc.internal.utils;

import android.content.Context;
import android.os.Build;

/**
 * CPU load sampling from /proc/stat, which apps can read only before Android 7.0.
 */
public class CpuMonitor {
    public final Context mContext;
    public long mLastIdle;
    public long mLastTotal;

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    public CpuMonitor(Context context) {
        mContext = context;
    }

    /**
     * Forgets the previous sample, so the next load is measured from scratch.
     */
    public synchronized void reset() {
        mLastIdle = 0;
        mLastTotal = 0;
    }
}

package com.lanvitor.rtc.internal.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time parts of log archive names.
 */
public class LVTimeUtils {
    public static String getDayTime() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    public static String getTime() {
        return new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
    }
}

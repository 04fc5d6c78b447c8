// Stand-in for the Xiaomi push client (not served). No Xiaomi push service runs on this machine,
// so a registration is recorded and never completes: getRegId stays null.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static String registeredAppId;
    public static int registerCount;

    public static void registerPush(Context context, String appId, String appKey) {
        registeredAppId = appId;
        registerCount++;
    }

    public static String getRegId(Context context) {
        return null;
    }
}

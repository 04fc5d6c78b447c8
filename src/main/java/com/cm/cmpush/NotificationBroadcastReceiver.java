/*
 * Turns a "notification cancelled" broadcast into a report to the push SDK. onReceive reads the
 * push id and the platform channel name from the intent extras. It defaults the channel name to
 * "mipush" when it is absent and maps it to a platform value through toPlatform. It reports with
 * code 3 only when a push id is present.
 */
package com.cm.cmpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cmcm.sdk.push.api.CMPushSDK;

public class NotificationBroadcastReceiver extends BroadcastReceiver {


    /**
     * Any name matching none of the four channel names falls back to XIAOMI.
     */
    public CMPushSDK.Platform toPlatform(String platform) {
        // The comparisons are called on the argument, so it must not be null; onReceive
        // substitutes a default before calling.
        if (platform.equals(CMPushSDK.Platform.XIAOMI.getChannel()))
            return CMPushSDK.Platform.XIAOMI;
        else if (platform.equals(CMPushSDK.Platform.HUAWEI.getChannel()))
            return CMPushSDK.Platform.HUAWEI;
        else if (platform.equals(CMPushSDK.Platform.OPPO.getChannel()))
            return CMPushSDK.Platform.OPPO;
        else if (platform.equals(CMPushSDK.Platform.VIVO.getChannel()))
            return CMPushSDK.Platform.VIVO;
        else
            return CMPushSDK.Platform.XIAOMI;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the cancel action is handled; any other action is ignored.
        if (intent.getAction().equals("com.cm.push.sdk.notification_cancelled")) {
            String pushid = intent.getStringExtra("pushid");
            String platformstr = intent.getStringExtra("platform");
            // With no platform extra, "mipush" is used, and toPlatform either matches it or falls
            // back to XIAOMI.
            if (platformstr == null) platformstr = "mipush";
            // Without a push id nothing is reported; the message id argument is passed as an empty
            // string.
            if (pushid != null)
                CMPushSDK.report(context,
                        3,
                        pushid,
                        "",
                        toPlatform(platformstr),
                        null,
                        null);
        }

    }
}

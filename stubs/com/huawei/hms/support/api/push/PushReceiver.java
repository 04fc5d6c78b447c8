// Stand-in for the Huawei HMS push kit's receiver base (the HMS SDK is not served). It turns the
// broadcasts that the HMS stand-in (HMSAgent) sends into the callbacks that subclasses override.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

public class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_MESSAGE = "com.huawei.android.push.intent.RECEIVE";
    public static final String ACTION_CLICK = "com.huawei.android.push.intent.CLICK";
    public static final String ACTION_STATE = "com.huawei.intent.action.PUSH_STATE";

    public enum Event {
        NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String action = intent.getAction();
        if (ACTION_TOKEN.equals(action)) {
            onToken(context, new String(bytes(intent, "device_token")), extras);
        } else if (ACTION_MESSAGE.equals(action)) {
            onPushMsg(context, bytes(intent, "msg_data"), extras);
        } else if (ACTION_CLICK.equals(action)) {
            onEvent(context, Event.NOTIFICATION_OPENED, extras);
        } else if (ACTION_STATE.equals(action)) {
            onPushState(context, intent.getBooleanExtra("push_state", false));
        }
    }

    /** HMS sends bytes; a String extra (as the start's broadcast command gives) is taken as UTF-8. */
    private static byte[] bytes(Intent intent, String key) {
        byte[] data = intent.getByteArrayExtra(key);
        String text = intent.getStringExtra(key);
        return data != null ? data : text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onPushState(Context context, boolean pushState) {
    }

    public void onToken(Context context, String token, Bundle extras) {
    }
}

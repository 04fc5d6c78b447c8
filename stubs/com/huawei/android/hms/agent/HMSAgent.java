// Stand-in for the HMS Agent kit and the HMS Core push service behind it (neither is served). After
// init and connect, getToken answers the handler and delivers the device's token as HMS does: a
// broadcast to the app's HMS push receiver. The token is issued once and kept, like a device keeps it.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.push.TokenResp;
import com.huawei.hms.support.api.push.PushReceiver;
import com.huawei.hms.support.api.push.TokenResult;

import java.util.UUID;

public final class HMSAgent {
    /** Result code of a call made before init and connect. */
    public static final int NOT_CONNECTED = -1005;

    private static Application application;
    private static boolean connected;

    public static boolean init(Application app) {
        application = app;
        connected = false;
        return true;
    }

    public static void connect(Activity activity, ConnectHandler handler) {
        connected = application != null;
        if (handler != null) {
            handler.onConnect(connected ? 0 : NOT_CONNECTED);
        }
    }

    public static final class Push {
        public static void getToken(GetTokenHandler handler) {
            if (!connected) {
                handler.onResult(NOT_CONNECTED, new TokenResult(new Status(NOT_CONNECTED, "not connected"), null));
                return;
            }
            Context context = application;
            SharedPreferences store = context.getSharedPreferences("hms_core_standin", Context.MODE_PRIVATE);
            String token = store.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                store.edit().putString("token", token).apply();
            }
            handler.onResult(0, new TokenResult(new Status(0, "success"), new TokenResp(token)));
            Intent intent = new Intent(PushReceiver.ACTION_TOKEN);
            intent.setPackage(context.getPackageName());
            intent.putExtra("device_token", token.getBytes());
            context.sendBroadcast(intent);
        }
    }
}

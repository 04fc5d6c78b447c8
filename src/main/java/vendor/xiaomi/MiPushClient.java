package vendor.xiaomi;

import android.content.Context;

import com.cmcm.sdk.push.PushSdk;

import app.push.config.PushConfig;

/**
 * The Xiaomi channel: registers with the Xiaomi push client using cmpush_config's app id and key.
 */
public class MiPushClient extends PushSdk {
    @Override
    public void register(Context context) {
        PushConfig config = PushConfig.getInstance(context);
        com.xiaomi.mipush.sdk.MiPushClient.registerPush(context, config.getXiaomiAppId(), config.getXiaomiAppKey());
    }

    @Override
    public void onTokenChanged(Context context, String regId) {
        this.regId = regId;
    }
}

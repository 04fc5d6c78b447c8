package vendor.vivo;

import android.content.Context;

import com.cmcm.sdk.push.PushSdk;

import push.util.Logger;

/**
 * The vivo channel. This app ships no vivo push client, so registering only logs.
 */
public class VivoPushClient extends PushSdk {
    @Override
    public void register(Context context) {
        Logger.info("no vivo push client in this app");
    }

    @Override
    public void onTokenChanged(Context context, String regId) {
        this.regId = regId;
    }
}

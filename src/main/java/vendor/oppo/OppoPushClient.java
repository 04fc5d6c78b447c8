package vendor.oppo;

import android.content.Context;

import com.cmcm.sdk.push.PushSdk;

import push.util.Logger;

/**
 * The OPPO channel. This app ships no OPPO push client, so registering only logs.
 */
public class OppoPushClient extends PushSdk {
    @Override
    public void register(Context context) {
        Logger.info("no OPPO push client in this app");
    }

    @Override
    public void onTokenChanged(Context context, String regId) {
        this.regId = regId;
    }
}

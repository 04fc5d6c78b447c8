package vendor.xiaomi;

import android.content.Context;

/**
 * The Xiaomi registration of this device, as the Xiaomi push client keeps it.
 */
public class MiPushHelper {
    public static MiPushHelper instance;
    public Context context;

    public static synchronized MiPushHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MiPushHelper();
        }
        instance.context = context;
        return instance;
    }

    public String getRegId() {
        return com.xiaomi.mipush.sdk.MiPushClient.getRegId(context);
    }
}

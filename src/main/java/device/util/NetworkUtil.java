package device.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The type of the active network: a ConnectivityManager.TYPE_* value, or -1 when none is
 * connected.
 */
public class NetworkUtil {

    public static final int TYPE_NONE = -1;

    public static Context appContext;

    public static void init(Context context) {
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext();
        }
    }

    public static int getNetworkType(Context context) {
        Context c = context != null ? context : appContext;
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected() ? info.getType() : TYPE_NONE;
        } catch (Exception e) {
            return TYPE_NONE;
        }
    }
}

package push.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.cmcm.sdk.push.api.CMPushCommandMessage;
import com.cmcm.sdk.push.api.CMPushSDK;
import com.cmcm.sdk.push.api.CMPushSDKReceiver;

import cm.push.huawei.HuaweiPushStore;
import vendor.xiaomi.MiPushHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Network state, form encoding of the report parameters, and the command broadcast.
 */
public class NetworkUtils {
    /** The device parameters' names: extras under these names are sent as "ext_" + name. */
    public static final List<String> EXT_KEYS = Arrays.asList("appflag", "versioncode", "versionname",
            "osversion", "pushversion", "brand", "model", "aid", "timezone", "channel", "applang", "network",
            "language", "mcc", "mnc", "buildnum", "pkg");

    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Appends the type of the connected network ("wifi", "mobile", ...); nothing when offline. */
    @SuppressWarnings("deprecation")
    public static void appendNetworkType(Context context, StringBuilder network) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            String type = info.getTypeName();
            network.append(type == null ? String.valueOf(info.getType()) : type.toLowerCase());
        }
    }

    /** Broadcasts the command's result to the receiver class, as the SDK's other messages go. */
    public static void dispatchCommand(Context context, CMPushCommandMessage msg) {
        Intent intent = new Intent(CMPushSDKReceiver.ACTION_COMMAND_RESULT);
        String className = CMPushSDK.getReceiverClass();
        if (!TextUtils.isEmpty(className) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setComponent(new ComponentName(context.getPackageName(), className));
        }
        intent.setPackage(context.getPackageName());
        intent.putExtra("message", msg);
        context.sendBroadcast(intent);
    }

    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /** "&k=v" for each entry, encoded; "" for null. */
    public static String encodeParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = EXT_KEYS.contains(entry.getKey()) ? "ext_" + entry.getKey() : entry.getKey();
                sb.append('&').append(key).append('=').append(encode(entry.getValue()));
            }
        }
        return sb.toString();
    }

    public static Collection<String> getExtKeys() {
        return EXT_KEYS;
    }

    /**
     * True when the fragment (e.g. "&brand=x") stands in the query only as the start of a longer
     * value, so the value has changed.
     */
    public static boolean containsParam(String query, String fragment) {
        int at = query.indexOf(fragment);
        while (at >= 0) {
            int end = at + fragment.length();
            if (end == query.length() || query.charAt(end) == '&') {
                return false;
            }
            at = query.indexOf(fragment, at + 1);
        }
        return true;
    }

    /** The app's extras, then the caller's, encoded; the caller's win on the same key. */
    public static String encodeExtras(HashMap<String, String> extras, Map<String, String> more) {
        HashMap<String, String> all = new HashMap<String, String>();
        if (extras != null) {
            all.putAll(extras);
        }
        if (more != null) {
            all.putAll(more);
        }
        return encodeParams(all);
    }

    public static boolean isOlderThan(long time, int hours) {
        return Math.abs(System.currentTimeMillis() - time) >= hours * 3600000L;
    }

    /** The vendor tokens of this device, one "&<channel>_regid=" each. */
    public static void appendDeviceParams(Context context, StringBuilder sb) {
        for (String channel : new String[] {"huawei", "mipush"}) {
            String regId = getRegId(context, channel);
            if (!TextUtils.isEmpty(regId)) {
                sb.append('&').append(channel).append("_regid=").append(encode(regId));
            }
        }
    }

    /** The token of the platform that got the push. */
    public static void appendAppParams(Context context, StringBuilder sb, String platform) {
        String regId = getRegId(context, platform);
        if (!TextUtils.isEmpty(regId)) {
            sb.append("&regid=").append(encode(regId));
        }
    }

    private static String getRegId(Context context, String channel) {
        if ("huawei".equals(channel)) {
            HuaweiPushStore store = HuaweiPushStore.getInstance(context);
            return store == null ? null : store.getRegId();
        } else if ("mipush".equals(channel)) {
            return MiPushHelper.getInstance(context).getRegId();
        }
        return null;
    }
}

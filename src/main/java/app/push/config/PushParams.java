/*
 * Collects app and device values from DeviceInfo, CMPushSDK and the context and renders them as
 * "&key=value" query fragments. buildParams returns the full string built from buildBaseParams
 * plus carrier, build and package values and the stored login binding. buildQuery appends the same
 * values into a caller's StringBuilder while comparing each pair with a previous query, returning
 * the key of the first pair that counts as changed, or "" when none does; buildExtraQuery adds
 * caller-supplied parameters to that comparison. A value equal to "PARAM_ERROR" from DeviceInfo
 * drops its key, while empty values drop only the optional keys.
 */
package app.push.config;

import android.content.Context;
import android.text.TextUtils;

import com.cmcm.sdk.push.api.CMPushSDK;

import push.util.DeviceInfo;
import push.util.NetworkUtils;

import push.core.PushPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PushParams {

    public String appLang = "";
    public String appLangOverride;
    /**
     * Replaced on each PushState.getParams call, so the DeviceInfo lookups use the most recent
     * caller's context.
     */
    public Context context;
    public String channel = "";
    /**
     * Compared against the previous query in buildQuery but not appended to its result.
     */
    public HashMap<String, String> extras;

    public PushParams(Context ctx) {

        this.context = ctx;
    }

    public String getAppLang() {
        return this.appLang;
    }

    public void setExtras(HashMap<String, String> extras) {
        this.extras = extras;
    }

    /**
     * Runs buildQuery, then checks extraParams the same way, but never appends them to result. Keys
     * listed in NetworkUtils.getExtKeys() get an "ext_" prefix. The result is empty when nothing
     * differs from query.
     */
    public String buildExtraQuery(String query, StringBuilder result, Map<String, String> extraParams) {

        // firstKey starts as buildQuery's answer, so extraParams can only decide the result when
        // no standard, binding or extras key counted as changed; query must not be null.
        String firstKey = buildQuery(query, result, extraParams);

        if (extraParams != null && extraParams.size() > 0) {
            Iterator<Map.Entry<String, String>> it = extraParams.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> item = it.next();
                String key = item.getKey();
                String value = item.getValue();
                String joined;
                if (NetworkUtils.getExtKeys().contains(key)) {
                    joined = "&ext_" + key + "=" + NetworkUtils.encode(value);
                    key = "ext_" + key;
                } else {
                    joined = "&" + key + "=" + NetworkUtils.encode(value);
                }
                // The non-short-circuit & evaluates the left side for every entry, but only the
                // first qualifying key is kept while firstKey is still empty.
                if ((!query.contains(joined) || NetworkUtils.containsParam(query, joined)) & TextUtils.isEmpty(firstKey)) {
                    firstKey = key;
                }
            }
        }
        return firstKey;
    }

    public String getAppLangOverride() {
        return appLangOverride;
    }


    public String getBrand() {

        return DeviceInfo.getBrand(context);
    }

    public String getBuildNum() {
        return DeviceInfo.getBuildNum(context);
    }

    public String getChannel() {
        return channel;
    }

    public HashMap<String, String> getExtras() {
        return this.extras;
    }

    public String getDeviceId() {

        return DeviceInfo.getDeviceId(context);
    }


    public String getMcc() {
        return DeviceInfo.getMcc(context);
    }

    public String getMnc() {
        return DeviceInfo.getMnc(context);
    }

    public String getModel() {
        return DeviceInfo.getModel(context);
    }

    public String getNetwork() {
        return DeviceInfo.getNetwork(context);
    }

    public String getOsVersion() {

        return DeviceInfo.getOsVersion(context);
    }

    public String getPackageName() {

        return context.getPackageName();
    }

    public String getPushVersion() {

        return CMPushSDK.getVersion();
    }

    public String getTimezone() {

        return DeviceInfo.getTimezone();
    }

    public String getVersionCode() {
        return DeviceInfo.getAppVersion(context, false);
    }

    public String getVersionName() {
        return DeviceInfo.getAppVersion(context, true);
    }

    public String getExtrasEncoded() {
        return NetworkUtils.encodeParams(this.getExtras());
    }

    /**
     * Keys with a "PARAM_ERROR" check are still sent when the value is null or empty, as "&key=",
     * whereas keys with an isEmpty check are omitted then; the device id is sent under the key
     * "language".
     */
    public String buildBaseParams() {
        StringBuilder sb = new StringBuilder();
        String value = this.getVersionCode();
        if (!TextUtils.isEmpty(value)) {
            sb.append("&versioncode=");
            sb.append(NetworkUtils.encode(value));
        }
        value = this.getVersionName();
        if (!TextUtils.isEmpty(value)) {
            sb.append("&versionname=");
            sb.append(NetworkUtils.encode(value));
        }
        value = this.getOsVersion();
        if (!"PARAM_ERROR".equals(value)) {
            sb.append("&osversion=");
            sb.append(value == null ? "" : NetworkUtils.encode(value));
        }

        value = this.getPushVersion();
        sb.append("&pushversion=");
        sb.append(NetworkUtils.encode(value));
        value = this.getBrand();
        if (!"PARAM_ERROR".equals(value)) {
            sb.append("&brand=");
            sb.append(value == null ? "" : NetworkUtils.encode(value));
        }
        value = this.getModel();
        if (!"PARAM_ERROR".equals(value)) {
            sb.append("&model=");
            sb.append(value == null ? "" : NetworkUtils.encode(value));
        }
        value = this.getAid();
        if (!"PARAM_ERROR".equals(value)) {
            sb.append("&aid=");
            sb.append(value == null ? "" : NetworkUtils.encode(value));
        }
        value = this.getTimezone();
        if (!"PARAM_ERROR".equals(value)) {
            sb.append("&timezone=");
            sb.append(value == null ? "" : NetworkUtils.encode(value));
        }

        value = this.getChannel();
        if (!TextUtils.isEmpty(value)) {
            sb.append("&channel=");
            sb.append(NetworkUtils.encode(value));
        }

        value = this.getAppLang();
        if (!TextUtils.isEmpty(value)) {
            sb.append("&applang=");
            sb.append(NetworkUtils.encode(value));
        }

        value = this.getNetwork();
        if (!TextUtils.isEmpty(value)) {
            sb.append("&network=");
            sb.append(NetworkUtils.encode(value));
        }

        value = this.getDeviceId();
        if (!"PARAM_ERROR".equals(value)) {
            sb.append("&language=");
            sb.append(NetworkUtils.encode(value));
        }

        return sb.toString();
    }

    /**
     * The stored binding string is appended as stored, without re-encoding, after base parameters,
     * mcc, mnc, buildnum and pkg.
     */
    public String buildParams() {
        StringBuilder sb = new StringBuilder();
        String value = this.getMcc();
        if (!"PARAM_ERROR".equals(value)) {
            sb.append("&mcc=");
            sb.append(value == null ? "" : NetworkUtils.encode(value));
        }

        value = this.getMnc();
        if (!"PARAM_ERROR".equals(value)) {
            sb.append("&mnc=");
            sb.append(value == null ? "" : NetworkUtils.encode(value));
        }

        value = this.getBuildNum();
        if (!"PARAM_ERROR".equals(value)) {
            sb.append("&buildnum=");
            sb.append(value == null ? "" : NetworkUtils.encode(value));
        }

        value = this.getPackageName();
        if (!TextUtils.isEmpty(value)) {
            sb.append("&pkg=");
            sb.append(NetworkUtils.encode(value));
        }

        String bind_device = PushPreferences.getInstance(context).getString("push_sdk_bind_login", "");

        return buildBaseParams() + sb.toString() + bind_device;
    }

    public String getAid() {

        return DeviceInfo.getAid(context);
    }

    /**
     * Appends every current value to result and returns the first changed key in call order, for
     * example "versionname" when only the version name differs from query. network, mcc and mnc
     * are appended but never compared, so a change in them alone yields ""; unlike
     * buildBaseParams, empty mcc and mnc are skipped here.
     */
    public String buildQuery(String query, StringBuilder result, Map<String, String> extraParams) {

        String firstKey = "";
        firstKey = appendOptionalParam(firstKey, getVersionCode(), "versioncode", result, query);
        firstKey = appendOptionalParam(firstKey, getVersionName(), "versionname", result, query);
        firstKey = appendParam(firstKey, getOsVersion(), "osversion", result, query);
        firstKey = appendOptionalParam(firstKey, getPushVersion(), "pushversion", result, query);
        firstKey = appendParam(firstKey, getBrand(), "brand", result, query);
        firstKey = appendParam(firstKey, getModel(), "model", result, query);
        firstKey = appendParam(firstKey, getAid(), "aid", result, query);
        firstKey = appendParam(firstKey, getTimezone(), "timezone", result, query);
        firstKey = appendOptionalParam(firstKey, getChannel(), "channel", result, query);

        String network = this.getNetwork();
        if (!TextUtils.isEmpty(network)) {
            result.append("&").append("network").append("=").append(NetworkUtils.encode(network));
        }

        firstKey = appendOptionalParam(firstKey, getAppLang(), "applang", result, query);
        firstKey = appendParam(firstKey, getDeviceId(), "language", result, query);

        String mcc = getMcc();
        if (!TextUtils.isEmpty(mcc) && !"PARAM_ERROR".equals(mcc)) {
            result.append("&").append("mcc").append("=").append(NetworkUtils.encode(mcc));
        }

        String mnc = getMnc();
        if (!TextUtils.isEmpty(mnc) && !"PARAM_ERROR".equals(mnc)) {
            result.append("&").append("mnc").append("=").append(NetworkUtils.encode(mnc));
        }

        firstKey = appendParam(firstKey, getBuildNum(), "buildnum", result, query);
        firstKey = appendOptionalParam(firstKey, getPackageName(), "pkg", result, query);
        // Runs after all device keys, so its "bind_device" or "unBind_device" result can override
        // a key found earlier.
        firstKey = appendBindState(firstKey, result, query);

        // Each extra is checked under its sent name, "ext_" plus the key for keys listed by
        // NetworkUtils.getExtKeys().
        if (this.extras != null && extras.size() > 0) {
            Iterator<Map.Entry<String, String>> it = extras.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> item = it.next();
                String key = item.getKey();
                String value = item.getValue();
                String joined;
                String name;
                if (NetworkUtils.getExtKeys().contains(key)) {
                    joined = "&ext_" + key + "=" + NetworkUtils.encode(value);
                    name = "ext_" + key;
                } else {
                    joined = "&" + key + "=" + NetworkUtils.encode(value);
                    name = key;
                }
                boolean firstDiff = (!query.contains(joined) || NetworkUtils.containsParam(query, joined)) & TextUtils.isEmpty(firstKey);
                // extras that the caller passes itself are left out
                if (firstDiff && (extraParams == null || !extraParams.containsKey(key))) {
                    firstKey = name;
                }
            }
        }

        return firstKey;
    }

    /**
     * Encodes value, or uses "" for null, and always appends the pair unless value is
     * "PARAM_ERROR"; the pair counts as changed when query lacks the exact text "&key=value" or
     * NetworkUtils.containsParam(query, joined) reports it.
     */
    public final String appendParam(String firstKey, String value, String key, StringBuilder result, String query) {
        if (!"PARAM_ERROR".equals(value)) {
            value = value == null ? "" : NetworkUtils.encode(value);
            String joined = "&" + key + "=" + value;
            boolean firstDiff = (!query.contains(joined) || NetworkUtils.containsParam(query, joined)) & TextUtils.isEmpty(firstKey);
            if (firstDiff) {
                firstKey = key;
            }
            result.append(joined);
        }
        return firstKey;
    }

    /**
     * Same comparison as appendParam, but an empty or null value skips both the append and the
     * check.
     */
    public final String appendOptionalParam(String firstKey, String value, String key, StringBuilder result, String query) {
        if (!TextUtils.isEmpty(value)) {
            value = NetworkUtils.encode(value);
            String joined = "&" + key + "=" + value;
            boolean firstDiff = (!query.contains(joined) || NetworkUtils.containsParam(query, joined)) & TextUtils.isEmpty(firstKey);
            if (firstDiff) {
                firstKey = key;
            }
            result.append(joined);
        }
        return firstKey;
    }

    // Appends the stored login binding parameters
    public final String appendBindState(String firstKey, StringBuilder result, String query) {
        // Parses the stored string, for example "&login_token=abc&uid=7", by splitting on "&" and
        // then "=": pieces without "=" are skipped, "k=" gives an empty value, and in "k=a=b" only
        // "a" is used. Each pair is re-encoded through appendParam.
        String bind_device = PushPreferences.getInstance(context).getString("push_sdk_bind_login", "");
        if (!TextUtils.isEmpty(bind_device)) {
            String[] params = bind_device.split("&");
            for (String param : params) {
                if (!TextUtils.isEmpty(param) && param.contains("=")) {
                    String[] items = param.split("=");
                    if (items.length > 1) {
                        firstKey = appendParam(firstKey, items[1], items[0], result, query);
                    } else {
                        firstKey = appendParam(firstKey, "", items[0], result, query);
                    }
                }
            }
            // Any non-empty firstKey, including one found before this method, becomes
            // "bind_device" when a binding is stored.
            if (!TextUtils.isEmpty(firstKey)) {
                firstKey = "bind_device";
            }
        } else {
            // With no binding stored but a login token in the previous query, the result becomes
            // "unBind_device" regardless of earlier differences.
            if (query.contains("login_token=")) {
                firstKey = "unBind_device";
            }
        }
        return firstKey;
    }

    public void setAppLangOverride(String appLangOverride) {
        this.appLangOverride = appLangOverride;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}

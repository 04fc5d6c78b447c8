/*
 * Loads push settings once from the asset "cmpush_config", a JSON object holding an app flag, a
 * domestic and an overseas base URL, and ids and keys per push platform. The shared instance from
 * getInstance(context) reads the asset in its constructor; the server chosen later through
 * setServer decides which base URL the register and feedback URLs are built on. getFeedbackUrl
 * polls for that choice for up to ten seconds, so it must not run on a thread that cannot block.
 * Missing sections leave the platform fields null, and missing string keys become empty strings.
 */
package app.push.config;

import android.content.Context;

import com.cmcm.sdk.push.api.CMPushSDK;

import push.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class PushConfig {

    /**
     * Stays null until getInstance is called with a non-null context.
     */
    public static PushConfig instance;

    public String appFlag;
    public PlatformConfig huawei;
    public PlatformConfig gcm;
    public PlatformConfig oppo;
    public PlatformConfig xiaomi;
    public String domesticUrl;
    public String overseasUrl;

    /**
     * Becomes true once the asset was read and passed to parseConfig, even if its JSON could not
     * be parsed, because parseConfig catches its own errors; a failed asset read leaves it false
     * so a later loadConfig retries.
     */
    public boolean loaded = false;

    /**
     * Volatile so the polling loop in getFeedbackUrl sees a server set from another thread.
     */
    public volatile CMPushSDK.Server server;

    public PushConfig(Context context) {

        loadConfig(context);
    }

    /**
     * Returns null when no instance exists yet and context is null.
     */
    public synchronized static PushConfig getInstance(Context context) {

        if (instance == null && context != null) {
            instance = new PushConfig(context);
        }

        return instance;
    }

    public void setServer(CMPushSDK.Server server) {
        this.server = server;
    }

    /**
     * Null when the config has no "xiaomi" section, an empty string when the section lacks
     * "appkey".
     */
    public String getXiaomiAppKey() {

        if (xiaomi == null) {
            return null;
        }
        return xiaomi.appKey;
    }


    public String getOppoAppKey() {

        if (oppo == null) {
            return null;
        }
        return oppo.appKey;
    }

    public String getOppoAppSecret() {

        if (oppo == null) {
            return null;
        }
        return oppo.appSecret;
    }

    public String getAppFlag() {
        return appFlag;
    }

    /**
     * Unlike getFeedbackUrl this does not wait: with no server set it returns an empty string at
     * once.
     */
    public String getServerUrl() {

        if (server == CMPushSDK.Server.DOMESTIC) {
            return domesticUrl + "/rpc/device/register";
        } else if (server == CMPushSDK.Server.OVERSEAS) {
            return overseasUrl + "/rpc/device/register";
        }
        return "";
    }

    public String getFeedbackUrl() {

        // waits up to 20 * 500 ms for the server to be set
        int i = 0;
        // The check i++ < 20 compares before incrementing, so at most 20 sleeps run and the log
        // shows i from 1 to 20; an interrupt only prints its trace and the loop goes on.
        while (server == null && i++ < 20) {
            Logger.log("serverFlag:" + server + "   i:" + i);
            try {
                java.lang.Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

        }

        // If the server is still unset after the wait, an empty string is returned.
        if (server == CMPushSDK.Server.DOMESTIC) {
            return domesticUrl + "/rpc/feedback/android";
        } else if (server == CMPushSDK.Server.OVERSEAS) {
            return overseasUrl + "/rpc/feedback/android";
        }
        return "";
    }

    public boolean isLoaded() {

        return loaded;
    }

    /**
     * Reads the whole asset into memory in 1024-byte chunks and decodes it with the platform
     * default charset; any exception, such as a missing asset, is ignored.
     */
    public final void loadConfig(Context context) {

        if (!isLoaded() && context != null) {
            try {
                InputStream inStream = context.getAssets().open("cmpush_config");
                byte[] buffer = new byte[1024];
                int len = -1;
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                // read returns -1 at the end of the stream, which ends the loop.
                while ((len = inStream.read(buffer)) > 0) {
                    content.write(buffer, 0, len);
                }
                inStream.close();
                String data = content.toString();
                parseConfig(data);
                loaded = true;
            } catch (Exception e) {

            }
        }
    }

    public String getXiaomiAppId() {

        if (xiaomi == null) {
            return null;
        }
        return xiaomi.appId;
    }

    /**
     * Invalid JSON fails in the JSONObject constructor and leaves every field unchanged; a
     * platform object is only replaced when its section is present, and the "gcm" section stores
     * its "sendid" value in appId.
     */
    public final void parseConfig(String data) {

        if (data == null || data.length() == 0) {
            return;
        }

        try {
            JSONObject obj = new JSONObject(data);
            this.appFlag = obj.optString("appflag");

            this.domesticUrl = obj.optString("domesticurl");
            this.overseasUrl = obj.optString("overseasurl");
            JSONObject gcmJson = obj.optJSONObject("gcm");
            if (gcmJson != null) {
                gcm = new PlatformConfig();
                gcm.appId = gcmJson.optString("sendid");
            }
            JSONObject xiaomiJson = obj.optJSONObject("xiaomi");
            if (xiaomiJson != null) {
                xiaomi = new PlatformConfig();
                xiaomi.appId = xiaomiJson.optString("appid");
                xiaomi.appKey = xiaomiJson.optString("appkey");
            }
            JSONObject oppoJson = obj.optJSONObject("oppo");
            if (oppoJson != null) {
                oppo = new PlatformConfig();
                oppo.appId = oppoJson.optString("appid");
                oppo.appKey = oppoJson.optString("appkey");
                oppo.appSecret = oppoJson.optString("appsecret");
            }
            JSONObject huaweiJson = obj.optJSONObject("huawei");
            if (huaweiJson != null) {
                huawei = new PlatformConfig();
                huawei.appId = huaweiJson.optString("appid");
                huawei.appKey = huaweiJson.optString("appkey");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner, not static, so each instance keeps a reference to its PushConfig; appSecret is only
     * filled for the "oppo" section.
     */
    public class PlatformConfig {

        public String appId;
        public String appKey;
        public String appSecret;
    }
}

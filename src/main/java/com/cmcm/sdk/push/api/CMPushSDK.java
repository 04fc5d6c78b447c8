/*
 * Exposes the push SDK through static state and calls: global flags and the receiver class name,
 * the per-platform start in init, and feedback reports. init sets the server on PushConfig, gives
 * ReportManager the application context and starts its listening, then walks the platform map and
 * hands each chosen platform's channel name to the message handler. A Huawei platform first has
 * the HMS agent initialized and connected. report forwards feedback to push.report.ReportManager
 * under the platform's channel name. The static fields are shared by the whole process, so the
 * value written last is what every reader sees.
 */
package com.cmcm.sdk.push.api;

import android.app.Application;
import android.content.Context;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;

import app.push.config.PushConfig;
import app.push.config.PushParams;
import app.push.config.PushState;
import cm.push.huawei.HmsUtils;
import push.callback.ResultCallback;
import push.core.ReportManager;
import push.util.Logger;

import java.util.Map;

/**
 * Facade of the push SDK: settings, start of the vendor channels and feedback reports.
 */
public class CMPushSDK {
    public static final String VERSION = "1.0.0";

    public enum Platform {
        /**
         * Each platform maps to the channel string used downstream, which need not match its own
         * name, e.g. XIAOMI gives "mipush".
         */
        XIAOMI("mipush"), HUAWEI("huawei"), OPPO("oppo"), VIVO("vivo");

        private final String channel;

        Platform(String channel) {
            this.channel = channel;
        }

        /** The channel name that the receivers and push.core.ReportManager use. */
        public String getChannel() {
            return channel;
        }
    }

    public enum State {
        /**
         * In init, ON always registers a platform. AUTO registers only HUAWEI, and only when
         * HmsUtils reports Huawei push as available. OFF never registers.
         */
        ON, AUTO, OFF
    }

    public enum Server {
        DOMESTIC, OVERSEAS
    }

    public static boolean debug;
    public static boolean sdkStorageEnabled;
    public static String receiverClass;

    public static void setDebug(boolean value) {
        debug = value;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setReceiverClass(String className) {
        receiverClass = className;
    }

    /** The receiver class that the SDK's broadcasts name. */
    public static String getReceiverClass() {
        return receiverClass;
    }

    /** The SDK version. */
    public static String getVersion() {
        return VERSION;
    }

    public static boolean isSdkStorageEnabled() {
        return sdkStorageEnabled;
    }

    public static PushParams getParams(Context context) {
        return PushState.getInstance().getParams(context);
    }

    /**
     * Sets the server, starts the report listeners and registers each platform that is ON, or AUTO
     * and available on this device.
     */
    public static void init(Application app, Map<Platform, State> platforms, Server server) {
        PushConfig config = PushConfig.getInstance(app);
        // Because of this guard, a null config only skips the server choice; reporting and the
        // platform loop below still run.
        if (config != null) {
            config.setServer(server);
        }
        // The context and listening are set up once per init call, before any platform's channel
        // is handed to the message handler.
        ReportManager.getInstance().setContext(app);
        ReportManager.getInstance().startListening(app);
        for (Map.Entry<Platform, State> entry : platforms.entrySet()) {
            Platform platform = entry.getKey();
            boolean huawei = platform == Platform.HUAWEI;
            // Example: {HUAWEI: AUTO} on a device without Huawei push is skipped. {OPPO: AUTO} is
            // skipped on any device, since the AUTO branch only tests Huawei.
            if (entry.getValue() == State.ON || (entry.getValue() == State.AUTO && huawei && HmsUtils.isHuaweiPushAvailable(app))) {
                if (huawei) {
                    // The connect result is only logged, and nothing here checks it before the
                    // handle call below runs for this channel.
                    HmsUtils.installLogBridge();
                    HMSAgent.init(app);
                    HMSAgent.connect(null, new ConnectHandler() {
                        @Override
                        public void onConnect(int rst) {
                            Logger.debug("HMS connect: " + rst);
                        }
                    });
                }
                ReportManager.getMessageHandler().handle(app, platform.getChannel());
            }
        }
    }

    /** Feedback for a push: action 1 shown, 2 clicked, 3 dismissed, 4 pass-through handled. */
    public static void report(Context context, int action, String pushid, String msgid, Platform platform, Map<String, String> extras, ResultCallback callback) {
        // platform must be non-null because its channel is read here; the two arguments not
        // supplied by the caller are passed as null and -1.
        push.report.ReportManager.getInstance().reportAction(context, action, pushid, msgid, null, platform.getChannel(), -1, extras, callback);
    }
}

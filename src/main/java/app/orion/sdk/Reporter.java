package app.orion.sdk;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import app.anr.ActivityTracker;
import app.anr.AnrWatchdog;
import app.config.DefaultConfig;
import app.crash.CrashCallback;
import app.crash.CrashParserManager;
import device.util.AppInfo;
import device.util.DebugLog;
import orion.hawk.OrionHawk;

/**
 * The crash SDK's entry: setup starts crash capture, the ANR watchdog, activity tracking and the
 * DropBox parsers' callback; the setters keep the values that reports carry.
 */
public final class Reporter {

    public static volatile String model;
    public static volatile String clientId;
    public static AnrWatchdog anrWatchdog;

    public static void reportException(Throwable throwable, Bundle bundle) {
        OrionHawk.reportThrowable(throwable, bundle);
    }

    public static void setModel(String model) {
        Reporter.model = model;
    }

    public static void setChannel(String channel) {
        AppInfo.setChannel(channel);
    }

    public static void setDebug(boolean debug) {
        DebugLog.setDebug(debug);
    }

    /**
     * Starts everything once; later calls only update the client id.
     */
    public static synchronized void setup(Context context, String clientId) {
        Reporter.clientId = clientId;
        if (anrWatchdog != null) {
            return;
        }
        Context app = context.getApplicationContext();
        OrionHawk.getInstance(app);

        CrashCallback callback = new CrashCallback();
        callback.init(app, new DefaultConfig());
        CrashParserManager.getInstance().listener = callback;

        if (app instanceof Application) {
            ActivityTracker.getInstance().register((Application) app);
        }

        anrWatchdog = new AnrWatchdog();
        anrWatchdog.init(app, new DefaultConfig());
    }
}

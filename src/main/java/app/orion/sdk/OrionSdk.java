package app.orion.sdk;

import android.content.Context;

import app.support.PublicData;
import e.b.a.k.callback.ReportCallback;
import e.b.a.k.report.AnalyticsReporter;
import sdk.client.core.AppHolder;
import sdk.client.core.SdkConfig;

/**
 * The analytics SDK's entry: initialize starts it, getLogger reports events.
 */
public final class OrionSdk {

    public static AnalyticsReporter logger;

    /**
     * The public data is prepared again on each call; the reporter, with its threads and timer, is
     * built once, after the interval is set, since its scheduler reads it.
     */
    public static synchronized void initialize(Context context, long reportInterval, ReportCallback callback) {
        Context app = context.getApplicationContext();
        AppHolder.setContext(app);
        SdkConfig.reportInterval = reportInterval;
        PublicData.prepare(app, callback);
        if (logger == null) {
            logger = new AnalyticsReporter(app);
        }
    }

    public static AnalyticsReporter getLogger() {
        return logger;
    }
}

/*
 * Builds form-encoded report bodies for registration-id reports and push action feedback and posts
 * them through HttpReporter on a background thread. A lazily created singleton owns a
 * single-thread executor, so reports queued on one instance run one after another in submission
 * order. reportRegId reads PushPreferences to skip a report when the stored parameter snapshot is
 * unchanged and recent. It then records the result and time of each attempt for the next call.
 * Both methods finish by passing a boolean to the optional ResultCallback on the executor thread.
 */
package push.report;

import android.content.Context;
import android.text.TextUtils;

import com.cmcm.sdk.push.api.CMPushSDK;

import push.callback.ResultCallback;
import push.core.PushPreferences;
import app.push.config.PushConfig;
import app.push.config.PushParams;
import app.push.config.PushState;
import push.util.Logger;
import push.util.NetworkUtils;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReportManager {
    /**
     * volatile is needed for the double-checked locking below, so no thread sees a partly
     * constructed instance.
     */
    public static volatile ReportManager instance;
    public ExecutorService executor = null;

    public ReportManager() {
        // A single worker thread serialises every task of this instance, so the blocking HTTP
        // posts never overlap.
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * The first check avoids locking once the instance exists. The second check, inside the lock,
     * stops two threads that both saw null from each creating an instance.
     */
    public static ReportManager getInstance() {
        if (instance == null) {
            synchronized (ReportManager.class) {
                if (instance == null)
                    instance = new ReportManager();
            }
        }
        return instance;
    }

    /**
     * 上报regid
     *
     * @param context    上下文
     * @param event      event
     * @param mapExtends map
     * @param reportType 上报类型
     * @param callback   callback
     */
    public void reportRegId(final Context context, final String event, final Map<String, String> mapExtends, final int reportType, final ResultCallback callback) {
        // All work, including preference reads and the blocking post, runs on the executor thread,
        // and this method returns at once.
        executor.execute(new Runnable() {
            @Override
            public void run() {

                Logger.log("reportRegidExt event:" + event + "  reportType:" + reportType);
                StringBuilder body = new StringBuilder();
                PushParams pushParams = PushState.getInstance().getParams(context);
                PushConfig pushConfig = PushConfig.getInstance(context);
                if (pushConfig == null) {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }

                // The app-language override takes precedence over the configured app flag, and the
                // report fails only when both are empty.
                String appFlag = pushParams.getAppLangOverride();
                if (TextUtils.isEmpty(appFlag)) {
                    appFlag = pushConfig.getAppFlag();
                }
                if (TextUtils.isEmpty(appFlag)) {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                    // In debug builds the callback has already received false before this
                    // exception is thrown on the executor thread.
                    if (CMPushSDK.isDebug()) {
                        throw new RuntimeException("appflag is null ,please check cmpush_config");
                    }
                    return;
                }
                body.append("appflag=" + appFlag);

                final PushPreferences preferences = PushPreferences.getInstance(context);
                String eventReason = "";
                // Type 0 always sends the full parameters. The snapshot saved holds only appflag,
                // the parameters and extras, taken before mapExtends, device parameters and the
                // event are appended.
                if (0 == reportType) {
                    body.append(pushParams.buildParams());
                    body.append(pushParams.getExtrasEncoded());
                    preferences.putString("push_sdk_public_params_regid", body.toString());
                    body.append(NetworkUtils.encodeParams(mapExtends));
                } else if (1 == reportType) {

                    // The last result defaults to true, so on a first run only the missing
                    // snapshot forces the full parameters.
                    boolean lastReportResult = preferences.getBoolean("push_sdk_report_result", true);
                    String public_params_regid = preferences.getString("push_sdk_public_params_regid", "");
                    if (!lastReportResult) {
                        body.append(pushParams.buildParams());
                        eventReason = "last_time_report_fail";
                    } else if (TextUtils.isEmpty(public_params_regid)) {
                        body.append(pushParams.buildParams());
                    } else {
                        // A stored time of 0 passes 0L to isOlderThan, which then decides whether
                        // the full parameters are resent.
                        long lastReportTime = preferences.getLong("push_sdk_report_regid_time", 0L);
                        boolean bOverDay = NetworkUtils.isOlderThan(lastReportTime, 22);
                        if (bOverDay) {
                            body.append(pushParams.buildParams());
                            eventReason = "sdk_over_24h";
                        } else {
                            // buildQuery compares the snapshot with the current parameters, writes
                            // into body and returns the changed field name. An empty name ends
                            // with success without posting or updating the stored result or time.
                            String diffFieldName = pushParams.buildQuery(public_params_regid, body, null);
                            if (TextUtils.isEmpty(diffFieldName)) {
                                if (callback != null) {
                                    callback.onResult(true);
                                }
                                return;
                            } else {
                                eventReason = "sdk_params_change_" + diffFieldName;
                            }
                        }
                    }
                    body.append(pushParams.getExtrasEncoded());
                    // The snapshot is saved before the post, whatever its outcome. A failed post
                    // still forces a full resend next time through push_sdk_report_result.
                    preferences.putString("push_sdk_public_params_regid", body.toString());
                } else if (2 == reportType) {
                    // Type 2 mirrors type 1 on separate push_app_* keys, so app-level and
                    // SDK-level state never mix, and mapExtends is also compared and encoded.
                    boolean lastReportResult = preferences.getBoolean("push_app_report_result", true);
                    String appParams = preferences.getString("push_app_public_params_regid", "");

                    if (!lastReportResult) {
                        body.append(pushParams.buildParams());
                        eventReason = "last_time_report_fail";
                    } else if (TextUtils.isEmpty(appParams)) {
                        body.append(pushParams.buildParams());
                    } else {
                        long lastReportTime = preferences.getLong("push_app_report_regid_time", 0L);
                        boolean bOverDay = NetworkUtils.isOlderThan(lastReportTime, 22);
                        if (bOverDay) {
                            body.append(pushParams.buildParams());
                            eventReason = "app_over_24h";
                        } else {
                            String diffFieldName = pushParams.buildExtraQuery(appParams, body, mapExtends);
                            if (TextUtils.isEmpty(diffFieldName)) {
                                if (callback != null) {
                                    callback.onResult(true);
                                }
                                return;
                            } else {
                                eventReason = "app_params_change_" + diffFieldName;
                            }
                        }
                    }
                    body.append(NetworkUtils.encodeExtras(pushParams.getExtras(), mapExtends));
                    preferences.putString("push_app_public_params_regid", body.toString());
                }

                // A reportType other than 0, 1 or 2 sends only appflag, the device parameters and
                // the event, and is recorded under the SDK keys.
                NetworkUtils.appendDeviceParams(context, body);

                // For example, event "sdk_register_x" with reason "last_time_report_fail" sends
                // "sdk_register_x-last_time_report_fail". An empty event sends the reason alone,
                // and when both are empty no event field is sent.
                if (!TextUtils.isEmpty(event)) {
                    body.append("&event=");
                    body.append(NetworkUtils.encode(event + (!TextUtils.isEmpty(eventReason) ? "-" + eventReason : "")));
                } else if (!TextUtils.isEmpty(eventReason)) {
                    body.append("&event=");
                    body.append(NetworkUtils.encode(eventReason));
                }

                HttpReporter httpReporter = new HttpReporter();
                // The HTTP call blocks this worker thread, and defaultCallback discards its
                // events, so only the boolean reaches the caller.
                boolean success = httpReporter.postReport(pushConfig.getServerUrl(), null, defaultCallback, body.toString());

                // The time is stored even on failure, so the age check measures from the last
                // attempt.
                if (2 == reportType) {
                    preferences.putBoolean("push_app_report_result", success);
                    preferences.putLong("push_app_report_regid_time", System.currentTimeMillis());
                } else {
                    // The registered flag is set only after a successful report whose event starts
                    // with sdk_register_, and it is never cleared here.
                    if (success && !TextUtils.isEmpty(event) && event.startsWith("sdk_register_")) {
                        preferences.putBoolean("push_sdk_has_report_regid", true);
                    }
                    preferences.putBoolean("push_sdk_report_result", success);
                    preferences.putLong("push_sdk_report_regid_time", System.currentTimeMillis());
                }

                if (callback != null) {
                    callback.onResult(success);
                }
            }
        });
    }

    /**
     * This no-op listener satisfies HttpReporter, which calls onReport without a null check.
     */
    public ReportBase.ReportListener defaultCallback = new ReportBase.ReportListener() {
        @Override
        public void onReport(int status, int errorCode, int collectCount, Object except) {
        }
    };


    /**
     * 推送操作反馈
     *
     * @param context     上下文
     * @param action      操作类型
     * @param pushid      推送id
     * @param msgId       消息id
     * @param fcmMsg      fcm消息
     * @param platform    接收推送的平台
     * @param pushThrough push_through值，-1时不上报
     * @param mapExtends  map
     * @param callback    callback
     */
    public void reportAction(final Context context, final int action, final String pushid, final String msgId, final String fcmMsg, final String platform, final int pushThrough, final Map<String, String> mapExtends, final ResultCallback callback) {
        // Action reports share the executor, so they wait behind any queued registration reports.
        executor.execute(new Runnable() {

            @Override
            public void run() {

                Logger.log("reportAction action:" + action);
                PushConfig pushConfig = PushConfig.getInstance(context);
                if (pushConfig == null) {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }

                PushParams pushParams = PushState.getInstance().getParams(context);
                StringBuilder body = new StringBuilder();
                String appFlag = pushParams.getAppLangOverride();
                if (TextUtils.isEmpty(appFlag)) {
                    appFlag = pushConfig.getAppFlag();
                }
                // Unlike reportRegId, the debug exception is thrown before the callback, so in
                // debug builds the callback is never notified.
                if (TextUtils.isEmpty(appFlag)) {
                    if (CMPushSDK.isDebug()) {
                        throw new RuntimeException(platform + "appflag is null ,please check cmpush_config");
                    }
                    if (callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }
                body.append("appflag=" + appFlag);

                // platform is always sent, push_through is omitted only for -1, and an empty or
                // null pushid, msgId or fcmMsg is left out.
                body.append("&platform=");
                body.append(NetworkUtils.encode(platform));
                if (pushThrough != -1) {
                    body.append("&push_through=");
                    body.append(pushThrough);
                }

                if (!TextUtils.isEmpty(pushid)) {
                    body.append("&pushid=");
                    body.append(NetworkUtils.encode(pushid));
                }
                if (!TextUtils.isEmpty(msgId)) {
                    body.append("&msgid=");
                    body.append(NetworkUtils.encode(msgId));
                }

                if (!TextUtils.isEmpty(fcmMsg)) {
                    body.append("&fcm_msg=");
                    body.append(NetworkUtils.encode(fcmMsg));
                }

                body.append("&action=");
                body.append(action);

                // No preference state is read or written here, so every call that passes the
                // checks posts.
                NetworkUtils.appendAppParams(context, body, platform);
                body.append(pushParams.buildBaseParams());
                body.append(NetworkUtils.encodeExtras(pushParams.getExtras(), mapExtends));

                HttpReporter httpReporter = new HttpReporter();
                // Feedback goes to the feedback URL rather than the server URL, and only the
                // success flag is forwarded.
                boolean success = httpReporter.postReport(pushConfig.getFeedbackUrl(), null, defaultCallback, body.toString());
                if (callback != null) {
                    callback.onResult(success);
                }
            }
        });
    }
}

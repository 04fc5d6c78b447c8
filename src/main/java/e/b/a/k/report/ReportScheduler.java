package e.b.a.k.report;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import sdk.client.core.SdkConfig;
import e.b.a.k.cache.AnalyticsEvent;
import e.b.a.k.cache.EventManager;
import e.b.a.k.callback.ReportResultListener;
import app.support.SettingsRequest;
import app.support.StorageDirs;
import orion.base.core.report.DefaultReportSink;
import device.util.DebugLog;

import org.json.JSONObject;

/**
 * Functional description: Event scheduler
 */
final class ReportScheduler {

  private Context context;

  private HandlerThread handlerThread;

  private Handler handler;

  private ReportResultListener listener;

  private PendingIntent alarmIntent;

  private AlarmManager alarmManager;

  /**
   * Initializes the EventManager singleton, which does nothing after the first call. It also
   * starts a dedicated handler thread and registers its own receiver and repeating alarm.
   */
  ReportScheduler(Context context, ReportResultListener listener) {
    this.context = context;
    this.listener = listener;

    EventManager.getInstance().init(this.context);

    handlerThread = new HandlerThread("analytics.handler.thread");
    handlerThread.start();

    handler = new Handler(handlerThread.getLooper());

    registerTimer();
  }

  /**
   * The receiver is registered without a handler, so onReceive runs on the main thread. File and
   * network work is handed off to the handler thread.
   */
  private BroadcastReceiver timerReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (ANALYTICS_TIMER.equals(intent.getAction())) {
        if (handler != null) {
          handler.post(timerTask);
        }
      }
    }
  };

  /**
   * Runs on the handler thread. It uploads every cached event as one batch and retries once.
   * clearExpired runs afterwards whether or not the upload succeeded.
   */
  private Runnable timerTask = new Runnable() {
    @Override public void run() {
      EventManager manager = EventManager.getInstance();
      String batchJson = manager.buildBatchJson();
      if (TextUtils.isEmpty(batchJson)) {
        return;
      }

      // retry once
      if (!uploadBatchFile(batchJson)) {
        uploadBatchFile(batchJson);
      }

      manager.clearExpired();
    }
  };

  /**
   * Dispatch an event.
   *
   * @param event The event need to report.
   */
  void dispatch(AnalyticsEvent event) {
    if (event == null) return;
    // Realtime events are posted at once on the calling pool thread. All others go to the file
    // cache and wait for the timer.
    if (event.isRealtime()) {
      reportEvent(event);
    } else {
      EventManager.getInstance().saveEvent(event);
    }
  }

  /**
   * Report event. This is a real tim report event.
   *
   * @param event the event
   * @return is success or fail.
   */
  private boolean reportEvent(AnalyticsEvent event) {

    String message = "mThreadPoolExecutor event = " + event.getJson();

    // When storage is reported unavailable, the event is handed to the cache without a network
    // attempt.
    if (!StorageDirs.isAvailable(context)) {
      EventManager.getInstance().saveEvent(event);
      return false;
    }

    boolean status = postData(EventManager.getInstance().toJson(event));

    // A non-200 response, an exception or an empty payload leads here, and the event is cached.
    if (!status) {
      EventManager.getInstance().saveEvent(event);
    }
    return status;
  }

  /**
   * Report batch data file.
   *
   * @param dataJson batch json data.
   * @return is success or fail.
   */
  private boolean uploadBatchFile(String dataJson) {
    boolean status = postData(dataJson);
    if (status) {
      // delete the batch files after a successful report.
      EventManager.getInstance().clearBatch();
    }
    return status;
  }

  /**
   * Returns true only for a response with code 200, and false for any other code, empty data or
   * any exception. The listener's first argument receives the payload, not a table name.
   */
  private boolean postData(String data) {
    if (TextUtils.isEmpty(data)) return false;
    try {

      DefaultReportSink sink = new DefaultReportSink();
      SettingsRequest request = new SettingsRequest(SdkConfig.getServerUrl(), sink);
      JSONObject resultJson = request.requestSettings(data);
      if (resultJson.getInt("code") == 200) {
        listener.onReportSuccess(data, resultJson);
        if (DebugLog.isDebug()) {
          DebugLog.log("OBAnalytics", "onReportSuccess........");
        }
        return true;
      } else {
        listener.onReportFail(data, resultJson);
        if (DebugLog.isDebug()) {
          DebugLog.log("OBAnalytics", "onReportFail........");
        }
      }
    } catch (Exception e) {
      if (DebugLog.isDebug()) {
        DebugLog.log("OBAnalytics", "Upload failed!!! ........");
      }
      listener.onReportException(data, e.getMessage());
    }
    return false;
  }

  private static final String ANALYTICS_TIMER = "analytics.Timer";

  private void registerTimer() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(ANALYTICS_TIMER);  // executing timed tasks
    context.registerReceiver(timerReceiver, filter);
    Intent intent = new Intent();
    intent.setAction(ANALYTICS_TIMER);
    alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // An RTC alarm does not wake the device. It first fires 2 seconds from now, then every
    // SdkConfig.reportInterval milliseconds.
    alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 2000,
      SdkConfig.reportInterval, alarmIntent);
  }
}

/*
 * Turns a table name and Bundle into an AnalyticsEvent and hands it to ReportScheduler on a fixed
 * pool of eight threads. The scheduler posts realtime events at once and caches the others for its
 * repeating alarm. AnalyticsReporter is also the scheduler's result listener: it logs each result
 * in debug builds and relays it to an optional outside listener on the main thread.
 */
package e.b.a.k.report;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import e.b.a.k.cache.AnalyticsEvent;
import e.b.a.k.cache.AnalyticsEvent.EventBuilder;
import e.b.a.k.callback.ReportMarker;
import e.b.a.k.callback.ReportResultListener;
import device.util.DebugLog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class AnalyticsReporter implements ReportResultListener, ReportMarker {

  private ThreadPoolExecutor executor;
  /**
   * Bound to the main looper, so outside listener callbacks run on the UI thread.
   */
  private Handler mainHandler = new Handler(Looper.getMainLooper());
  private Context appContext;
  private final ReportScheduler scheduler;

  private ReportResultListener listener;

  public void setListener(ReportResultListener listener) {
    this.listener = listener;
  }

  public AnalyticsReporter(Context context) {
    this.appContext = context.getApplicationContext();

    // The scheduler's constructor also initializes EventManager, starts its handler thread and
    // registers the repeating upload alarm.
    scheduler = new ReportScheduler(appContext, this);

    // init thread pool executor
    executor =
      new ThreadPoolExecutor(8, 8, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
  }

  /**
   * Dispatch an event.
   *
   * @param event The event need to report.
   */
  public void dispatchEvent(final AnalyticsEvent event) {
    if (event == null) return;
    executor.execute(new Runnable() {

      @Override public void run() {

        String message = "ThreadPoolExecutor event = " + event.getJson();

        scheduler.dispatch(event);
      }
    });
  }

  public void report(String tableName, Bundle bundle, boolean realtime) {
    // An empty table name or null Bundle is dropped silently, so build()'s debug checks see a
    // non-empty table name here.
    if (!TextUtils.isEmpty(tableName) && bundle != null) {

      final AnalyticsEvent event = new EventBuilder()
        .setTableName(tableName)
        .setExtras(bundle)
        .setRealtime(realtime)
        .build();

      dispatchEvent(event);
    }
  }

  @Override public void onReportSuccess(final String requestData, final JSONObject json) {
    if (DebugLog.isDebug()) {
      DebugLog.log("OBAnalytics", "onReportSuccess : " + requestData);
    }

    // Copied to a local so the posted Runnable calls the listener set when the result arrived,
    // even if setListener changes it before the post runs.
    final ReportResultListener listener = this.listener;
    if (listener == null) return;

    mainHandler.post(new Runnable() {
      @Override public void run() {
        listener.onReportSuccess(requestData, json);
      }
    });
  }

  @Override public void onReportFail(final String requestData, final JSONObject json) {
    if (DebugLog.isDebug()) {
      DebugLog.log("OBAnalytics", "onReportFail : " + json.toString());
    }

    final ReportResultListener listener = this.listener;
    if (listener == null) return;

    mainHandler.post(new Runnable() {
      @Override public void run() {
        listener.onReportFail(requestData, json);
      }
    });
  }

  @Override public void onReportException(final String requestData, final String exceptionMessage) {
    if (DebugLog.isDebug()) {
      DebugLog.log("OBAnalytics", "onReportException : " + exceptionMessage);
    }

    final ReportResultListener listener = this.listener;
    if (listener == null) return;

    mainHandler.post(new Runnable() {
      @Override public void run() {
        listener.onReportException(requestData, exceptionMessage);
      }
    });
  }
}

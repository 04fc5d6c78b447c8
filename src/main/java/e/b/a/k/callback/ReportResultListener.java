package e.b.a.k.callback;

import org.json.JSONObject;

/**
 * requestData is the JSON payload that ReportScheduler posted. AnalyticsReporter re-posts each
 * callback to the main looper.
 */
public interface ReportResultListener {

  /**
   * Report the successful callback, the callback is in the UI thread
   *
   * @param dataJson Reported results
   */
  void onReportSuccess(String requestData, JSONObject dataJson);

  /**
   * Report the failure callback, the callback is in the UI thread
   *
   * @param dataJson Reported results
   */
  void onReportFail(String requestData, JSONObject dataJson);

  /**
   * Report the abnormal callback, the callback is in the UI thread
   *
   * @param exceptionMessage Report abnormal information
   */
  void onReportException(String requestData, String exceptionMessage);
}

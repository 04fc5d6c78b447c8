package e.b.a.k.callback;

import org.json.JSONObject;

/**
 * Functional description: Server callback report interface
 */
public interface ReportCallback {

  /**
   * Report callback processor
   *
   * @param dataJson Return result
   * @throws Exception Callback exception
   */
  void process(JSONObject dataJson) throws Exception;
}

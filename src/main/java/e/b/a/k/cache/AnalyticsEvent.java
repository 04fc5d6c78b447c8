/*
 * Holds one analytics record: a table name plus either a Bundle of extras or an "&"-joined
 * "key=value" field string, rendered as a JSON object string that always carries a "table_name"
 * key. Instances come only from EventBuilder.build(), which passes the builder to the private
 * constructor. The constructor picks the Bundle path or the field-string path and usually fills
 * json at once. getJson() retries the build only if json is still empty.
 */
package e.b.a.k.cache;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import sdk.client.core.AppHolder;
import device.util.DebugLog;
import device.util.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Functional description: Event
 */
public class AnalyticsEvent {

  /**
   * Table name
   */
  private final String tableName;

  /**
   * Additional data
   */
  private final Bundle extras;

  /**
   * Real-time type
   */
  private final boolean realtime;

  /**
   * Cached JSON text, set by the constructor or buildJson(); stays null when the field-string path
   * fails.
   */
  private String json;

  /**
   * Get json
   *
   * @return json
   */
  public String getJson() {
    // When the field-string path failed, extras is null, so buildJson() returns early through
    // isEmpty() and this returns null.
    if (TextUtils.isEmpty(json)) {
      buildJson();
    }
    return json;
  }

  /**
   * Get table_name
   *
   * @return table_name
   */
  String getTableName() {
    return tableName;
  }

  /**
   * Whether the data is empty
   *
   * @return true:empty
   */
  synchronized boolean isEmpty() {
    // Serves as buildJson()'s guard, so a record with no cached JSON and no extras yields no JSON
    // instead of reading a null extras.
    return TextUtils.isEmpty(json) && (extras == null || extras.isEmpty());
  }

  /**
   * Get the real-time data type
   *
   * @return true:real time
   */
  public boolean isRealtime() {
    return realtime;
  }

  /**
   * Puts table_name first and then each extra, so a Bundle key named "table_name" overwrites the
   * builder's table name.
   */
  private synchronized void buildJson() {
    if (isEmpty()) return;

    JSONObject jsonObject = new JSONObject();

    try {
      jsonObject.put("table_name", tableName);
      for (String key : extras.keySet()) {

        jsonObject.put(key, JSONObject.wrap(extras.get(key)));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    this.json = jsonObject.toString();
  }

  /**
   * Takes the Bundle path only when extras is non-null and fields is empty; the builder starts
   * with a new empty Bundle, so setting extras to null or a non-empty fields string selects
   * parsing instead.
   */
  private AnalyticsEvent(EventBuilder eventBuilder) {
    this.realtime = EventBuilder.isRealtime(eventBuilder);
    this.tableName = EventBuilder.getTableName(eventBuilder);

    NetworkUtil.init(AppHolder.getContext());

    if (EventBuilder.getExtras(eventBuilder) != null && TextUtils.isEmpty(
      EventBuilder.getFields(eventBuilder))) {
      this.extras = EventBuilder.getExtras(eventBuilder);
      buildJson();
    } else {
      this.extras = null;
      String fieldsValue = EventBuilder.getFields(eventBuilder);
      JSONObject toJson = new JSONObject();
      try {
        // Example: "a=1&b" gives {"a":"1","b":"","table_name":...}; with "a=1=2" only "1" is kept,
        // because the split yields three parts and only the second is read.
        String[] split = fieldsValue.split("&");
        for (String s : split) {
          String[] keyAndValue = s.split("=");
          if (keyAndValue.length >= 2) {
            toJson.put(keyAndValue[0], keyAndValue[1]);
          } else {
            toJson.put(keyAndValue[0], "");
          }
        }
        toJson.put("table_name", tableName);
        this.json = toJson.toString();
      } catch (Exception e) {
        // A null fields string makes split throw, ending here; json is left null and the raw input
        // is logged.
        this.json = null;
        Log.e("OBAnalytics", "ERROR FORMATTED: table:" + tableName + ", data:" + fieldsValue);
      }
    }
  }

  /**
   * EventBuilder use to create a event object.
   */
  public static class EventBuilder {

    private String tableName;
    private String fields;
    private Bundle extras = new Bundle();
    private boolean realtime;

    static boolean isRealtime(EventBuilder builder) {
      return builder.realtime;
    }

    static String getTableName(EventBuilder builder) {
      return builder.tableName;
    }

    static Bundle getExtras(EventBuilder builder) {
      return builder.extras;
    }

    static String getFields(EventBuilder builder) {
      return builder.fields;
    }

    public EventBuilder setTableName(String tableName) {
      this.tableName = tableName;
      return this;
    }

    public EventBuilder setExtras(Bundle extras) {
      this.extras = extras;
      return this;
    }

    public EventBuilder setRealtime(boolean realtime) {
      this.realtime = realtime;
      return this;
    }

    /**
     * Both checks throw only in debug builds; in release an event with an empty table name or no
     * data is still built.
     */
    public AnalyticsEvent build() {

      if (TextUtils.isEmpty(tableName) && DebugLog.isDebug()) {
        throw new RuntimeException("The table name is empty!");
      }

      if (TextUtils.isEmpty(fields) && extras.isEmpty() && DebugLog.isDebug()) {
        throw new RuntimeException("Not add any filed!");
      }

      return new AnalyticsEvent(this);
    }
  }
}

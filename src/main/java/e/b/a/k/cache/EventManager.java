/*
 * Process-wide singleton in front of EventStore: it saves events to disk, reads them back as one
 * batch payload, deletes them, and wraps a single event in the same envelope. Both payloads are a
 * JSON array holding one PublicData object whose "business_field" array holds the event objects.
 * init() must run before saveEvent, buildBatchJson, clearBatch or clearExpired, since they use
 * store without a null check.
 */
package e.b.a.k.cache;

import android.content.Context;

import app.support.PublicData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Functional description: Event Manager
 */
public final class EventManager {

  private EventManager() {

  }

  private EventStore store;

  /**
   * The JVM creates INSTANCE once, when getInstance() first touches Holder, so the singleton needs
   * no locking.
   */
  private static class Holder {
    private final static EventManager INSTANCE = new EventManager();

    private static EventManager get() {
      return INSTANCE;
    }
  }

  /**
   * Get the instance
   *
   * @return EventManager instance
   */
  public static EventManager getInstance() {
    return Holder.get();
  }

  /**
   * Initialize event manager
   *
   * @param context A Context object for current application,you can get it by calling {@link
   * Context#getApplicationContext() Context.getApplicationContext()}
   */
  public synchronized void init(Context context) {
    // Later calls keep the first store and its Context.
    if (store == null) {
      store = new EventStore(context);
    }
  }

  /**
   * Save cache data
   */
  public long saveEvent(AnalyticsEvent event) {

    if (event != null) {
      store.save(event);
    }

    // Returns 0 whether or not anything was saved.
    return 0;
  }

  /**
   * build batch json data.
   */
  public String buildBatchJson() {
    List<JSONObject> eventList = store.readAll();
    if (eventList == null || eventList.size() == 0) {
      // Returning null here lets the caller skip the upload when there are no cached events.
      return null;
    }
    JSONArray jsonArray = new JSONArray();
    for (JSONObject jsonObject : eventList) {
      jsonArray.put(jsonObject);
    }
    JSONObject publicObject;
    try {
      publicObject = PublicData.buildPublicData();
      publicObject.put("business_field", jsonArray);
    } catch (Exception e) {
      // Any failure building the public data collapses to null, the same result as having no
      // events.
      return null;
    }
    JSONArray array = new JSONArray();
    array.put(publicObject);
    return array.toString();
  }

  public void clearBatch() {
    store.clear();
  }

  public void clearExpired() {
    store.clearExpired();
  }

  public synchronized String toJson(AnalyticsEvent event) {
    JSONObject publicObject;
    try {
      JSONObject jsonObject = new JSONObject(event.getJson());
      JSONArray jsonArray = new JSONArray();
      jsonArray.put(jsonObject);
      publicObject = PublicData.buildPublicData();
      publicObject.put("business_field", jsonArray);
    } catch (Exception e) {
      return null;
    }
    JSONArray array = new JSONArray();
    array.put(publicObject);
    return array.toString();
  }
}

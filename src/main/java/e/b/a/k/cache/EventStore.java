/*
 * Thin adapter from AnalyticsEvent to FileDataManager: save writes one event file, and readAll,
 * clear and clearExpired delegate to the file manager, with the last two logging in debug builds.
 */
package e.b.a.k.cache;

import android.content.Context;

import device.util.DebugLog;

import java.util.List;

import org.json.JSONObject;

/**
 * Functional description: Read and write events and manage events
 */
class EventStore implements EventStorage<AnalyticsEvent> {

  private FileDataManager fileManager;

  EventStore(Context context) {
    fileManager = new FileDataManager(context);
  }

  public void save(AnalyticsEvent event) {

    if (event == null) return;

    // False when the event's JSON is empty or the write fails; save() does not pass this result
    // on.
    boolean saveFile = fileManager.saveEvent(event);

    String message = "ForceReport fail table_name = " + event.getJson() + " saved file = " + saveFile;
  }

  public void clear() {
    // clear batch all files
    fileManager.clearAll();
    if (DebugLog.isDebug()) {
      DebugLog.log("OBAnalytics", "report batch success, delete file ........");
    }
  }

  List<JSONObject> readAll() {
    return fileManager.readAll();
  }

  void clearExpired() {
    fileManager.deleteExpired();
    if (DebugLog.isDebug()) {
      DebugLog.log("OBAnalytics", "clearExpired........");
    }
  }
}

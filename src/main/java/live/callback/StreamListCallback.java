/*
 * Callback delivering a status code with the updated list of streams.
 */
package live.callback;

import com.cm.cmlivesdk.entity.LMRtcStream;

import java.util.List;

public interface StreamListCallback {
  void onStreamListUpdated(int statusCode, List<LMRtcStream> streams);
}

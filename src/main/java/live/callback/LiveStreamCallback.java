package live.callback;

import com.cm.cmlivesdk.entity.LMRtcStream;
import com.cm.cmlivesdk.entity.LMStreamQuality;
import com.lanvitor.rtc.LVConstants;

import java.nio.ByteBuffer;

public interface LiveStreamCallback {

    void onError(int errCode);

    void onUserLeft(String uid, int closingType, int openingMethod);

    void onUserJoined(String uid, int openingMethod);

    void onMessageReceived(String uid, long srcUid, String msg);

    void onStreamAdded(LMRtcStream stream);

    void onStreamRemoved(LMRtcStream stream);

    void onPlayerEvent(int playCode, int playType);

    void onRoomEvent(int roomCode, String roomType);

    /**
     * The uid is a long here, while the join and leave callbacks use a String uid.
     */
    void onVideoFrame(ByteBuffer videoBuffer, int videoWidth, int videoHeight, long uid);

    void onQualityChanged(LMStreamQuality streamQuality);

    void onUserQualityChanged(String uid, LMStreamQuality streamQuality);

    void onStatusChanged(int currentStatus, int previousStatus);

    /**
     * The byte count is passed as size alongside the array rather than taken from the array's
     * length.
     */
    void onAudioFrame(byte[] audioData, int size, int bitsPerSample, int sampleRate, int sampleCount, int channelCount, int audioFormat, long uid);

    void onAudioMixStream(byte[] audioData, int bitsPerSample, int sampleRate, int size, int audioFormat, LVConstants.AudioRecordType recordType);

    void onUserStateChanged(String uid, int mediaType, int actionType);

    void onVideoSizeChanged(int videoWidth, int videoHeight);

    void onUserEvent(int eventType, String eventData, int eventCode);

    void onPublishStateUpdate(int publishState);

    /**
     * The only method here that returns a value: the string stream id for the given numeric id.
     */
    String getStreamId(long streamId);
}

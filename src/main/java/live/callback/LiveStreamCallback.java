package live.callback;

import com.cm.cmlivesdk.entity.LMRtcStream;
import com.cm.cmlivesdk.entity.LMStreamQuality;
import com.lanvitor.rtc.LVConstants;

import java.nio.ByteBuffer;

public interface LiveStreamCallback {

    void onError(int errCode);

    void onRemoteVideoResolutionUpdate(String uid, int width, int height);

    void onPlayStateUpdate(String uid, int state);

    void onReceiveMediaSideInfo(String uid, long timestamp, String mediaSideInfo);

    void onStreamAdded(LMRtcStream stream);

    void onStreamRemoved(LMRtcStream stream);

    void onFirstLocalVideoFrame(int width, int height);

    void onRoomDisconnect(int errorCode, String roomId);

    /**
     * A remote frame as it came; the timestamp is Frame.currentNanos() at its arrival.
     */
    void onVideoFrame(ByteBuffer videoBuffer, int videoWidth, int videoHeight, long timestamp);

    void onQualityChanged(LMStreamQuality streamQuality);

    void onUserQualityChanged(String uid, LMStreamQuality streamQuality);

    void onPublishNetworkStateUpdate(int state, int mediaType);

    /**
     * A local frame as it is sent. The byte count is passed as length alongside the array rather
     * than taken from the array's length.
     */
    void onLocalVideoFrame(byte[] data, int length, int stride, int width, int height, int rotation, int format, long timestamp);

    void onAudioMixStream(byte[] audioData, int bitsPerSample, int sampleRate, int size, int audioFormat, LVConstants.AudioRecordType recordType);

    void onFirstRemoteVideoDisplay(String uid, int width, int height);

    void onVideoEncodeResolutionUpdate(int width, int height);

    void onPlayNetworkStateUpdate(int state, String uid, int mediaType);

    void onPublishStateUpdate(int publishState);

    /**
     * The only method here that returns a value: a JSON value that goes with the frame sent at this
     * timestamp as its side info's "m", or empty for none.
     */
    String getMediaSideInfo(long timestamp);
}

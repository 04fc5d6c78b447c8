/*
 * Relays live-stream callbacks to Dart by calling invokeMethod on one MethodChannel, passing each
 * event's arguments as a map keyed by parameter name. Several callbacks are empty and send
 * nothing, and some thin or rename their event. onVideoFrame sends nothing to Dart. Instead, it
 * copies frame bytes to YuvFileSaver while that saver's saving flag is set.
 */
package app.syroro

import android.content.Context
import live.callback.LiveStreamCallback
import com.cm.cmlivesdk.entity.LMRtcStream
import com.cm.cmlivesdk.entity.LMStreamQuality
import com.lanvitor.rtc.LVConstants
import io.flutter.plugin.common.MethodChannel
import java.nio.Buffer
import java.nio.ByteBuffer

class LiveEventForwarder(
    private val channel: MethodChannel,
    private val context: Context) : LiveStreamCallback {
    override fun onReceiveMediaSideInfo(uid: String?, timestamp: Long, mediaSideInfo: String?) {
        channel.invokeMethod("onReceiveMediaSideInfo", mapOf(
            "uid" to uid,
            "mediaSideInfo" to mediaSideInfo,
            "timestamp" to timestamp
        ))
    }

    override fun onRoomDisconnect(errorCode: Int, roomId: String) {
        channel.invokeMethod("onRoomDisconnect", mapOf(
            "errorCode" to errorCode,
            "roomId" to roomId
        ))
    }

    override fun onRemoteVideoResolutionUpdate(uid: String?, width: Int, height: Int) {
        channel.invokeMethod("onRemoteVideoResolutionUpdate", mapOf(
            "uid" to uid,
            "width" to width,
            "height" to height
        ))
    }

    /**
     * Only uid is sent, and width and height are dropped.
     */
    override fun onFirstRemoteVideoDisplay(uid: String, width: Int, height: Int) {
        channel.invokeMethod("onFirstRemoteVideoDisplay", mapOf(
            "uid" to uid
        ))
    }

    override fun onPublishNetworkStateUpdate(state: Int, mediaType: Int) {
        channel.invokeMethod("onPublishNetworkStateUpdate", mapOf(
            "state" to state,
            "mediaType" to mediaType
        ))
    }

    override fun onPlayNetworkStateUpdate(state: Int, uid: String?, mediaType: Int) {
        channel.invokeMethod("onPlayNetworkStateUpdate", mapOf(
            "state" to state,
            "uid" to uid,
            "mediaType" to mediaType
        ))
    }

    override fun onPlayStateUpdate(uid: String?, state: Int) {
        channel.invokeMethod("onPlayStateUpdate", mapOf(
            "state" to state,
            "uid" to uid
        ))
    }

    /**
     * Local frames, audio, quality, errors and stream additions are not forwarded to Dart.
     */
    override fun onLocalVideoFrame(
        data: ByteArray?,
        length: Int,
        stride: Int,
        width: Int,
        height: Int,
        rotation: Int,
        format: Int,
        timestamp: Long
    ) {

    }

    override fun onAudioMixStream(
        data: ByteArray?,
        sampleRate: Int,
        channels: Int,
        bitsPerSample: Int,
        frameCount: Int,
        type: LVConstants.AudioRecordType?
    ) {

    }

    override fun onQualityChanged(quality: LMStreamQuality?) {
    }

    override fun onPublishStateUpdate(state: Int) {
        channel.invokeMethod("onPublishStateUpdate", mapOf(
            "state" to state
        ))
    }

    override fun onError(errorCode: Int) {
    }

    override fun onVideoEncodeResolutionUpdate(width: Int, height: Int) {
        channel.invokeMethod("onVideoEncodeResolutionUpdate", mapOf(
            "width" to width,
            "height" to height
        ))
    }

    /**
     * The removed stream object is not sent. Dart gets the renamed event onRemoteStreamEnd with
     * null arguments.
     */
    override fun onStreamRemoved(stream: LMRtcStream?) {
        channel.invokeMethod("onRemoteStreamEnd", null)
    }

    override fun onFirstLocalVideoFrame(width: Int, height: Int) {
        // The width and height are dropped; only the event itself is signalled.
        channel.invokeMethod("onFirstLocalVideoFrame", null)
    }

    override fun onStreamAdded(stream: LMRtcStream?) {

    }

    override fun getMediaSideInfo(timestamp: Long): String {
        return ""
    }

    override fun onVideoFrame(buffer: ByteBuffer?, width: Int, height: Int, timestamp: Long) {
        // The flag is checked on every frame, so bytes are copied only while it is set and the
        // buffer is not null.
        val isNeedSave: Boolean = YuvFileSaver.getInstance(context).saving.get()
        if (isNeedSave && buffer != null) {
            (buffer as Buffer).flip()
            // Example: if the frame filled 1000 bytes, flip gives position 0 and limit 1000, so
            // len is 1000.
            val len = buffer.limit() - buffer.position()
            val array = ByteArray(len)
            // The bulk get copies len bytes into array and moves position up to limit, which
            // consumes the buffer.
            buffer[array]
            // The last argument is always false from this callback.
            YuvFileSaver.getInstance(context).writeYuv(array, len, width, height, timestamp, false)
        }
    }

    override fun onUserQualityChanged(uid: String?, quality: LMStreamQuality?) {

    }

}

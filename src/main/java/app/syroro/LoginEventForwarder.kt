package app.syroro

import live.callback.StreamListCallback
import app.config2.StatusCodes
import com.cm.cmlivesdk.entity.LMRtcStream
import io.flutter.plugin.common.MethodChannel

class LoginEventForwarder(private val channel: MethodChannel) : StreamListCallback {
    override fun onStreamListUpdated(code: Int, streams: List<LMRtcStream>?) {
        // Only a successful login sends the real stream count, which is null when streams is
        // null. Every other code reports a size of 0.
        if (code == StatusCodes.loginSuccess) {
            channel.invokeMethod("onLoginResult", mapOf(
                "size" to streams?.size,
                "code" to code
            ))
        } else {
            channel.invokeMethod("onLoginResult", mapOf(
                "size" to 0,
                "code" to code
            ))
        }

    }

}

/*
 * Connects a Flutter method channel to native crash tests, exception reporting and analytics
 * logging. registerWith creates the channel and installs one DalneLioPlugin holding the
 * registrar's context. Every later Dart call arrives in onMethodCall, which dispatches on the
 * method name and answers through Result. The crash and ANR branches set off faults on purpose.
 * postCatchedException and LogEvent use ExceptionConverter to turn channel maps into report
 * objects. initDalneLio is the only branch here that calls Reporter.setup and OrionSdk.initialize.
 */
package app.dalnelio

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import app.orion.sdk.OrionSdk
import app.orion.sdk.Reporter
import app.config.AppConfig
import e.b.a.k.callback.ReportResultListener
import device.util.AppInfo
import device.util.DebugLog
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar
import org.json.JSONObject
import xcrash.XCrash

/**
 * Serves the dalnelio channel: test crashes and ANR, exception reports, SDK init and event
 * logging.
 */
class DalneLioPlugin(private val context: Context) : MethodCallHandler {

    companion object {
        @JvmStatic
        fun registerWith(registrar: Registrar) {
            // The channel name must match the one the Dart side opens, or calls never reach this
            // handler.
            val channel = MethodChannel(registrar.messenger(), "com.nornelia.flutter.dalnelio")
            channel.setMethodCallHandler(DalneLioPlugin(registrar.context()))
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "postJavaCrash" -> {
                // A missing or null is_in_new_thread becomes false, so the exception is thrown on
                // the calling thread.
                val isInNewThread = call.argument<Boolean>("is_in_new_thread") ?: false
                if (isInNewThread) {
                    // Success is answered right after start, without waiting for the named thread
                    // to die.
                    Thread(CrashThrower).also {
                        it.name = "dalnelio_test_java_thread"
                        it.start()
                    }
                    result.success(null)
                } else {
                    // Thrown straight out of onMethodCall, so result is never answered on this
                    // path.
                    throw NullPointerException("test java exception")
                }
            }
            "postNativeCrash" -> {
                val isInNewThread = call.argument<Boolean>("is_in_new_thread") ?: false
                // Both branches differ only in the Boolean passed to testNativeCrash, which equals
                // isInNewThread.
                if (isInNewThread) {
                    XCrash.testNativeCrash(true)
                } else {
                    XCrash.testNativeCrash(false)
                }
                // Reached only if testNativeCrash returns.
                result.success(null)
            }
            "postAnr" -> {
                // Blocks the calling thread to provoke an ANR
                try {
                    // The loop can only end through an InterruptedException, which ends the wait
                    // and lets result.success run.
                    while (true) {
                        Thread.sleep(1000 * 10L)
                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                result.success(null)
            }
            "postCatchedException" -> {
                // The arguments must be a map holding the message and trace keys that
                // ExceptionConverter reads, or the cast throws.
                val exceptionMap = call.arguments as Map<String, Any>

                Reporter.reportException(
                    ExceptionConverter.toFlutterException(exceptionMap),
                    Bundle().apply {
                        putInt("key_collapse", 4);
                    })
                result.success(null)
            }
            "initDalneLio" -> {
                val map = call.arguments as Map<String, Any>
                // Each argument is null when Dart omits it, and nulls are passed on unchanged to
                // Reporter and to the OrionSdk parameter map.
                val model = call.argument<String>("model")
                val channel = call.argument<String>("channel")
                val oriCn = call.argument<String>("ori_cn")
                val sn = call.argument<String>("sn")
                val familyId = call.argument<String>("family_id")
                val memberId = call.argument<String>("member_id")

                Reporter.setModel(model)
                Reporter.setChannel(channel)
                Reporter.setup(context, AppConfig.clientId)
                Reporter.setDebug(false)

                // testServer is set to false before OrionSdk.initialize runs, so initialization
                // sees that value.
                AppConfig.testServer = false
                // The lambda fills the parameter map the SDK receives, and os_type is stored as
                // the string form of AppInfo.getOsType.
                OrionSdk.initialize(context, 600000L) {
                    it.put("client_id", AppConfig.clientId)
                    it.put("os_type", AppInfo.getOsType(context).toString())
                    it.put("ori_cn", oriCn)
                    it.put("sn", sn)
                    it.put("family_id", familyId)
                    it.put("member_id", memberId)
                }

                // Each initDalneLio call creates and sets a new listener on the logger.
                OrionSdk.getLogger().setListener(AiniRobotAnalyticsListener("FlutterDalneLioPlugin"))
                result.success(null)

            }
            "LogEvent" -> {
                val tableName = call.argument<String>("table_name")
                // When data_map is absent, toBundle returns an empty Bundle. A null tableName is
                // passed on as is.
                val dataMap = call.argument<HashMap<String, String>>("data_map")

                OrionSdk.getLogger().report(tableName, ExceptionConverter.toBundle(dataMap), true)
                result.success(null)
            }
            else -> {
                // Any method name not listed above is reported back to Dart as not implemented.
                result.notImplemented()
            }
        }
    }

    /**
     * A shared singleton, so each thread that runs it dies with a NullPointerException.
     */
    object CrashThrower : Runnable {
        override fun run() {
            throw NullPointerException("test java exception")
        }
    }

    /**
     * Set as the OrionSdk logger's listener in initDalneLio.
     */
    class AiniRobotAnalyticsListener(val tag: String) : ReportResultListener {
        override fun onReportSuccess(requestData: String, jsonObject: JSONObject) {
            if (TextUtils.isEmpty(requestData) || TextUtils.isEmpty(jsonObject.toString())) {
                return
            }
        }

        override fun onReportFail(requestData: String, jsonObject: JSONObject) {
            // When DebugLog is in debug mode, a failed report throws before the empty check runs.
            if (DebugLog.isDebug()) {
                throw RuntimeException(jsonObject.toString())
            }
            if (TextUtils.isEmpty(requestData) || TextUtils.isEmpty(jsonObject.toString())) {
                return
            }
        }

        /**
         * msg may be null, and TextUtils.isEmpty counts null as empty.
         */
        override fun onReportException(requestData: String, msg: String?) {
            if (TextUtils.isEmpty(requestData) || TextUtils.isEmpty(msg)) {
                return
            }
        }
    }

}

/*
 * Turns Dart-side maps into native objects. An exception map with a message and a trace becomes a
 * FlutterException whose stack trace is rebuilt frame by frame, and a string map becomes a Bundle
 * for event logging.
 */
package app.dalnelio

import android.os.Bundle
import com.nornelia.flutter_dalnelio.FlutterException

object ExceptionConverter {

    fun toFlutterException(exception: Map<String, Any>): FlutterException {
        val message = exception["message"] as? String
        // A missing or non-list trace gives an empty stack trace.
        val trace = exception["trace"] as? List<Map<String, Any>>

        return FlutterException(message).apply {
            stackTrace = trace?.map {
                toStackTraceElement(it)
            }?.toTypedArray() ?: emptyArray()
        }
    }

    fun toStackTraceElement(map: Map<String, Any>): StackTraceElement {
        val className = map["class"] as? String ?: ""
        val methodName = map["method"] as? String ?: ""
        val library = map["library"] as? String
        // Unlike the other keys, which fall back to defaults, line must be present as an Int, or
        // this cast throws.
        val line = map["line"] as Int

        return StackTraceElement(
            className,
            methodName,
            library,
            line
        )
    }

    fun toBundle(map: HashMap<String, String>?): Bundle {
        return Bundle().apply {
            map?.also {
                it.keys.forEach { key ->
                    putSerializable(key, it[key])
                }
            }
        }
    }
}

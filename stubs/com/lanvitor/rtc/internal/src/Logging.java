// Stand-in for the WebRTC-derived Logging of the LinkV SDK (signatures as org.webrtc.Logging): messages at or
// above the severity given to enableLogToDebugOutput go to java.util.logging (none until it is called).
package com.lanvitor.rtc.internal.src;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static final Logger logger = Logger.getLogger("com.lanvitor.rtc");
    private static volatile Severity minSeverity = Severity.LS_NONE;

    public static void enableLogToDebugOutput(Severity severity) {
        minSeverity = severity;
    }

    public static void d(String tag, String message) {
        log(Severity.LS_INFO, tag, message, null);
    }

    public static void e(String tag, String message) {
        log(Severity.LS_ERROR, tag, message, null);
    }

    public static void e(String tag, String message, Throwable e) {
        log(Severity.LS_ERROR, tag, message, e);
    }

    private static void log(Severity severity, String tag, String message, Throwable e) {
        if (severity.ordinal() < minSeverity.ordinal() || minSeverity == Severity.LS_NONE) {
            return;
        }
        logger.log(severity == Severity.LS_ERROR ? Level.SEVERE : Level.INFO, tag + ": " + message, e);
    }
}

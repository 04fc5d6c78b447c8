/*
 * Dispatches a DropBox entry name to the first parser that produces a result and forwards that
 * result to the registered callback. The shared instance is created lazily through the holder
 * class on the first getInstance call. Its parser list is fixed in the constructor: Java crash
 * first, then native crash, then ANR.
 */
package app.crash;

import android.content.Context;

import com.sdk.app.model.AnrResult;

import java.util.ArrayList;
import java.util.List;

/**
 * crash解析器管理类
 */
public class CrashParserManager {

    public static CrashParserManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static class InstanceHolder {
        public static final CrashParserManager INSTANCE = new CrashParserManager();
    }

    public List<CrashParser> parsers;

    public CrashParserManager() {
        parsers = new ArrayList<>();
        parsers.add(new JavaCrashParser());
        parsers.add(new NativeCrashParser());
        parsers.add(new AnrParser());
    }

    public void dispatch(Context context, String fileName) {
        String prefix = dropBoxDir;
        AnrResult result = null;
        for (CrashParser parser : parsers) {
            // Names are relative to dropBoxDir; a parser whose tags do not match returns null, so
            // the next one is tried.
            result = parser.tryParse(context, prefix + fileName);
            if (result != null) {
                break;
            }
        }

        // With no listener set, a parsed result is dropped.
        if (result != null && listener != null) {
            listener.report(result);
        }
    }

    public CrashCallback listener;

    /**
     * The system's DropBox directory, where the entry names point.
     */
    public static String dropBoxDir = "/data/system/dropbox/";
}

/*
 * Turns one crash or ANR result into a JSON body and POSTs it, logging the HTTP status or the
 * failure. init keeps a context and config for getContext and release clears them, but report
 * reads neither, so it runs the same before init or after release.
 */
package app.report.sdk.controller;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.ainirobot.base.network.HttpMethod;
import com.sdk.app.model.AnrResult;

import app.config.AppConfig;
import orion.base.core.report.DefaultReportSink;
import orion.base.core.util.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Receives the crashes and ANRs that a source finds and uploads each one: a result with a
 * throwable or a crash type (key_collapse) to the crash URL, any other to the ANR URL, with the
 * trace file it names.
 */
public class CrashReportListener<T extends AnrResult> {

    private Context context;
    private ControllerConfig config;

    public void init(Context context, ControllerConfig config) {
        this.context = context;
        this.config = config;
    }

    public Context getContext() {
        return context;
    }

    public void release() {
        context = null;
        config = null;
    }

    public void report(T result) {
        // A null bundle acts as empty: no keys are copied and no trace is read.
        Bundle bundle = result.bundle == null ? new Bundle() : result.bundle;
        try {
            JSONObject json = new JSONObject();
            for (String key : bundle.keySet()) {
                json.put(key, JSONObject.wrap(bundle.get(key)));
            }
            if (result.throwable != null) {
                json.put("throwable", Log.getStackTraceString(result.throwable));
            }
            // The first key wins; the second is used only when the first is absent or null.
            String trace = bundle.getString("anr_traces_file_path", bundle.getString("key_anr_path"));
            // A missing path or a directory is skipped without error.
            if (trace != null && new File(trace).isFile()) {
                json.put("trace", new String(Files.readAllBytes(new File(trace).toPath()), StandardCharsets.UTF_8));
            }
            // Bundle with key_collapse and no throwable: crash URL; bundle with only key_anr_path:
            // ANR URL.
            boolean crash = result.throwable != null || bundle.containsKey("key_collapse");
            String url = crash ? AppConfig.getCrashUploadUrl() : AppConfig.getAnrUploadUrl();
            int code = new DefaultReportSink().createRequest(HttpMethod.POST, url)
                    .contentType("application/json")
                    .send(json.toString())
                    .code();
            Logger.logInfo("report uploaded to " + url + ": " + code);
        } catch (Exception e) {
            // JSON, file-read and network errors all end here, so callers never see them.
            Logger.logThrowable("report upload failed", e);
        }
    }
}

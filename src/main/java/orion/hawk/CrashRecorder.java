/*
 * Turns a thread and throwable into a JSON crash report carrying app, device and recent-event
 * data. Reports are saved through the storage on the task runner and posted to the crash upload
 * URL. enable installs a default uncaught-exception handler that builds a report, waits on the
 * runner until it is stored, then passes the throwable to the handler it replaced. recordCrash
 * stores a report and tries an upload at once, while setup only uploads what earlier runs left.
 * The events list is shared by recordEvent and buildReport, which drains it into each report under
 * its lock.
 */
package orion.hawk;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.ainirobot.base.network.HttpMethod;

import app.config.AppConfig;
import app.orion.sdk.Reporter;
import device.util.AppInfo;
import device.util.DeviceInfo;
import device.util.ReportStorage;
import device.util.TaskRunner;
import orion.base.core.report.ReportSink;
import orion.base.core.util.Logger;
import orion.hawk.trace.CompositeStackTrimmer;
import orion.hawk.trace.RepeatStackTrimmer;
import orion.hawk.trace.StackTrimmer;
import orion.hawk.trace.ThrowableInfo;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds crash reports, keeps each in the report storage until the upload server has it, and
 * catches uncaught exceptions. A fatal crash is only stored, since the process dies after it; it
 * is uploaded on the next start (setup).
 */
public class CrashRecorder {

    public static final int MAX_STACK_DEPTH = 1024;
    public static final int MAX_REPEATS = 10;
    public static final int MAX_EVENTS = 64;

    public final CrashHandler handler;
    public final TaskRunner taskRunner;
    public final ReportSink sink;
    public final ReportStorage storage;
    /**
     * ThrowableInfo gets this when buildReport converts a throwable; it is built from a depth cap
     * of MAX_STACK_DEPTH and a repeat trimmer given MAX_REPEATS.
     */
    public final StackTrimmer trimmer = new CompositeStackTrimmer(MAX_STACK_DEPTH, new RepeatStackTrimmer(MAX_REPEATS));
    /**
     * Guarded by synchronizing on itself: recordEvent appends to it and caps it, and buildReport
     * copies and clears it.
     */
    public final LinkedList<JSONObject> events = new LinkedList<>();
    /**
     * May be null, and then an uncaught crash is only recorded and goes no further.
     */
    public Thread.UncaughtExceptionHandler previousHandler;

    /**
     * handler supplies the Context that buildReport reads the package name and version from.
     */
    public CrashRecorder(CrashHandler handler, TaskRunner taskRunner, ReportSink sink, ReportStorage storage) {
        this.handler = handler;
        this.taskRunner = taskRunner;
        this.sink = sink;
        this.storage = storage;
    }

    /**
     * Runs on the task runner, so reading and sending stored reports stays off the caller's
     * thread.
     */
    public void setup() {
        taskRunner.submit(new Runnable() {
            @Override
            public void run() {
                uploadStored();
            }
        });
    }

    public void enable() {
        // Saved before the replacement so that the finally block below can still hand the crash to
        // it.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    Bundle bundle = new Bundle();
                    // Marks this report with key_collapse set to 1; reports from recordCrash carry
                    // that key only if their own bundle sets it.
                    bundle.putInt("key_collapse", 1);
                    final String report = buildReport(thread, throwable, bundle);
                    // Blocks until the report is saved, because once this method returns the
                    // previous handler may end the process and a merely queued task would be lost.
                    taskRunner.submitAndWait(new Runnable() {
                        @Override
                        public void run() {
                            store(report);
                        }
                    });
                } catch (Exception e) {
                    Logger.logThrowable("Failed to record the uncaught exception", e);
                } finally {
                    // Runs even when building or storing failed, so the earlier handler is always
                    // reached when there is one.
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, throwable);
                    }
                }
            }
        });
    }

    /**
     * The report is built on the caller's thread, so it takes the events held at the moment of the
     * call; a JSON failure logs and drops the crash.
     */
    public void recordCrash(Thread thread, Throwable throwable, Bundle bundle) {
        final String report;
        try {
            report = buildReport(thread, throwable, bundle);
        } catch (JSONException e) {
            Logger.logThrowable("Failed to build the crash report", e);
            return;
        }
        // Storing before uploading means a failed upload leaves the report on disk for the next
        // setup or crash.
        taskRunner.submit(new Runnable() {
            @Override
            public void run() {
                store(report);
                uploadStored();
            }
        });
    }

    /**
     * Events go with the next report, the latest MAX_EVENTS of them.
     */
    public void recordEvent(String type, String message, Bundle bundle) {
        try {
            JSONObject event = new JSONObject();
            event.put("type", type);
            event.put("message", message);
            event.put("time", System.currentTimeMillis());
            // A null bundle gives an empty extras object.
            event.put("extras", toJson(bundle));
            synchronized (events) {
                // With 64 events already held, a 65th makes the size 65 and the oldest is removed,
                // so after each call the list holds at most MAX_EVENTS.
                events.add(event);
                if (events.size() > MAX_EVENTS) {
                    events.removeFirst();
                }
            }
        } catch (JSONException e) {
            Logger.logThrowable("Failed to record the event", e);
        }
    }

    public String buildReport(Thread thread, Throwable throwable, Bundle bundle) throws JSONException {
        Context context = handler.getContext();
        JSONObject report = new JSONObject();
        report.put("time", System.currentTimeMillis());
        // JSONObject.put with a null value removes the key, so a null thread leaves the thread
        // field out.
        report.put("thread", thread == null ? null : thread.getName());
        report.put("throwable", toJson(new ThrowableInfo(throwable, trimmer)));
        report.put("extras", toJson(bundle));
        report.put("package", context.getPackageName());
        report.put("version", AppInfo.getVersionName(context));
        report.put("channel", AppInfo.getChannel());
        report.put("client_id", Reporter.clientId);

        JSONObject device = new JSONObject();
        // Reporter.model, when set, replaces the model read from the device.
        device.put("model", Reporter.model != null ? Reporter.model : DeviceInfo.getModel());
        device.put("brand", DeviceInfo.getBrand());
        device.put("sdk_int", Build.VERSION.SDK_INT);
        device.put("system_version", DeviceInfo.getSystemVersion());
        device.put("sn", DeviceInfo.getSerialNumber());
        device.put("cpu_count", DeviceInfo.getCpuCount());
        device.put("mem_total", DeviceInfo.getMemTotal());
        report.put("device", device);

        synchronized (events) {
            // Copying and clearing under one lock means each event goes into exactly one report,
            // even while recordEvent runs on another thread.
            report.put("events", new JSONArray(events));
            events.clear();
        }
        return report.toString();
    }

    /**
     * Recurses down the cause chain, nesting each cause under cause; the stack holds one string
     * per frame that ThrowableInfo kept.
     */
    public static JSONObject toJson(ThrowableInfo info) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("class", info.className);
        json.put("message", info.localizedMessage);
        JSONArray stack = new JSONArray();
        for (StackTraceElement element : info.stackTrace) {
            stack.put(element.toString());
        }
        json.put("stack", stack);
        if (info.cause != null) {
            json.put("cause", toJson(info.cause));
        }
        return json;
    }

    public static JSONObject toJson(Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // wrap turns collections, arrays and maps into JSON forms; a value it can't
                // convert comes back null, and put then leaves that key out.
                json.put(key, JSONObject.wrap(bundle.get(key)));
            }
        }
        return json;
    }

    public void store(String report) {
        try {
            // Any failure is logged and swallowed, so the crash path never throws out of store.
            storage.save(report);
        } catch (Exception e) {
            Logger.logThrowable("Failed to store the crash report", e);
        }
    }

    /**
     * Sends the stored reports oldest first; each is deleted once the server took it, and the
     * first failure leaves the rest for later.
     */
    public void uploadStored() {
        for (File file : storage.list()) {
            try {
                int code = sink.createRequest(HttpMethod.POST, AppConfig.getCrashUploadUrl())
                        .contentType("application/json")
                        .send(storage.read(file))
                        .code();
                // Any status outside 2xx, such as 503, where 503 / 100 is 5, stops the loop and
                // keeps this file and every later one for another try.
                if (code / 100 != 2) {
                    Logger.logWarning("Crash upload answered " + code);
                    return;
                }
                // Deleted only after a 2xx answer, so an interrupted upload sends the report again
                // instead of losing it.
                file.delete();
            } catch (Exception e) {
                Logger.logThrowable("Crash upload failed", e);
                return;
            }
        }
    }
}

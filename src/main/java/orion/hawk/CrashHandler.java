/*
 * Records crashes and events by forwarding them to a recorder that is built in init. The
 * constructor wraps the given context in an IsolatedContext, so every file, database and
 * preference reached through getContext sits under getDirectory and carries the getStorageName
 * prefix. init must run before recordCrash or recordEvent, because recorder stays null until then.
 */
package orion.hawk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import orion.base.core.report.DefaultReportSink;
import orion.base.core.report.ReportSink;
import device.util.DeviceInfo;
import device.util.ExecutorFactory;
import orion.base.core.util.Logger;
import device.util.ReportStorage;
import device.util.TaskRunner;

import java.io.File;
import java.util.concurrent.ExecutorService;

public class CrashHandler {

    public Context context;
    public TaskRunner taskRunner;
    public ReportSink sink;
    public CrashRecorder recorder;

    public CrashHandler(Context context) {
        this(context, ExecutorFactory.createExecutor());
    }

    public CrashHandler(Context context, ExecutorService executorService) {
        // Prefix and subdirectory both come from overridable methods, so changing them moves
        // everything stored through this context.
        this.context = new IsolatedContext(context, getStorageName(), getDirectory());
        taskRunner = new TaskRunner(executorService);
    }

    public String getStorageName() {
        return "com.cmcm.dalnelio.crashlytics-core";
    }

    public String getDirectory() {
        // With "/" as the separator this gives ".OrionHawk/" followed by the storage name, which
        // is used relative to each base directory the context wraps.
        return ".OrionHawk" + File.separator + getStorageName();
    }

    public Context getContext() {
        return context;
    }

    /**
     * The storage shares the isolated context and the same directory, and the recorder is set up
     * before it is enabled.
     */
    public void init() {
        ReportStorage storage = new ReportStorage(getContext(), getDirectory());
        sink = new DefaultReportSink();
        recorder = new CrashRecorder(this, taskRunner, sink, storage);
        recorder.setup();
        recorder.enable();
    }

    /**
     * The recorder runs first; the throwable and current memory info then also go to the log.
     */
    public void recordCrash(Thread thread, Throwable throwable, Bundle bundle) {
        recorder.recordCrash(thread, throwable, bundle);
        Logger.logThrowable("logCrash", throwable);
        Log.e("DalneLio", "memeory info: \n" + DeviceInfo.getMemInfo());
    }

    public void recordEvent(String type, String message, Bundle bundle) {
        recorder.recordEvent(type, message, bundle);
    }
}

/*
 * Turns xCrash ANR notifications into ANR reports for this process. init sets up xCrash with
 * listener as its ANR callback. When the callback fires with a log path, the work moves to a
 * background handler thread that is started on first use. After a delay that thread polls the
 * system's list of processes in error state until this pid shows as not responding or the retries
 * run out, and then writeAnrReport passes the log path and short message to report. retryCount is
 * the state shared by these posted tasks, and release stops the thread so the next callback starts
 * a new one.
 */
package app.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import app.report.sdk.controller.ControllerConfig;
import app.report.sdk.controller.CrashReportListener;
import com.sdk.app.model.AnrResult;

import java.util.List;

import xcrash.ICrashCallback;
import xcrash.XCrash;

public class AnrWatchdog extends CrashReportListener<AnrResult> {

    public Context context;
    public Handler handler;
    public HandlerThread thread;
    /**
     * -1 means no poll is running; a poll counts it down from 5.
     */
    public int retryCount = -1;
    public final int pid = android.os.Process.myPid();

    public ICrashCallback listener = new ICrashCallback() {

        @Override
        public void onCrash(String logPath, String emergency) {
            if (logPath == null || TextUtils.isEmpty(logPath)) {
                return;
            }

            if (handler == null) {
                thread = new HandlerThread("ANRAnalysisThread");
                thread.start();

                handler = new Handler(thread.getLooper());
            }

            // Drops any check still pending from an earlier ANR, so only the latest log path is
            // polled.
            handler.removeCallbacksAndMessages(null);
            retryCount = -1;
            handler.postDelayed(new Runnable() {
                public void run() {
                    // Only paths containing anr.xcrash start a poll; any other path is dropped
                    // here.
                    if (logPath.contains("anr.xcrash")) {
                        if (retryCount == -1) {
                            retryCount = 5;
                            scheduleCheck(logPath);
                        }
                    }
                }
            }, 2000);
        }

    };

    public final void scheduleCheck(final String path) {
        handler.postDelayed(new Runnable() {
            public void run() {
                // Trace from 5: the runs that leave 4, 3, 2, 1 and 0 query the system, and the
                // sixth run drops to -1 and reports with no error info, so a full poll takes about
                // six seconds after the first two.
                --retryCount;
                if (retryCount < 0) {
                    retryCount = -1;
                    writeAnrReport(null, path);
                } else {
                    // getProcessesInErrorState returns null when no process is in an error state,
                    // which also leads to another try.
                    List<ActivityManager.ProcessErrorStateInfo> processes = queryErrorProcesses(context);
                    if (processes != null) {
                        for (ActivityManager.ProcessErrorStateInfo error : processes) {
                            // Only a not-responding entry for this app's own pid ends the poll
                            // early; errors from other processes are ignored.
                            if (error.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING
                                    && error.pid == pid) {
                                writeAnrReport(error, path);
                                retryCount = -1;
                                return;
                            }
                        }

                        scheduleCheck(path);
                    } else {
                        scheduleCheck(path);
                    }
                }
            }
        }, 1000);
    }

    public final List<ActivityManager.ProcessErrorStateInfo> queryErrorProcesses(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getProcessesInErrorState();
    }

    public final void writeAnrReport(ActivityManager.ProcessErrorStateInfo error, String logPath) {
        if (TextUtils.isEmpty(logPath)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("anr_traces_file_path", logPath);
        // Without a matching error entry the short message is sent as an empty string.
        bundle.putString("anr_short_msg", error == null ? "" : error.shortMsg);

        AnrResult result = new AnrResult();
        result.bundle = bundle;
        report(result);
    }

    @Override
    public void init(Context context, ControllerConfig config) {
        super.init(context, config);
        this.context = getContext();

        XCrash.InitParameters params = new XCrash.InitParameters();
        params.setAppVersion("3.0.0.5");
        params.enableAnrCrashHandler();
        params.setAnrLogCountMax(10);
        params.setAnrCallback(listener);
        params.setPlaceholderCountMax(3);
        params.setPlaceholderSizeKb(512);
        params.setLogFileMaintainDelayMs(1000);

        XCrash.init(context, params);
    }

    @Override
    public void release() {
        super.release();
        // Nulling handler makes the next onCrash start a fresh thread; the old thread reference
        // stays until then.
        if (thread != null) {
            thread.quit();
            handler = null;
        }
    }
}

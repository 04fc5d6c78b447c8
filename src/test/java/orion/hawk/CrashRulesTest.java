package orion.hawk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.Bundle;

import com.cmcm.robot_app.StandIns;

import app.config.AppConfig;
import device.util.ExecutorFactory;
import device.util.ReportStorage;
import device.util.TaskRunner;
import orion.base.core.report.DefaultReportSink;
import orion.hawk.trace.CompositeStackTrimmer;
import orion.hawk.trace.HeadTailStackTrimmer;
import orion.hawk.trace.RepeatStackTrimmer;
import orion.hawk.trace.ThrowableInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stack trimmers, the throwable's cause chain, and the crash reports' storage and upload. */
@RunWith(RobolectricTestRunner.class)
public class CrashRulesTest {

    /**
     * Class, file and line are fixed, so two frames are equal exactly when their letters match.
     */
    static StackTraceElement frame(String name) {
        return new StackTraceElement("C", name, "C.java", 1);
    }

    static StackTraceElement[] frames(String names) {
        StackTraceElement[] frames = new StackTraceElement[names.length()];
        for (int i = 0; i < frames.length; i++) {
            // Takes one character per frame, so "abc" gives three frames named a, b and c.
            frames[i] = frame(names.substring(i, i + 1));
        }
        return frames;
    }

    @After
    public void tearDown() {
        AppConfig.uploadHost = StandIns.uploadServer == null ? AppConfig.uploadHost : StandIns.uploadServer.host();
    }

    @Test
    public void trimmersCollapseRepeatsThenKeepHeadAndTail() {
        // a run repeated three times keeps two copies
        assertArrayEquals(frames("ababc"), new RepeatStackTrimmer(2).trim(frames("abababc")));
        // nothing repeats: the same array comes back
        StackTraceElement[] plain = frames("abcdef");
        // assertSame checks identity: when nothing is trimmed, no new array is made.
        assertSame(plain, new RepeatStackTrimmer(2).trim(plain));
        // With a limit of 4, seven frames keep their first two and last two: "abcdefg" becomes
        // "ab" + "fg".
        assertArrayEquals(frames("abfg"), new HeadTailStackTrimmer(4).trim(frames("abcdefg")));
        // the repeat trimmer is enough: no head/tail cut
        assertArrayEquals(frames("abc"), new CompositeStackTrimmer(4, new RepeatStackTrimmer(1)).trim(frames("abababc")));
        // still too deep after collapsing: head and tail of the collapsed trace
        assertArrayEquals(frames("abfg"), new CompositeStackTrimmer(4, new RepeatStackTrimmer(1)).trim(frames("abcdefg")));
    }

    @Test
    public void throwableInfoKeepsTheTrimmedCause() {
        Exception cause = new IllegalStateException("inner");
        cause.setStackTrace(frames("abcdefg"));
        // The outer exception's trace is not checked; the test looks only at the cause, whose
        // seven frames are cut to abfg by the same trimmer.
        ThrowableInfo info = new ThrowableInfo(new RuntimeException("outer", cause), new HeadTailStackTrimmer(4));
        assertEquals("java.lang.IllegalStateException", info.cause.className);
        assertEquals("inner", info.cause.localizedMessage);
        assertArrayEquals(frames("abfg"), info.cause.stackTrace);
        // The copied chain ends in null because the cause has no cause of its own.
        assertNull(info.cause.cause);
    }

    @Test
    public void reportStaysStoredUntilTheServerTakesItAndCarriesTheEventsBeforeIt() throws Exception {
        // Must run first: the upload host and the final check both read StandIns.uploadServer.
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        CrashHandler handler = new CrashHandler(app);
        CrashRecorder recorder = new CrashRecorder(handler, new TaskRunner(ExecutorFactory.createExecutor()),
                new DefaultReportSink(), new ReportStorage(handler.getContext(), "reports"));

        recorder.recordEvent("nav", "opened settings", new Bundle());
        Bundle bundle = new Bundle();
        bundle.putString("key_source", "rules-test");
        String first = recorder.buildReport(Thread.currentThread(), new RuntimeException("kept"), bundle);
        // The event recorded before the first report appears as that report's first entry.
        assertEquals("opened settings", new JSONObject(first).getJSONArray("events").getJSONObject(0).getString("message"));
        String second = recorder.buildReport(Thread.currentThread(), new RuntimeException("later"), new Bundle());
        // The second report carries no events, so an event goes only into the next report built
        // after it.
        assertEquals(0, new JSONObject(second).getJSONArray("events").length());

        // Nothing listens on port 1 on loopback, so this upload fails.
        AppConfig.uploadHost = "http://127.0.0.1:1";
        recorder.store(first);
        recorder.uploadStored();
        // After the failed upload, the stored report is still on disk.
        assertEquals(1, recorder.storage.list().length);

        AppConfig.uploadHost = StandIns.uploadServer.host();
        recorder.uploadStored();
        // After a successful upload, the storage is empty.
        assertEquals(0, recorder.storage.list().length);
        int found = 0;
        // The upload server may also hold crashes sent by other code, so only reports tagged
        // rules-test are counted; exactly one means the stored report arrived once.
        for (JSONObject report : StandIns.uploadServer.crashes()) {
            JSONObject extras = report.optJSONObject("extras");
            if (extras != null && "rules-test".equals(extras.optString("key_source"))) {
                found++;
            }
        }
        assertEquals(1, found);
    }
}

/*
 * Drives the dalnelio method channel through MainActivity's DartSide and checks the results where
 * they arrive: analytics envelopes and crash and ANR reports at the StandIns servers, cached event
 * files in the files directory, and the SDK singletons that init sets. Before each test, and again
 * after it, those static singletons are cleared and the SDK URLs are pointed back at the StandIns
 * servers. tearDown also puts back the process default uncaught-exception handler, because init
 * installs its own. Work done on SDK threads and posted to the main looper is waited for with
 * await, which polls a lookup helper while moving Robolectric's main-looper clock forward.
 */
package app.dalnelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cmcm.robot_app.MainActivity;
import com.cmcm.robot_app.StandIns;

import app.config.AppConfig;
import app.crash.CrashParserManager;
import app.orion.sdk.OrionSdk;
import app.orion.sdk.Reporter;
import app.support.PublicData;
import e.b.a.k.cache.EventManager;
import io.flutter.plugin.common.DartSide;
import orion.hawk.OrionHawk;
import sdk.client.core.SdkConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

/** The channel com.nornelia.flutter.dalnelio and the crash and analytics SDKs behind it. */
@RunWith(RobolectricTestRunner.class)
public class DalneLioTest {
    static final String CHANNEL = "com.nornelia.flutter.dalnelio";
    Application app;
    DartSide dart;
    /**
     * The process default before init, put back in tearDown so that a handler installed by one
     * test is not left in place for the next.
     */
    Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Cleared before the activity is built, so this test's init creates the SDKs afresh for
        // this application.
        resetSdks();
        app = RuntimeEnvironment.getApplication();
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getDartSide();
    }

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        resetSdks();
    }

    /** Each test has its own application: the SDK singletons of the last one go. */
    static void resetSdks() throws Exception {
        OrionHawk.instance = null;
        Reporter.anrWatchdog = null;
        OrionSdk.logger = null;
        PublicData.publicData = null;
        // store is not reachable from here, so it is cleared through reflection on the
        // EventManager singleton; setAccessible must come before set.
        Field store = EventManager.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(EventManager.getInstance(), null);
        // Tests may point serverUrl at a closed or refusing address, so both URLs go back to the
        // StandIns servers each time.
        SdkConfig.serverUrl = StandIns.analyticsCollector.url();
        AppConfig.uploadHost = StandIns.uploadServer.host();
    }

    /**
     * Sends initDalneLio with fixed device values. Tests later find model M-7, store as cn, ori-1
     * and SN-9 in what the SDKs send.
     */
    DartSide.Reply init() {
        Map<String, Object> args = new HashMap<>();
        args.put("model", "M-7");
        args.put("channel", "store");
        args.put("ori_cn", "ori-1");
        args.put("sn", "SN-9");
        args.put("family_id", "fam");
        args.put("member_id", "mem");
        return dart.invoke(CHANNEL, "initDalneLio", args);
    }

    /**
     * LogEvent takes a table name and a data map. Here the map is a single action=tap pair, which
     * turns up in the envelope's business_field.
     */
    DartSide.Reply logEvent(String table) {
        Map<String, Object> args = new HashMap<>();
        args.put("table_name", table);
        Map<String, String> data = new HashMap<>();
        data.put("action", "tap");
        args.put("data_map", data);
        return dart.invoke(CHANNEL, "LogEvent", args);
    }

    /**
     * Tries up to 300 times. Each round moves the shadow main-looper clock 500 ms, running
     * anything due, then calls found, then sleeps 50 ms of real time for the SDK threads. The wait
     * is about 15 s real and 150 s of looper time. Returns the first non-null value; callers map
     * false to null to keep polling.
     */
    static <T> T await(Callable<T> found) throws Exception {
        for (int i = 0; i < 300; i++) {
            // the clock moves on too, for the delayed work of the SDKs' handler threads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            T t = found.call();
            if (t != null) {
                return t;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Returns the first envelope the collector holds that has any event in business_field with a
     * matching table_name, or null so that await keeps polling.
     */
    static JSONObject envelopeWith(String table) throws Exception {
        for (JSONObject envelope : StandIns.analyticsCollector.envelopes()) {
            JSONArray events = envelope.getJSONArray("business_field");
            for (int i = 0; i < events.length(); i++) {
                if (table.equals(events.getJSONObject(i).optString("table_name"))) {
                    return envelope;
                }
            }
        }
        return null;
    }

    static JSONObject crashWith(String message) throws Exception {
        for (JSONObject report : StandIns.uploadServer.crashes()) {
            // Matches on the report's whole JSON text, so the message may sit in any field, such
            // as the throwable or a thread name.
            if (report.toString().contains(message)) {
                return report;
            }
        }
        return null;
    }

    static JSONObject anrWith(String tracePath) {
        for (JSONObject anr : StandIns.uploadServer.anrs()) {
            if (tracePath.equals(anr.optString("anr_traces_file_path"))) {
                return anr;
            }
        }
        return null;
    }

    /**
     * Event files cached while a post fails sit in analytics_write or analytics_read. A folder not
     * yet made gives null from listFiles and is skipped.
     */
    File[] cached() {
        List<File> files = new ArrayList<>();
        for (String dir : new String[]{"analytics_write", "analytics_read"}) {
            File[] in = new File(app.getFilesDir(), dir).listFiles();
            if (in != null) {
                files.addAll(List.of(in));
            }
        }
        return files.toArray(new File[0]);
    }

    @Test
    public void initStartsBothSdksAndReplies() throws Exception {
        assertEquals("success", init().kind);
        assertNotNull(OrionHawk.instance);
        assertNotNull(Reporter.anrWatchdog);
        // init has replaced the process default handler with the crash SDK's one.
        assertNotSame(defaultHandler, Thread.getDefaultUncaughtExceptionHandler());
        assertEquals(600000L, SdkConfig.reportInterval);
        assertEquals("ori-1", PublicData.publicData.getString("ori_cn"));
        assertEquals("1", PublicData.publicData.getString("os_type"));
        assertNotNull(OrionSdk.getLogger());
    }

    @Test
    public void logEventPostsAtOnceOrCachesOnFailure() throws Exception {
        init();
        assertEquals("success", logEvent("t_now").kind);
        JSONObject envelope = await(() -> envelopeWith("t_now"));
        assertEquals("SN-9", envelope.getString("sn"));
        assertEquals("store", envelope.getString("cn"));
        assertEquals(java.util.Locale.getDefault().getCountry(), envelope.getString("country"));
        assertEquals("tap", envelope.getJSONArray("business_field").getJSONObject(0).getString("action"));

        // Nothing listens on port 1 of the loopback, so the post fails and the event is cached as
        // a file named after its table and ending in .ich.
        SdkConfig.serverUrl = "http://127.0.0.1:1/closed";
        logEvent("t_now_failed");
        // Returns the cached files once there are any; only one event has failed so far, so
        // files[0] is that one.
        File[] files = await(() -> cached().length > 0 ? cached() : null);
        assertTrue(files[0].getName().startsWith("t_now_failed_"));
        assertTrue(files[0].getName().endsWith(".ich"));
        // a server that answers with a code other than 200 (the RTC backend: 400, bad json) has not taken it either
        SdkConfig.serverUrl = StandIns.rtcBackend.url() + "/api/v1/get_vendor";
        logEvent("t_now_refused");
        // The file from the first failure may still be cached, so this waits for one named after
        // t_now_refused.
        await(() -> List.of(cached()).stream().anyMatch(f -> f.getName().startsWith("t_now_refused_")) ? true : null);
        // a listener removed while a result is on its way to the main thread is not called
        OrionSdk.getLogger().onReportSuccess("[]", new JSONObject());
        OrionSdk.getLogger().setListener(null);
        shadowOf(Looper.getMainLooper()).idle();
        // the scheduler hands on exception messages, which may be null
        new DalneLioPlugin.AiniRobotAnalyticsListener("test").onReportException("[]", null);
    }

    @Test
    public void timerSendsCachedEventsInOneBatchAndDeletesThem() throws Exception {
        init();
        SdkConfig.serverUrl = "http://127.0.0.1:1/closed";
        logEvent("t_batch_a");
        logEvent("t_batch_b");
        // Both events fail to post and are cached as two files before the server URL is put back.
        await(() -> cached().length == 2 ? true : null);
        SdkConfig.serverUrl = StandIns.analyticsCollector.url();

        // The analytics.Timer broadcast makes the SDK send what it has cached. Both events come in
        // one envelope, and their files are then deleted.
        app.sendBroadcast(new Intent("analytics.Timer"));
        JSONObject envelope = await(() -> envelopeWith("t_batch_a"));
        assertEquals(2, envelope.getJSONArray("business_field").length());
        await(() -> cached().length == 0 ? true : null);
    }

    @Test
    public void caughtExceptionIsRecordedAndUploaded() throws Exception {
        init();
        // One Dart frame. Its stack line is built as class.method(library:line), here
        // package:app/main.dart.onTap(main.dart:42).
        Map<String, Object> frame = new HashMap<>();
        frame.put("class", "package:app/main.dart");
        frame.put("method", "onTap");
        frame.put("library", "main.dart");
        frame.put("line", 42);
        Map<String, Object> args = new HashMap<>();
        args.put("message", "dart says caught");
        args.put("trace", List.of(frame));
        assertEquals("success", dart.invoke(CHANNEL, "postCatchedException", args).kind);

        JSONObject report = await(() -> crashWith("dart says caught"));
        JSONObject throwable = report.getJSONObject("throwable");
        assertEquals("com.nornelia.flutter_dalnelio.FlutterException", throwable.getString("class"));
        assertEquals("package:app/main.dart.onTap(main.dart:42)", throwable.getJSONArray("stack").getString(0));
        // A caught Dart exception is reported with key_collapse 4, against 1 for a Java crash read
        // from DropBox.
        assertEquals(4, report.getJSONObject("extras").getInt("key_collapse"));
        assertEquals("M-7", report.getJSONObject("device").getString("model"));
    }

    @Test
    public void uncaughtCrashIsStoredThenUploadedOnTheNextStart() throws Exception {
        init();
        // The recorder's previousHandler is swapped for a no-op, so anything the recorder passes
        // on to it goes nowhere.
        Thread.UncaughtExceptionHandler last = (t, e) -> { };
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        OrionHawk.instance.handler.recorder.previousHandler = last;
        Map<String, Object> args = new HashMap<>();
        args.put("is_in_new_thread", true);
        assertEquals("success", dart.invoke(CHANNEL, "postJavaCrash", args).kind);
        // postJavaCrash starts a thread named dalnelio_test_java_thread; joining it, for up to 10
        // s, waits until its crash has been handled and stored.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("dalnelio_test_java_thread".equals(thread.getName())) {
                thread.join(10000);
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(installed);
        File[] stored = OrionHawk.instance.handler.recorder.storage.list();
        assertEquals(1, stored.length);
        assertTrue(new String(Files.readAllBytes(stored[0].toPath())).contains("dalnelio_test_java_thread"));

        // Clearing the singleton and calling getInstance again acts as the next start. The stored
        // crash is then uploaded as a NullPointerException report, and its file is removed.
        OrionHawk.instance = null;
        OrionHawk.getInstance(app);
        JSONObject report = await(() -> crashWith("dalnelio_test_java_thread"));
        assertEquals("java.lang.NullPointerException", report.getJSONObject("throwable").getString("class"));
        await(() -> OrionHawk.instance.handler.recorder.storage.list().length == 0 ? true : null);
    }

    @Test
    public void nativeCrashIsAskedOfXCrash() {
        init();
        Map<String, Object> args = new HashMap<>();
        args.put("is_in_new_thread", false);
        // xCrash's native library can't load here, so its test crash returns without crashing and
        // leaves nothing to observe but the reply.
        assertEquals("success", dart.invoke(CHANNEL, "postNativeCrash", args).kind);
    }

    @Test
    public void anrBlocksTheCallerAndTheWatchdogUploadsTheReport() throws Exception {
        init();
        DartSide.Reply[] reply = new DartSide.Reply[1];
        Thread blocked = new Thread(() -> reply[0] = dart.invoke(CHANNEL, "postAnr", null));
        blocked.start();
        // postAnr does not return on its own: after 300 ms the caller is still blocked, and only
        // the interrupt lets it reply success.
        blocked.join(300);
        assertTrue(blocked.isAlive());
        blocked.interrupt();
        blocked.join(5000);
        assertEquals("success", reply[0].kind);

        // What xCrash's native ANR handler hands on: the trace it wrote, renamed to .anr.xcrash. xCrash
        // keeps no callback here (its native library can't load), so the watchdog's own one is run.
        File trace = new File(app.getFilesDir(), "tombstones/tombstone_1_app.anr.xcrash");
        trace.getParentFile().mkdirs();
        Files.write(trace.toPath(), "\"main\" prio=5 tid=1 Sleeping".getBytes(StandardCharsets.UTF_8));
        Reporter.anrWatchdog.listener.onCrash(trace.getPath(), null);

        JSONObject report = await(() -> anrWith(trace.getPath()));
        assertEquals("\"main\" prio=5 tid=1 Sleeping", report.getString("trace"));

        // an ANR while the last one is still being checked: the checks start over for the new one
        Reporter.anrWatchdog.listener.onCrash(trace.getPath(), null);
        // Waits until checks for the repeated trace have begun, then hands in a second trace,
        // which must still be uploaded.
        await(() -> Reporter.anrWatchdog.retryCount >= 0 ? true : null);
        File next = new File(trace.getParentFile(), "tombstone_2_app.anr.xcrash");
        Files.write(next.toPath(), "next".getBytes(StandardCharsets.UTF_8));
        Reporter.anrWatchdog.listener.onCrash(next.getPath(), null);
        await(() -> anrWith(next.getPath()));
    }

    @Test
    public void dropBoxJavaCrashIsParsedAndHandedToTheCallback() throws Exception {
        init();
        File dropBox = new File(app.getCacheDir(), "dropbox");
        dropBox.mkdirs();
        // Entries are read from this folder instead of the system DropBox, by the name given to
        // dispatch.
        CrashParserManager.dropBoxDir = dropBox.getPath() + "/";
        String entry = "Process: com.cmcm.robot_app\nPID: 321\n\njava.lang.IllegalStateException: dropbox state\n"
                + "\tat a.b.C.run(C.java:10)\nCaused by: java.io.IOException: dropbox cause\n\tat d.E.f(E.java:5)\n";
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(dropBox, "data_app_crash@1700000000000.txt.gz")))) {
            out.write(entry.getBytes(StandardCharsets.UTF_8));
        }
        // The name carries the data_app_crash tag and the timestamp, which comes back as key_ctime
        // 1700000000000.
        CrashParserManager.getInstance().dispatch(app, "data_app_crash@1700000000000.txt.gz");

        JSONObject report = await(() -> crashWith("dropbox state"));
        assertEquals(1, report.getInt("key_collapse"));
        assertEquals(1700000000000L, report.getLong("key_ctime"));
        assertEquals("com.cmcm.robot_app", report.getString("key_package_name"));
        // The Caused by exception is kept in the reported throwable.
        assertTrue(report.getString("throwable").contains("dropbox cause"));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // A method the channel does not know gets the notImplemented reply.
        assertEquals("notImplemented", dart.invoke(CHANNEL, "postSomething", null).kind);
    }
}

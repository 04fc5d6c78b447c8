/*
 * Drives MainActivity's push channel from the Dart end through the activity's DartSide: it invokes
 * channel methods and reads back the calls the native side made to Dart. Tests first run
 * configure, then feed the app HMS broadcasts, local notifications, alarms or direct SDK calls.
 * They check what arrives at StandIns.pushServer, at Dart and in the app's broadcasts. Each test
 * instance has its own random guid, and every server query keeps only reports carrying it. The
 * main looper runs only when idled, so helpers idle it after each step.
 */
package com.cmcm.robot_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cm.cmpush.PushReceiver;
import com.cmcm.sdk.push.bean.PushMessage;

import app.push.config.PushState;
import cm.push.huawei.HuaweiPushStore;
import io.flutter.plugin.common.DartSide;
import push.core.PushDispatcher;
import push.core.PushPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/** The push jobs (channel cm_flutter_fcm_push, the push receivers) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Used both to invoke methods and to pick this channel's calls out of everything Dart
     * received.
     */
    private static final String CHANNEL = "cm_flutter_fcm_push";
    private Application app;
    private ActivityController<MainActivity> controller;
    private DartSide dart;
    /**
     * Sent with configure; await matches reports against it, so reports made for other tests are
     * ignored.
     */
    private final String guid = UUID.randomUUID().toString();

    @Before
    public void setUp() {
        StandIns.start();
        // The SDK's singletons hold the previous test's application.
        PushPreferences.instance = null;
        HuaweiPushStore.instance = null;
        PushState.instance = null;
        push.core.ReportManager.instance = null;
        // Also cleared so a test that checks the receiver's platform sees only what that test set.
        PushReceiver.platform = null;
        app = RuntimeEnvironment.getApplication();
    }

    private void launch(boolean huaweiDevice) {
        // The Huawei profile is set before the activity is built, so the activity starts up on
        // that device.
        if (huaweiDevice) {
            StandIns.huaweiDevice();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getDartSide();
        Map<String, Object> args = new HashMap<>();
        args.put("appflag", "cm_robotmini");
        args.put("guid", guid);
        args.put("debug", true);
        // configure must answer "success"; it carries the appflag and the guid that ties later
        // server reports to this test.
        assertEquals("success", dart.invoke(CHANNEL, "configure", args).kind);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** This test's reports, once one of them meets the condition. */
    private List<Map<String, String>> await(boolean feedback, Predicate<Map<String, String>> condition) throws InterruptedException {
        // Up to 500 rounds of idling plus a 20 ms sleep, about 10 seconds, before failing; the
        // whole list of this test's reports is returned, not only the matching ones.
        for (int i = 0; i < 500; i++) {
            idle();
            List<Map<String, String>> mine = new ArrayList<>();
            // Feedback reports and registration reports are kept apart on the server; the flag
            // picks which list is read.
            for (Map<String, String> r : feedback ? StandIns.pushServer.feedbacks() : StandIns.pushServer.registrations()) {
                if (guid.equals(r.get("guid"))) {
                    mine.add(r);
                }
            }
            if (mine.stream().anyMatch(condition)) {
                return mine;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no such report");
    }

    private Map<String, String> feedback(String action, String pushid) throws InterruptedException {
        Predicate<Map<String, String>> match = r -> action.equals(r.get("action")) && pushid.equals(r.get("pushid"));
        // findFirst always finds a report here, because await returns only after one report
        // matched.
        return await(true, match).stream().filter(match).findFirst().get();
    }

    private List<Object> dartArgs(String method) {
        List<Object> args = new ArrayList<>();
        // Arguments come back in call order, so a test can compare the whole sequence or take the
        // first.
        for (DartSide.Call call : dart.calls()) {
            if (CHANNEL.equals(call.channel) && call.method.equals(method)) {
                args.add(call.arguments);
            }
        }
        return args;
    }

    private void hms(String action, String extra, byte[] data) {
        // The intent is limited to this app's package, and the extra is attached only when data is
        // given.
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        if (data != null) {
            intent.putExtra(extra, data);
        }
        app.sendBroadcast(intent);
        // The receiver runs on the main looper, so idling delivers the broadcast before the helper
        // returns.
        idle();
    }

    private void hmsMessage(String payload) {
        hms(com.huawei.hms.support.api.push.PushReceiver.ACTION_MESSAGE, "msg_data", payload.getBytes());
    }

    private Notification localNotification(String pushid) {
        Map<String, Object> intent = new HashMap<>();
        intent.put("pushid", pushid);
        Map<String, Object> args = new HashMap<>();
        args.put("title", "T");
        args.put("content", "C");
        args.put("intent", intent);
        // The local notification carries title T, content C and an intent map holding only the
        // pushid; the newest posted notification is returned.
        assertEquals("success", dart.invoke(CHANNEL, "pushLocalNotification", args).kind);
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return posted.get(posted.size() - 1);
    }

    @Test
    public void configureRegistersTheVendorChannelsAndReportsTheHuaweiToken() throws Exception {
        // The Xiaomi count is static and carries over from earlier tests, so it is read first and
        // compared after launch.
        int xiaomiRegistrations = com.xiaomi.mipush.sdk.MiPushClient.registerCount;
        launch(true);
        // Waits for a registration carrying a Huawei token, which only the Huawei launch is
        // expected to produce.
        Map<String, String> registration = await(false, r -> r.containsKey("huawei_regid")).get(0);
        assertEquals("huawei", registration.get("platform"));
        assertEquals("sdk_register_hw", registration.get("event"));
        String token = registration.get("huawei_regid");
        assertEquals(token, HuaweiPushStore.getInstance(app).getRegId());
        assertEquals(List.of(token), dartArgs("onToken"));
        // Xiaomi registration still runs once on a Huawei device.
        assertEquals(xiaomiRegistrations + 1, com.xiaomi.mipush.sdk.MiPushClient.registerCount);
    }

    @Test
    public void localNotificationIsPostedAndReportedShown() throws Exception {
        launch(false);
        Notification notification = localNotification("p2");
        assertEquals("T", shadowOf(notification).getContentTitle());
        assertEquals("channel_id", notification.getChannelId());
        // A non-Huawei launch reports this push's action "1" feedback with platform mipush.
        assertEquals("mipush", feedback("1", "p2").get("platform"));
    }

    @Test
    public void tapReachesDartAndIsReportedClicked() throws Exception {
        launch(false);
        Notification notification = localNotification("p3");
        // Hands the notification's saved content intent to the running activity; idling for 1500
        // ms runs the delayed handling that calls Dart.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        JSONObject click = new JSONObject((String) dartArgs("onMessageClick").get(0));
        assertEquals("p3", click.getString("pushid"));
        feedback("2", "p3");
    }

    @Test
    public void dismissIsReportedWithThePlatformOfTheLastPush() throws Exception {
        launch(false);
        // An HMS message first, so the dismissal of a later local notification reports platform
        // huawei instead of mipush.
        hmsMessage("{\"_cm_msg\":\"x\",\"_cm_head\":{\"pushid\":\"p4h\"}}");
        Notification notification = localNotification("p4");
        // Sending the delete intent is how the test dismisses the notification.
        notification.deleteIntent.send();
        idle();
        assertEquals("huawei", feedback("3", "p4").get("platform"));
    }

    @Test
    public void reportThroughSendsActionFour() throws Exception {
        launch(false);
        hmsMessage("{\"_cm_msg\":\"x\",\"_cm_head\":{\"pushid\":\"p5h\"}}");
        // reportThrough takes only a pushid; the HMS message before it makes the reported platform
        // huawei.
        assertEquals("success", dart.invoke(CHANNEL, "reportThrough", Map.of("pushid", "p5")).kind);
        assertEquals("huawei", feedback("4", "p5").get("platform"));
    }

    @Test
    public void passThroughMessageReachesDartOnceAndTypedOnesGoToTheDispatcher() throws Exception {
        launch(false);
        String message = "{\"_cm_msg\":\"hello\",\"_cm_head\":{\"pushid\":\"p6\",\"msgid\":\"m6\"}}";
        hmsMessage(message);
        // The same pushid arrives twice; the combined front and back lists must still hold "hello"
        // once.
        hmsMessage(message);
        List<Object> through = dartArgs("onReceiveThroughFront");
        through.addAll(dartArgs("onReceiveThroughBack"));
        assertEquals(List.of("hello"), through);
        assertEquals("huawei", feedback("1", "p6").get("platform"));
        // Besides the action "1" report, the test also waits for action "-1" on the same pushid.
        feedback("-1", "p6");

        // A message typed "mofang" goes out as an app broadcast holding the _cm_msg text in its
        // data extra, not to Dart.
        hmsMessage("{\"_cm_msg\":\"d\",\"_cm_head\":{\"pushid\":\"p6m\",\"type\":\"mofang\"}}");
        Intent data = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.cmcm.base.cube.action.push.data.receive", data.getAction());
        assertEquals("d", data.getStringExtra("data"));
    }

    @Test
    public void vendorClickIsReportedAndToldToTheReceiver() throws Exception {
        launch(false);
        Intent click = new Intent(com.huawei.hms.support.api.push.PushReceiver.ACTION_CLICK).setPackage(app.getPackageName());
        // The click payload is a JSON array whose element holds the _cm_head with pushid and msgid
        // next to other keys.
        click.putExtra("pushMsg", "[{\"_cm_head\":{\"pushid\":\"p7\",\"msgid\":\"m7\"},\"k\":\"v\"}]");
        app.sendBroadcast(click);
        idle();
        assertEquals("m7", feedback("2", "p7").get("msgid"));
        // The click also leaves the receiver's static platform set to huawei.
        assertEquals("huawei", PushReceiver.platform);
    }

    @Test
    public void tokenChangeIsStoredReportedAndHandedToDart() throws Exception {
        launch(false);
        hms(com.huawei.hms.support.api.push.PushReceiver.ACTION_TOKEN, "device_token", "tokenB".getBytes());
        Map<String, String> registration = await(false, r -> "tokenB".equals(r.get("huawei_regid"))).get(0);
        assertEquals("sdk_register_hw", registration.get("event"));
        assertEquals("tokenB", HuaweiPushStore.getInstance(app).getRegId());
        // Exactly one onToken call: the non-Huawei launch gave Dart no token before tokenB.
        assertEquals(List.of("tokenB"), dartArgs("onToken"));
    }

    @Test
    public void theAlarmReReportsTheRegistration() throws Exception {
        launch(false);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Fires the alarm scheduled during launch; idling 100 seconds runs any delayed work it
        // posts.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        // Any registration from this guid will do; it must carry the configured appflag and a
        // versioncode.
        Map<String, String> registration = await(false, r -> true).get(0);
        assertEquals("cm_robotmini", registration.get("appflag"));
        assertNotNull(registration.get("versioncode"));
    }

    @Test
    public void messageParsingAndDedupe() {
        PushMessage message = new PushMessage();
        // parseMsg returns the _cm_msg value and keeps the parsed _cm_head.
        assertEquals("c", message.parseMsg("{\"_cm_msg\":\"c\",\"_cm_head\":{\"pushid\":\"d1\",\"type\":\"arrive\"}}"));
        assertEquals("d1", message.getHead().getPushid());
        assertEquals("arrive", message.getHead().getType());
        assertFalse(message.isRepeat());
        PushMessage again = new PushMessage();
        // A second message with the same pushid is flagged as a repeat, so dedupe state outlives a
        // single PushMessage.
        again.parseMsg("{\"_cm_head\":{\"pushid\":\"d1\",\"type\":\"arrive\"}}");
        assertTrue(again.isRepeat());

        PushMessage rest = new PushMessage();
        // Without _cm_msg, the rest of the JSON minus _cm_head is returned, e.g. {"a":1}.
        assertEquals("{\"a\":1}", rest.parseMsg("{\"a\":1,\"_cm_head\":{\"msgid\":\"d2\"}}"));
        assertEquals("d2", rest.getHead().getMsgid());
        PushMessage plain = new PushMessage();
        // Text that is not JSON comes back unchanged and leaves no head.
        assertEquals("not json", plain.parseMsg("not json"));
        assertNull(plain.getHead());
    }

    @Test
    public void dispatcherConditions() throws Exception {
        // The device: en_US, version code 0 (no versionCode in the manifest), Android 15.
        assertTrue(PushDispatcher.matchCondition(app, null));
        // Matches although the language is en: the _us entry is enough here.
        assertTrue(PushDispatcher.matchCondition(app, new JSONObject("{\"lan\":[\"in zh,_us\"]}")));
        assertFalse(PushDispatcher.matchCondition(app, new JSONObject("{\"lan\":[\"notin en\"]}")));
        assertTrue(PushDispatcher.matchCondition(app, new JSONObject("{\"versioncode\":[\">= 0\"],\"osversion\":[\">= 9.0\"]}")));
        // Version code 0 meets ">= 0" but not "> 0".
        assertFalse(PushDispatcher.matchCondition(app, new JSONObject("{\"versioncode\":[\"> 0\"]}")));
        assertFalse(PushDispatcher.matchCondition(app, new JSONObject("{\"osversion\":[\"< 5.1\"]}")));
        assertTrue(PushDispatcher.matchCondition(app, new JSONObject("{\"mcc\":[\"in null\"]}")));
    }

    @Test
    public void unmatchedMofangIsReportedAndArriveIsDropped() throws Exception {
        launch(false);
        // The broadcast count is taken first, so only broadcasts caused by the two messages below
        // are checked.
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        // The condition asks for Japanese, which this en_US device fails.
        hmsMessage("{\"_cm_msg\":\"d\",\"_cm_head\":{\"pushid\":\"dm\",\"type\":\"mofang\",\"cond\":{\"lan\":[\"in ja\"]}}}");
        hmsMessage("{\"_cm_msg\":\"d\",\"_cm_head\":{\"pushid\":\"da\",\"type\":\"arrive\"}}");
        // Blocks until an empty task has run on the report executor, before the server is polled.
        push.report.ReportManager.getInstance().executor.submit(() -> { }).get();
        // The unmatched mofang message gets action "4"; the arrive message gets action "1" but
        // never "4".
        List<Map<String, String>> reports = await(true, r -> "4".equals(r.get("action")) && "dm".equals(r.get("pushid")));
        assertTrue(reports.stream().anyMatch(r -> "1".equals(r.get("action")) && "da".equals(r.get("pushid"))));
        assertFalse(reports.stream().anyMatch(r -> "4".equals(r.get("action")) && "da".equals(r.get("pushid"))));
        // Neither message may reach the data-receive broadcast or the pass-through broadcast.
        for (Intent sent : shadowOf(app).getBroadcastIntents().subList(broadcasts, shadowOf(app).getBroadcastIntents().size())) {
            assertFalse("com.cmcm.base.cube.action.push.data.receive".equals(sent.getAction()));
            assertFalse("com.cm.push.sdk.RECEIVE_THROUGH_MESSAGE".equals(sent.getAction()));
        }
    }

    /** The event of the registration that a periodic report (type 1) sends, or null if none. */
    private String reReport() throws Exception {
        // Compares registration counts before and after, so a re-report that sends nothing returns
        // null.
        int before = StandIns.pushServer.registrations().size();
        push.report.ReportManager reports = push.report.ReportManager.getInstance();
        List<Boolean> results = new ArrayList<>();
        // Report type 1 with an empty string and null arguments; its callback must report true
        // exactly once.
        reports.reportRegId(app, "", null, 1, results::add);
        reports.executor.submit(() -> { }).get();
        assertEquals(List.of(true), results);
        List<Map<String, String>> all = StandIns.pushServer.registrations();
        // A new registration without an event field yields "", which is how an unchanged first
        // re-report shows up.
        return all.size() == before ? null : all.get(all.size() - 1).getOrDefault("event", "");
    }

    @Test
    public void reReportOnlyWhenChangedFailedOrOld() throws Exception {
        launch(false);
        // The first re-report after launch sends with no event, and a second one right after sends
        // nothing.
        assertEquals("", reReport());
        assertNull(reReport());
        // Adding a "room" extra to the stored params makes the next re-report carry the
        // params-change event.
        PushState.getInstance().getParams(app).getExtras().put("room", "1");
        assertEquals("sdk_params_change_room", reReport());
        assertNull(reReport());
        // Marking the last report as failed forces a re-report even though nothing else changed.
        PushPreferences.getInstance(app).putBoolean("push_sdk_report_result", false);
        assertEquals("last_time_report_fail", reReport());
        // Moving the last report time back 23 hours yields the event sdk_over_24h.
        PushPreferences.getInstance(app).putLong("push_sdk_report_regid_time", System.currentTimeMillis() - 23 * 3600000L);
        assertEquals("sdk_over_24h", reReport());
    }
}

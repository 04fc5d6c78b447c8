/*
 * Bridges a push SDK to a Flutter app over a method channel. Dart calls configure,
 * pushLocalNotification and reportThrough through onMethodCall, and the plugin responds by
 * starting the SDK, posting local notifications or reporting events. Notification taps arrive in
 * two ways: as the intent that launched the activity, handled in the constructor, or through
 * onNewIntent. Both go through dispatchClickIntent, which sends the intent's string extras to Dart
 * as JSON and reports a click. The channel is stored in the static PushReceiver.methodChannel, and
 * the receiver's static platform value is stamped on outgoing intents, so this class and
 * PushReceiver share that state.
 */
package cm.flutter.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import app.push.config.PushParams;

import com.cm.cmpush.NotificationBroadcastReceiver;
import com.cm.cmpush.PushReceiver;
import com.cmcm.sdk.push.api.CMPushSDK;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterNativeView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class CMPushFlutterPlugin implements MethodChannel.MethodCallHandler, PluginRegistry.ViewDestroyListener, PluginRegistry.NewIntentListener {
    public final PluginRegistry.Registrar registrar;
    public final MethodChannel channel;

    public CMPushFlutterPlugin(PluginRegistry.Registrar registrar, MethodChannel channel) {
        this.registrar = registrar;
        this.channel = channel;
        // Publishes the channel statically so PushReceiver can call into Dart without holding a
        // plugin instance.
        PushReceiver.methodChannel = channel;
        // Handles the intent that launched the activity, so a tap that cold-starts the app is
        // still delivered; registrar.activity() must be non-null when the plugin is built.
        dispatchClickIntent(registrar.activity().getIntent());
    }

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "cm_flutter_fcm_push");
        final CMPushFlutterPlugin instance = new CMPushFlutterPlugin(registrar, channel);

        registrar.addViewDestroyListener(instance);
        channel.setMethodCallHandler(instance);
        registrar.addNewIntentListener(instance);
    }

    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        if ("configure".equals(call.method)) {
            configurePush(call);
            result.success(null);
        } else if ("pushLocalNotification".equals(call.method)) {
            // The "intent" map becomes string extras on an activity intent; a pushid entry there
            // is what lets the shown and clicked reports go out later.
            String title = call.argument("title");
            String content = call.argument("content");
            Map<String,String> extras = call.argument("intent");
            Intent intent = buildLocalIntent(registrar.context(), extras);
            showNotification(registrar.context(), title, content, intent);
            result.success(null);
        } else if ("reportThrough".equals(call.method)) {
            // The intent only carries pushid and the current platform into reportPush as action 4;
            // with no pushid argument nothing is reported, but the call still succeeds.
            Intent intent = new Intent();
            intent.putExtra("pushid", (String) call.argument("pushid"));
            intent.putExtra("platform", PushReceiver.platform);
            reportPush(intent, 4);
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public boolean onViewDestroy(FlutterNativeView view) {
        // Returning false leaves the view to be destroyed normally; the plugin keeps no view
        // state.
        return false;
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        dispatchClickIntent(intent);
        // Returning true tells the registrar the intent was consumed.
        return true;
    }

    public void dispatchClickIntent(final Intent intent) {
        // new Handler() binds to the calling thread's looper, so the caller must be on a thread
        // that has one, such as the main thread; the work runs 1500 ms later on that looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<String, String>();
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        // Only String-valued extras are forwarded: extras {pushid:"a1", count:3}
                        // produce {"pushid":"a1"}.
                        if (extras.get(key) instanceof String) {
                            map.put(key, String.valueOf(extras.get(key)));
                        }
                    }
                }
                // An intent with no string extras, such as an ordinary launcher start, sends
                // nothing and reports nothing.
                if (map.size() > 0) {
                    try {
                        String json = JsonUtils.toJson(map);
                        getChannel(CMPushFlutterPlugin.this).invokeMethod("onMessageClick", json);
                        // Reports action 2 for the click; this is skipped if JSON conversion or
                        // invokeMethod throws, because they share the try block.
                        CMPushFlutterPlugin.this.reportPush(intent, 2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 1500);
    }

    /**
     * Static accessor the anonymous Runnable uses to reach this instance's channel.
     */
    public static MethodChannel getChannel(CMPushFlutterPlugin plugin) {
        return plugin.channel;
    }

    /**
     * Reports one event for the intent's pushid; callers pass 1 after posting, 2 after a click and
     * 4 for reportThrough. Without a pushid extra the call does nothing.
     */
    public void reportPush(Intent intent, int action) {
        String pushid = intent.getStringExtra("pushid");
        String platform = intent.getStringExtra("platform");
        // A missing platform extra becomes "mipush" before mapping, so toPlatform never receives
        // null from here.
        platform = (platform == null) ? "mipush": platform;
        if (pushid != null) {
            CMPushSDK.report(registrar.context(), action, pushid, "", toPlatform(platform), null, null);
            DebugLog.log("cmpush--report ", pushid + ":" + platform);
        }
    }

    /**
     * Any value that equals none of the four channel names falls back to XIAOMI.
     */
    public CMPushSDK.Platform toPlatform(String p) {
        // Matching is exact and case-sensitive, checked in the order XIAOMI, HUAWEI, OPPO, VIVO.
        if (p.equals(CMPushSDK.Platform.XIAOMI.getChannel())) {
            return CMPushSDK.Platform.XIAOMI;
        } else if (p.equals(CMPushSDK.Platform.HUAWEI.getChannel())) {
            return CMPushSDK.Platform.HUAWEI;
        } else if (p.equals(CMPushSDK.Platform.OPPO.getChannel())) {
            return CMPushSDK.Platform.OPPO;
        } else if (p.equals(CMPushSDK.Platform.VIVO.getChannel())) {
            return CMPushSDK.Platform.VIVO;
        } else {
            return CMPushSDK.Platform.XIAOMI;
        }
    }

    public final void configurePush(final MethodCall call) {
        // The receiver is named by a string, so renaming PushReceiver requires updating this
        // value.
        CMPushSDK.setDebug(true);
        CMPushSDK.setReceiverClass("com.cm.cmpush.PushReceiver");
        PushParams params = CMPushSDK.getParams(registrar.context());
        // Defaults used when Dart omits a value: appflag becomes "cm_robotmini" and guid becomes
        // an empty string, which is sent under "guid" in the params extras.
        String appflag = call.argument("appflag") == null ? "cm_robotmini" : (String) call.argument("appflag");
        params.setAppLangOverride(appflag);
        HashMap<String, String> custom = new HashMap<String, String>();
        String guid = call.argument("guid") == null ? "" : (String) call.argument("guid");
        custom.put("guid", guid);
        params.setExtras(custom);
        // Only two platforms are configured: XIAOMI is forced ON and HUAWEI is set to AUTO.
        Map<CMPushSDK.Platform, CMPushSDK.State> platformStateMap = new HashMap<CMPushSDK.Platform, CMPushSDK.State>();
        platformStateMap.put(CMPushSDK.Platform.XIAOMI, CMPushSDK.State.ON);
        platformStateMap.put(CMPushSDK.Platform.HUAWEI, CMPushSDK.State.AUTO);
        // Uses the activity's Application, so an activity must be attached when configure is
        // called.
        CMPushSDK.init(registrar.activity().getApplication(), platformStateMap, CMPushSDK.Server.DOMESTIC);
        // The "debug" argument sets the global DebugLog flag for the whole plugin.
        DebugLog.enabled = call.argument("debug");
    }

    public Intent buildLocalIntent(Context context, Map<String, String> extras) {
        // Targets the current activity's own class, so a tap reopens that activity and the extras
        // return through onNewIntent or the launch intent.
        Intent i = new Intent(context, registrar.activity().getClass());
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            String k = entry.getKey();
            String v = entry.getValue();
            i.putExtra(k, v);
            DebugLog.log("cmpush-local-intent ", k + ":" + v);
        }
        return i;
    }

    public final void showNotification(Context context, String title, String content, Intent intent) {
        // Stamps the receiver's current platform so a later click report maps to that platform.
        intent.putExtra("platform", PushReceiver.platform);
        // Looks up mipmap/ic_launcher in the app package by name; if it is absent the identifier
        // is 0.
        int icon = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
        // Masking with 0xfffffff keeps the low 28 bits, so the request code is a non-negative int;
        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() & 0xfffffff), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Truncating the millis to int can yield a negative value. The same number is the delete
        // request code and the notification id, so posts in different milliseconds don't replace
        // each other.
        int requestCode = (int) System.currentTimeMillis();
        Intent cancelIntent = new Intent(registrar.context(), NotificationBroadcastReceiver.class);
        // Dismissing the notification broadcasts this action with the pushid and platform to
        // NotificationBroadcastReceiver; FLAG_ONE_SHOT lets it fire once.
        cancelIntent.setAction("com.cm.push.sdk.notification_cancelled");
        cancelIntent.putExtra("pushid", intent.getStringExtra("pushid"));
        cancelIntent.putExtra("platform", PushReceiver.platform);
        PendingIntent deleteIntent = PendingIntent.getBroadcast(registrar.context(), requestCode, cancelIntent, PendingIntent.FLAG_ONE_SHOT);
        // Below O there are no channels, so the builder's channel id (the package name) is ignored
        // and priority and defaults control alerting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName());
            builder.setSmallIcon(icon);
            builder.setTicker(content);
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);
            builder.setDeleteIntent(deleteIntent);
            builder.setPriority(Notification.PRIORITY_HIGH);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(content);
            builder.setStyle(bigTextStyle);
            builder.setDefaults(7);
            if (notificationManager != null) {
                notificationManager.notify(requestCode, builder.build());
            }
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                // From O on, a channel is required; "channel_id" must match the builder's channel
                // id further down.
                NotificationChannel mChannel = new NotificationChannel("channel_id", "channel_name", NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.enableLights(true);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[] {0});
                mChannel.setShowBadge(true);
                // The channel is created through reflection. Any Error or Exception from the
                // channel or ringtone setup is only printed, and posting continues.
                Method createNotificationChannel = NotificationManager.class.getDeclaredMethod("createNotificationChannel", NotificationChannel.class);
                createNotificationChannel.setAccessible(true);
                createNotificationChannel.invoke(notificationManager, mChannel);
                // Plays the default notification sound directly, separately from the channel
                // settings.
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ringtone = RingtoneManager.getRingtone(context, notification);
                if (ringtone != null) {
                    ringtone.play();
                }
            } catch (Error err2) {
                err2.printStackTrace();
            } catch (Exception err) {
                err.printStackTrace();
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_id");
            builder.setDefaults(8);
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setAutoCancel(true);
            builder.setSmallIcon(icon);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setTicker(title);
            builder.setDeleteIntent(deleteIntent);
            builder.setContentIntent(contentIntent);
            // Clears any notification with the same id before posting.
            notificationManager.cancel(requestCode);
            notificationManager.notify(requestCode, builder.build());
        }
        // Reports action 1 after either branch; nothing is sent when the intent has no pushid.
        reportPush(intent, 1);
    }
}

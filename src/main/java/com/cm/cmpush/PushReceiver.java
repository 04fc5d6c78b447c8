/*
 * Bridges push SDK receiver callbacks to the Flutter side through a static MethodChannel. Received
 * notifications go to Flutter as "onMessageReceive" and registration ids as "onToken". Through
 * messages go as "onReceiveThroughFront" or "onReceiveThroughBack", chosen by whether the app's
 * main process is in the foreground. Clicks and through messages also pass through handleMessage,
 * which logs them and records their platform in a static field shared by all instances.
 */
package com.cm.cmpush;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.cmcm.sdk.push.api.CMPushCommandMessage;
import com.cmcm.sdk.push.api.CMPushSDKMessage;
import com.cmcm.sdk.push.api.CMPushSDKReceiver;

import cm.flutter.push.DebugLog;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;

public class PushReceiver extends CMPushSDKReceiver {

    /**
     * Must be assigned before onNotificationReceive, onReceiveThroughMessage or onRegister runs,
     * because they call invokeMethod on it without a null check.
     */
    public static MethodChannel methodChannel;
    /**
     * Platform of the last message passed to handleMessage, from either a click or a through
     * message.
     */
    public static String platform;

    @Override
    public void onNotificationClick(Context context, CMPushSDKMessage message) {
        DebugLog.log("cmpush--", "MyPushReceiver onNotificationClick");
        // A click is only logged and recorded in platform; nothing is sent over the channel here.
        handleMessage(context, message);
    }

    @Override
    public void onNotificationReceive(Context context, CMPushSDKMessage message) {
        DebugLog.log("cmpush--", "MyPushReceiver onNotificationReceive");
        methodChannel.invokeMethod("onMessageReceive", message.getContent());
    }

    @Override
    public void onReceiveThroughMessage(Context context, CMPushSDKMessage message) {
        DebugLog.log("cmpush--", "MyPushReceiver onReceiveThroughMessage");
        // The platform is recorded before the foreground check decides which channel method gets
        // the content.
        handleMessage(context, message);
        boolean foreground = isAppForeground(context);
        if (foreground) {
            //前台
            methodChannel.invokeMethod("onReceiveThroughFront", message.getContent());
        } else {
            //后台
            methodChannel.invokeMethod("onReceiveThroughBack", message.getContent());
        }
    }

    @Override
    public void onRegister(Context context, CMPushSDKMessage message) {
        int pid = Process.myPid();
        int tid = Process.myTid();
        DebugLog.log("cmpush--", "MyPushReceiver  onRegister Process.myPid():" + pid
                + "    Process.myTid():" + tid);
        DebugLog.log("cmpush--", "MyPushReceiver  onRegister  platForm : " + message.getPlatform() + " regId : " + message.getRegId());
        // Only the registration id is forwarded; the platform is just logged.
        methodChannel.invokeMethod("onToken", message.getRegId());
    }


    public void handleMessage(Context context, CMPushSDKMessage message) {
        int pid = Process.myPid();
        int tid = Process.myTid();
        DebugLog.log("cmpush--", "MyPushReceiver  Process.myPid():" + pid
                + "    Process.myTid():" + tid);
        String content = message.getContent();
        DebugLog.log("cmpush--", "\ngetContent:" + content + "\ngetRegId:" + message.getRegId() + "\ngetCode:" + message.getCode() + "\ngetPlatform:" + message.getPlatform() + "\ngetBundle().size():" + (message.getBundle() == null ? 0 : message.getBundle().size()));


        // Written through this but static, so it overwrites the value seen by every instance.
        this.platform = message.getPlatform();
    }


    @Override
    public void onCommandResult(Context context, CMPushCommandMessage message) {
        DebugLog.log("cmpush--", " onCommandResult \n" + message.toString());

    }


    /**
     * Returns false when the system gives no process list or no process matches.
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = activityManager.getRunningAppProcesses();
        if (runningAppProcessInfos == null) {
            DebugLog.log("runningAppProcess:", "runningAppProcessInfoList is null!");
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcessInfos) {
            // The name must equal the package name exactly, so a secondary process such as one
            // with a ":" suffix never counts as foreground.
            if (appProcess.processName.equals(context.getPackageName())
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}

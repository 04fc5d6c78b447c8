/*
 * Turns push SDK events into broadcasts delivered only inside the host app: pass-through messages,
 * registration, notification arrival and notification click, while commands are handed to
 * NetworkUtils.dispatchCommand instead. Each broadcast method builds an intent with its own
 * action, limits it to the app's package, and names the receiver class from
 * CMPushSDK.getReceiverClass() on Android O and later. The platform message from
 * getMiPushMessage() is put in its own "mi_message" extra and then cleared on the message object
 * before that object is attached as "message". All methods are synchronized on the one instance
 * from getInstance, so broadcasts from different threads are built one at a time.
 */
package app.push.broadcast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcm.sdk.push.api.CMPushCommandMessage;
import com.cmcm.sdk.push.api.CMPushSDK;
import com.cmcm.sdk.push.api.CMPushSDKMessage;
import com.cmcm.sdk.push.bean.PushMessage;
import com.cmcm.sdk.push.bean.PushMessageHead;

import push.util.NetworkUtils;

import push.core.PushPreferences;
import push.core.ReportManager;

/**
 * Broadcast the notification's type and messages.
 */
public class PushBroadcaster {

    /**
     * Lazily created by getInstance; it is public and not final, so code that assigns it directly
     * bypasses the synchronized creation.
     */
    public static PushBroadcaster instance;

    /**
     * Synchronized on the class, so two first callers cannot each build their own instance.
     */
    public static synchronized PushBroadcaster getInstance() {

        if (instance == null) {
            instance = new PushBroadcaster();
        }
        return instance;
    }

    /**
     * Forwards a pass-through message with the head already stored on msg; msg must not be null
     * because its platform message is read first.
     */
    public synchronized void sendThroughMessage(Context context, Bundle extras, CMPushSDKMessage msg) {

        Intent intent = new Intent("com.cm.push.sdk.RECEIVE_THROUGH_MESSAGE");
        String className = com.cmcm.sdk.push.api.CMPushSDK.getReceiverClass();
        // On O and later the intent also names an explicit component, so delivery goes to that
        // receiver class; below O, or when no class name is set, only the package restriction
        // applies.
        if (!TextUtils.isEmpty(className) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setComponent(new ComponentName(context.getPackageName(), className));
        }
        // Keeps the broadcast inside this app, even when no component is set.
        intent.setPackage(context.getPackageName());
        intent.putExtra("mi_message", msg.getMiPushMessage());
        // Clearing happens after the platform message was copied into its own extra, so the
        // "message" extra does not carry it a second time.
        msg.setMiPushMessage(null);
        intent.putExtra("bundle", extras);
        intent.putExtra("message_head", msg.getMessageHead());
        intent.putExtra("message", msg);
        context.sendBroadcast(intent);
    }

    public synchronized void sendCommand(Context context, CMPushCommandMessage msg) {

        NetworkUtils.dispatchCommand(context, msg);
    }

    /**
     * Records the registered flag in preferences before broadcasting, then wraps the registration
     * id and channel in a fresh message of type 2; unlike the other broadcasts it sends no
     * "message_head" extra.
     */
    public synchronized void sendRegister(Context context, String regId, Bundle extras, String channel) {

        PushPreferences.getInstance(context).putBoolean("push_sdk_has_registed", true);

        CMPushSDKMessage msg = new CMPushSDKMessage();
        msg.setRegId(regId);
        msg.setPlatform(channel);
        msg.setMessageType(2);
        Intent intent = new Intent("com.cm.push.sdk.RECEIVE_REGISTER");

        String className = com.cmcm.sdk.push.api.CMPushSDK.getReceiverClass();
        if (!TextUtils.isEmpty(className) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setComponent(new ComponentName(context.getPackageName(), className));
        }
        intent.setPackage(context.getPackageName());
        intent.putExtra("mi_message", msg.getMiPushMessage());
        msg.setMiPushMessage(null);
        intent.putExtra("message", msg);
        intent.putExtra("bundle", extras);
        context.sendBroadcast(intent);
    }

    /**
     * Parses raw as a push message when it is non-empty: the parsed body replaces raw as the
     * content and the parsed head is reported through ReportManager and attached. With empty raw,
     * or when parseMsg throws, no report is made and the content is whatever raw held at that
     * point.
     */
    public synchronized void sendNotificationArrived(Context context, String raw, Bundle extras, CMPushSDKMessage msg, String channel) {

        PushMessageHead messageHead = null;

        try {
            if (!TextUtils.isEmpty(raw)) {
                PushMessage parsed = new PushMessage();
                raw = parsed.parseMsg(raw);
                messageHead = parsed.getHead();
                if (messageHead != null) {
                    ReportManager.getInstance().reportPush(context,
                            0x01,
                            messageHead.getPushid(),
                            messageHead.getMsgid(),
                            channel,
                            0x01);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set after the try block, so the broadcast still goes out when parsing or reporting
        // fails, with a null head in that case.
        msg.setContent(raw);
        msg.setPlatform(channel);
        // Marks the message as a shown notification rather than a pass-through message.
        msg.setThrough(false);
        msg.setMessageHead(messageHead);


        Intent intent = new Intent("com.cm.push.sdk.NOTIFICATION_ARRIVED");
        String className = com.cmcm.sdk.push.api.CMPushSDK.getReceiverClass();

        if (!TextUtils.isEmpty(className) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setComponent(new ComponentName(context.getPackageName(), className));
        }
        intent.setPackage(context.getPackageName());
        intent.putExtra("mi_message", msg.getMiPushMessage());
        msg.setMiPushMessage(null);
        intent.putExtra("bundle", extras);
        intent.putExtra("message_head", messageHead);
        intent.putExtra("message", msg);
        context.sendBroadcast(intent);
    }

    /**
     * Does not parse anything; the head must already be on msg, as set for example by
     * sendNotificationArrived.
     */
    public synchronized void sendNotificationClicked(Context context, Bundle extras, CMPushSDKMessage msg) {

        msg.setThrough(false);
        Intent intent = new Intent("com.cm.push.sdk.NOTIFICATION_CLICKED");
        String className = com.cmcm.sdk.push.api.CMPushSDK.getReceiverClass();

        if (!TextUtils.isEmpty(className) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setComponent(new ComponentName(context.getPackageName(), className));
        }
        intent.setPackage(context.getPackageName());
        intent.putExtra("mi_message", msg.getMiPushMessage());
        msg.setMiPushMessage(null);
        intent.putExtra("message", msg);
        intent.putExtra("message_head", msg.getMessageHead());
        intent.putExtra("bundle", extras);
        context.sendBroadcast(intent);
    }

}

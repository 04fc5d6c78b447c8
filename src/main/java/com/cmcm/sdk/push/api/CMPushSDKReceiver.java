/*
 * Decodes the SDK's broadcast intents and routes each one to a single abstract callback chosen by
 * action. The "message" extra decides the path. A command result goes to onCommandResult. Every
 * other action needs a CMPushSDKMessage, which gets its head, bundle and vendor message restored
 * from separate extras before dispatch. Subclasses implement the five callbacks.
 */
package com.cmcm.sdk.push.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cmcm.sdk.push.bean.PushMessageHead;

import java.io.Serializable;

/**
 * Receives the SDK's broadcasts (app.push.broadcast.PushBroadcaster) and hands each to its
 * callback, with the head, bundle and Xiaomi message put back on the message.
 */
public abstract class CMPushSDKReceiver extends BroadcastReceiver {
    /**
     * An intent whose action is none of these five gets no callback, even if it carries a valid
     * message.
     */
    public static final String ACTION_REGISTER = "com.cm.push.sdk.RECEIVE_REGISTER";
    public static final String ACTION_THROUGH_MESSAGE = "com.cm.push.sdk.RECEIVE_THROUGH_MESSAGE";
    public static final String ACTION_NOTIFICATION_ARRIVED = "com.cm.push.sdk.NOTIFICATION_ARRIVED";
    public static final String ACTION_NOTIFICATION_CLICKED = "com.cm.push.sdk.NOTIFICATION_CLICKED";
    public static final String ACTION_COMMAND_RESULT = "com.cm.push.sdk.RECEIVE_COMMAND_RESULT";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Serializable extra = intent.getSerializableExtra("message");
        // Command results are checked first because their extra is a CMPushCommandMessage, which
        // would fail the CMPushSDKMessage check below.
        if (ACTION_COMMAND_RESULT.equals(action)) {
            if (extra instanceof CMPushCommandMessage) {
                onCommandResult(context, (CMPushCommandMessage) extra);
            }
            return;
        }
        // A missing extra, or one of the wrong type, ends handling with no callback and nothing
        // logged.
        if (!(extra instanceof CMPushSDKMessage)) {
            return;
        }
        CMPushSDKMessage message = (CMPushSDKMessage) extra;
        Serializable head = intent.getSerializableExtra("message_head");
        // The head is overwritten only when the extra holds one, so a head already inside the
        // serialized message survives a missing extra.
        if (head instanceof PushMessageHead) {
            message.setMessageHead((PushMessageHead) head);
        }
        // Both setters run unconditionally, so a missing extra leaves the bundle or vendor message
        // null and replaces any earlier value.
        message.setBundle(intent.getParcelableExtra("bundle"));
        message.setMiPushMessage(intent.getSerializableExtra("mi_message"));
        if (ACTION_REGISTER.equals(action)) {
            onRegister(context, message);
        } else if (ACTION_THROUGH_MESSAGE.equals(action)) {
            onReceiveThroughMessage(context, message);
        } else if (ACTION_NOTIFICATION_ARRIVED.equals(action)) {
            onNotificationReceive(context, message);
        } else if (ACTION_NOTIFICATION_CLICKED.equals(action)) {
            onNotificationClick(context, message);
        }
    }

    public abstract void onRegister(Context context, CMPushSDKMessage message);

    public abstract void onReceiveThroughMessage(Context context, CMPushSDKMessage message);

    public abstract void onNotificationReceive(Context context, CMPushSDKMessage message);

    public abstract void onNotificationClick(Context context, CMPushSDKMessage message);

    public abstract void onCommandResult(Context context, CMPushCommandMessage message);
}

/*
 * Holds one push event as a serializable value carried in broadcast extras: the registration id,
 * platform channel, type, content, head, flags and code, plus an optional vendor message and
 * bundle.
 */
package com.cmcm.sdk.push.api;

import android.os.Bundle;

import com.cmcm.sdk.push.bean.PushMessageHead;

import java.io.Serializable;

/**
 * A push message or registration as the SDK hands it to CMPushSDKReceiver.
 */
public class CMPushSDKMessage implements Serializable {
    private String regId;
    private String platform;
    private int messageType;
    private String content;
    private boolean through;
    private int code;
    /**
     * Travels inside the serialized message, and CMPushSDKReceiver also replaces it from a
     * separate "message_head" extra when that extra holds a head.
     */
    private PushMessageHead messageHead;
    /**
     * Typed as Serializable so any vendor message object can be attached; the receiver sets it
     * from the "mi_message" extra.
     */
    private Serializable miPushMessage;
    /**
     * Transient, so it is lost when the message is serialized into an intent; the receiver
     * restores it from the "bundle" extra.
     */
    private transient Bundle bundle;

    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setThrough(boolean through) {
        this.through = through;
    }

    public int getCode() {
        return code;
    }

    public PushMessageHead getMessageHead() {
        return messageHead;
    }

    public void setMessageHead(PushMessageHead messageHead) {
        this.messageHead = messageHead;
    }

    public Serializable getMiPushMessage() {
        return miPushMessage;
    }

    public void setMiPushMessage(Serializable miPushMessage) {
        this.miPushMessage = miPushMessage;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }
}

package com.cmcm.sdk.push.bean;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Parses a push payload: JSON with the content under "_cm_msg" and the head under "_cm_head".
 * The ids of each parsed message are kept for the process, so one delivered again is a repeat.
 */
public class PushMessage {
    public static final int KEPT_IDS = 200;
    public static final Set<String> seenIds = new LinkedHashSet<>();

    private PushMessageHead head;
    private boolean repeat;

    /**
     * Returns the content: "_cm_msg", else the payload without its head, else the raw text when it
     * is not JSON.
     */
    public String parseMsg(String raw) {
        try {
            JSONObject json = new JSONObject(raw);
            if (!json.has("_cm_head") && !json.has("_cm_msg")) {
                return raw;
            }
            parseHead(json.optString("_cm_head"));
            if (head != null) {
                String id = head.getPushid() + "|" + head.getMsgid();
                synchronized (seenIds) {
                    repeat = !"|".equals(id) && !seenIds.add(id);
                    if (seenIds.size() > KEPT_IDS) {
                        seenIds.remove(seenIds.iterator().next());
                    }
                }
            }
            if (json.has("_cm_msg")) {
                return json.optString("_cm_msg");
            }
            json.remove("_cm_head");
            return json.length() > 0 ? json.toString() : "";
        } catch (JSONException e) {
            return raw;
        }
    }

    public void parseHead(String headJson) {
        if (TextUtils.isEmpty(headJson)) {
            return;
        }
        try {
            head = PushMessageHead.parse(new JSONObject(headJson));
        } catch (JSONException e) {
            head = null;
        }
    }

    public PushMessageHead getHead() {
        return head;
    }

    public boolean isRepeat() {
        return repeat;
    }
}

package com.cmcm.sdk.push.bean;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The "_cm_head" of a push: its ids, its type ("mofang", "arrive", ...) and its conditions.
 */
public class PushMessageHead implements Serializable {
    private String pushid;
    private String msgid;
    private String type;
    private String cond;

    public static PushMessageHead parse(JSONObject json) {
        PushMessageHead head = new PushMessageHead();
        head.pushid = json.optString("pushid");
        head.msgid = json.optString("msgid");
        head.type = json.optString("type");
        JSONObject cond = json.optJSONObject("cond");
        head.cond = cond == null ? null : cond.toString();
        return head;
    }

    public String getPushid() {
        return pushid;
    }

    public String getMsgid() {
        return msgid;
    }

    public String getType() {
        return type;
    }

    /** The conditions, e.g. {"lan":["in zh,en"]}, or null when the head gives none. */
    public JSONObject getCondJson() {
        try {
            return cond == null ? null : new JSONObject(cond);
        } catch (JSONException e) {
            return null;
        }
    }
}

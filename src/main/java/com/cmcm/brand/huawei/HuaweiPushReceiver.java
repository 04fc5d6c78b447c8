/*
 * Receives Huawei push callbacks, unwraps the SDK's own envelope from Huawei payloads, reports
 * delivery and click events, and forwards messages through PushBroadcaster. onEvent handles
 * notification clicks: it strips the "_cm_head" wrapper and reports the click when a head is
 * found. onPushMsg handles pass-through payloads. It drops repeats after reporting them and sends
 * messages whose head has a type to PushDispatcher. All other messages are broadcast as through
 * messages. onToken stores a changed token with its time, reports registration either way and
 * always broadcasts the token.
 */
package com.cmcm.brand.huawei;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcm.sdk.push.api.CMPushSDKMessage;
import com.cmcm.sdk.push.bean.PushMessage;
import com.cmcm.sdk.push.bean.PushMessageHead;
import com.huawei.hms.support.api.push.PushReceiver;

import cm.push.huawei.HuaweiPushStore;
import push.core.PushDispatcher;
import push.core.ReportManager;
import app.push.broadcast.PushBroadcaster;
import push.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuaweiPushReceiver extends PushReceiver {
	@Override
	public void onEvent(Context context, Event event, Bundle extras) {
		Logger.log("======onEvent==========");
		// The parent handling runs before any payload parsing.
		super.onEvent(context, event, extras);
		// The extra is expected to hold a JSON array, and only its first element is inspected.
		String pushMsg = extras.getString("pushMsg");
		CMPushSDKMessage pushMessage = new CMPushSDKMessage();
		PushMessageHead head = null;
		if (!TextUtils.isEmpty(pushMsg)) {
			try {
				JSONObject json = new JSONArray(pushMsg).optJSONObject(0);
				// Only objects carrying "_cm_msg" or "_cm_head" are unwrapped; anything else is
				// forwarded as the raw string.
				if (json != null && (json.has("_cm_msg") || json.has("_cm_head"))) {
					PushMessage msg = new PushMessage();
					msg.parseHead(json.optString("_cm_head"));
					// For example, {"_cm_head":h,"a":1} becomes {"a":1}, and {"_cm_head":h} alone
					// becomes an empty content.
					if (json.has("_cm_msg")) {
						pushMsg = json.optString("_cm_msg");
					} else {
						json.remove("_cm_head");
						if (json.length() > 0) {
							pushMsg = json.toString();
						} else {
							pushMsg = "";
						}
					}
					head = msg.getHead();
					if (head != null) {
						// The click is reported with code 2 and a final argument of 1, whereas
						// deliveries in onPushMsg pass 0.
						ReportManager.getInstance().reportPush(context,
								2, head.getPushid(), head.getMsgid(), "huawei", 1);
					}
				}
			} catch (JSONException e) {
				// On a parse error the original string is kept and the click is still broadcast.
				e.printStackTrace();
			}
		}
		pushMessage.setContent(pushMsg);
		pushMessage.setPlatform("huawei");
		pushMessage.setMessageHead(head);
		PushBroadcaster.getInstance().sendNotificationClicked(context, extras, pushMessage);
	}

	@Override
	public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
		Logger.log("======onPushMsg==========");
		String content = null;
		try {
			// If decoding fails, content stays null and the empty check below returns false.
			content = new String(msg, "UTF-8");
			Logger.log("content:" + content);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		CMPushSDKMessage cmPushSDKMessage = new CMPushSDKMessage();
		PushMessageHead head = null;
		try {
			if (TextUtils.isEmpty(content)) {
				return false;
			}
			PushMessage pushMessage = new PushMessage();
			// parseMsg also fills the head, and its return value replaces the raw content.
			content = pushMessage.parseMsg(content);
			head = pushMessage.getHead();
			if (head != null) {
				if (pushMessage.isRepeat()) {//重复消息只上报，不再分发
					// Repeats are reported with code -1 and first deliveries with code 1.
					ReportManager.getInstance().reportPush(context,
							-1, head.getPushid(), head.getMsgid(), "huawei", 0);
					return false;
				} else {
					ReportManager.getInstance().reportPush(context,
							1, head.getPushid(), head.getMsgid(), "huawei", 0);
				}
			}
		} catch (Exception e) {
			// The exception is swallowed, so whatever content and head were set so far still reach
			// the routing below.
			e.printStackTrace();
		}
		// A typed head bypasses the broadcast entirely; only untyped or headless messages become
		// through messages.
		if (head != null && !TextUtils.isEmpty(head.getType())) {
			PushDispatcher.dispatch(context, content, head, "huawei");
			return true;
		}
		cmPushSDKMessage.setContent(content);
		cmPushSDKMessage.setPlatform("huawei");
		cmPushSDKMessage.setThrough(true);
		cmPushSDKMessage.setMessageHead(head);
		PushBroadcaster.getInstance().sendThroughMessage(context, bundle, cmPushSDKMessage);
		return true;
	}

	@Override
	public void onPushState(Context context, boolean pushState) {
		Logger.log("======onPushState==========");
	}

	@Override
	public void onToken(Context context, String token, Bundle extras) {
		Logger.log("======onToken==========\n+regid:" + token);
		HuaweiPushStore huaweiPushStore = HuaweiPushStore.getInstance(context);
		String savedToken = huaweiPushStore.getRegId();
		// A changed token is stored with its time and reported as "sdk_register_hw" with flag 0;
		// an unchanged one is reported with an empty name and flag 1.
		if (!token.equals(savedToken)) {
			huaweiPushStore.saveRegId(token);
			// The registration time is kept in whole seconds.
			long time = System.currentTimeMillis() / 1000;
			huaweiPushStore.saveRegTime(time);
			Map<String, String> map = new HashMap<String, String>();
			map.put("platform", "huawei");
			map.put("regtime", String.valueOf(time));
			push.report.ReportManager.getInstance().reportRegId(context,
					"sdk_register_hw", map, 0, null);
		} else {
			push.report.ReportManager.getInstance().reportRegId(context,
					"", null, 1, null);
		}
		// Runs whether or not the token changed, so the app is told about the token on every
		// callback.
		PushBroadcaster.getInstance().sendRegister(context, token, extras, "huawei");
	}
}

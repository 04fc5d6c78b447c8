/*
 * Keeps one process-wide Context and uses it to pass an app, user and room identifier to the
 * upload manager singleton for log upload.
 */
package com.lanvitor.rtc.entity;

import android.content.Context;

import com.lanvitor.rtc.internal.network.LVUploadManager;
import com.lanvitor.rtc.internal.src.Logging;

import java.util.HashMap;

public class LVSDKBridge {
    public static Context mContext;

    public static void setContext(Context context) {
        mContext = context;
    }

    public static void uploadLog(String appId, String uid, String roomId) {
        Logging.d("LVUploadManager", "startUploadLog appId:" + appId + ", uid: " + uid + ", roomId: " + roomId);
        // If setContext has not been called, the request is logged but dropped, and no error is
        // returned.
        if (mContext == null) return;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("app_id", appId);
        params.put("user_id", uid);
        params.put("room_id", roomId);
        LVUploadManager.getInstance().startUploadLog(mContext, params);
    }
}

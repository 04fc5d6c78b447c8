/*
 * Sends three kinds of JSON POST requests to a backend through LVHttpManager. The vendor lookup
 * returns its result through a caller's callback, while room-state updates and error reports only
 * log their responses. The endpoint URLs are static and are rebuilt together by setUseTestEnv from
 * one base URL. The static initializer runs it once with the default false, so the production base
 * applies until setUseTestEnv(true) is called. Each request reads its URL when it is built, so
 * switching environments affects only later requests.
 */
package rtc.vendornet;

import android.text.TextUtils;

import com.lanvitor.rtc.internal.network.LVHttpException;
import com.lanvitor.rtc.internal.network.LVHttpManager;
import com.lanvitor.rtc.internal.network.LVHttpMsg;

import app.rtc.util.RtcEngineLogger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RtcNetManager {

    /**
     * Mirrors the last setUseTestEnv argument. Assigning this field directly does not rebuild the
     * URLs.
     */
    public static boolean useTestEnv;

    public static String baseUrl;

    /**
     * Derived from baseUrl and reassigned together by setUseTestEnv.
     */
    public static String vendorUrl;
    public static String errorReportUrl;
    public static String updateRoomUrl;

    /**
     * code is the server's JSON code, or -1 for a parse, empty-response, network or timeout
     * failure. vendor is empty unless code is 200.
     */
    public interface VendorCallback {
        void onResult(int code, String vendor, String message);
    }

    static {
        // useTestEnv has no initializer and still holds false here, so the URLs start on the
        // production base.
        setUseTestEnv(useTestEnv);
    }

    /**
     * log and logInternal both forward to RtcEngineLogger under the same tag.
     */
    public static void log(String msg) {
        logInternal(msg);
    }

    public static void logInternal(String msg) {
        RtcEngineLogger.log("LMRtcEngineNetManager", msg);
    }

    public static void setUseTestEnv(boolean isTestEnv) {
        RtcNetManager.useTestEnv = isTestEnv;
        // Each endpoint below is the chosen base plus a fixed path; for example, vendorUrl ends in
        // /api/v1/get_vendor.
        RtcNetManager.baseUrl = isTestEnv ? "https://qa-rtc-backend-orion.ksmobile.net" : "https://rtc-backend-orion.ksmobile.net";

        vendorUrl = baseUrl + "/api/v1/get_vendor";
        errorReportUrl = baseUrl + "/api/v1/error_report";
        updateRoomUrl = baseUrl + "/api/v1/update_room";
        logInternal("setUseTestEnv  isTestEnv: " + isTestEnv);
    }

    /**
     * Without a callback, no request is sent.
     */
    public static void requestVendor(String appId, String channelName, VendorCallback callback) {
        if (callback == null) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {

            // An empty app id or channel name is left out of the body rather than sent as an empty
            // string.
            if (!TextUtils.isEmpty(appId)) {
                jsonObject.put("app_id", appId);
            }
            if (!TextUtils.isEmpty(channelName)) {
                jsonObject.put("room_id", channelName);
            }
            jsonObject.put("sdk_version", "1.0.0");
            jsonObject.put("os", "android");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        logInternal("requestVendor  params:" + jsonObject.toString());

        final String url = vendorUrl;

        final LVHttpMsg req = new LVHttpMsg(url);
        req.setMethod(LVHttpMsg.Method.POST);
        req.setReqTextData(jsonObject.toString());
        req.setListener(new LVHttpMsg.AbstractHttpMsgListener() {
            @Override
            public void onResponse(int code, HashMap<String, String> headerMap, int respLen, String respData) {

                log("requestVendor  onResponse:" + respData);

                // The HTTP status argument is not examined; only the code field in the JSON body
                // decides the outcome.
                if (!TextUtils.isEmpty(respData)) {
                    try {
                        JSONObject jsonObject = new JSONObject(respData);
                        // getInt and getString throw JSONException when code or message is
                        // missing, which turns into a -1 result carrying the exception message.
                        int ret = jsonObject.getInt("code");
                        String errMsg = jsonObject.getString("message");

                        String vendor = "";
                        // Example: {"code":200,"message":"ok","data":{"vendor":"x"}} yields
                        // onResult(200, "x", "ok"). Any other code yields that code with an empty
                        // vendor. Under 200, a missing data or vendor key throws and is reported
                        // as -1.
                        if (ret == 200) {
                            JSONObject dataObj = jsonObject.getJSONObject("data");
                            if (dataObj != null) {
                                vendor = dataObj.getString("vendor");
                            }
                        }

                        callback.onResult(ret, vendor, errMsg);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onResult(-1, "", e.getMessage());
                    }
                } else {
                    // An empty or null body is reported as -1 with the text "no response".
                    callback.onResult(-1, "", "no response");
                }
            }

            @Override
            public void onError(LVHttpException exp) {
                log("requestVendor  onResponse onError: " + exp.getMessage());
                callback.onResult(-1, "", exp.getMessage());
            }

            @Override
            public void onSocketTimeOut(Exception e) {
                log("requestVendor  onError  e:" + e.getMessage());
                callback.onResult(-1, "", "socket connect time out.");
            }
        });
        LVHttpManager.getInstance().send(req);
    }

    /**
     * Has no callback, so failures show up only in the log. Empty arguments are left out of the
     * body.
     */
    public static void updateRoomState(String appId, String channelName, String state) {

        JSONObject jsonObject = new JSONObject();
        try {

            if (!TextUtils.isEmpty(appId)) {
                jsonObject.put("app_id", appId);
            }
            if (!TextUtils.isEmpty(channelName)) {
                jsonObject.put("room_id", channelName);
            }
            if (!TextUtils.isEmpty(state)) {
                jsonObject.put("status", state);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Only states "1" and "3" log the request and successful responses; other states are
        // logged only on a non-200 code or a failure.
        if ("1".equalsIgnoreCase(state) || "3".equalsIgnoreCase(state)) {
            logInternal("updateRoomState  request start " + " params: " + jsonObject.toString());
        }

        final String url = updateRoomUrl;

        final LVHttpMsg req = new LVHttpMsg(url);
        req.setMethod(LVHttpMsg.Method.POST);
        req.setReqTextData(jsonObject.toString());
        req.setListener(new LVHttpMsg.AbstractHttpMsgListener() {
            @Override
            public void onResponse(int code, HashMap<String, String> headerMap, int respLen, String respData) {

                if (!TextUtils.isEmpty(respData)) {
                    try {
                        JSONObject respJson = new JSONObject(respData);
                        int ret = respJson.getInt("code");
                        // Any non-200 code logs both the sent body and the response, whatever the
                        // state.
                        if (ret != 200) {
                            log("updateRoomState  params: " + jsonObject.toString());
                            log("updateRoomState  onResponse  data: " + respData);
                        } else {
                            if ("1".equalsIgnoreCase(state) || "3".equalsIgnoreCase(state)) {
                                log("updateRoomState  onResponse  data: " + respData);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The listener captures the method's arguments, so every failure log names
                        // the app, room and state.
                        log("updateRoomState  onResponse  appId: " + appId + ", roomId: " + channelName + ", state: " + state + ", error:" + e.getMessage());
                    }
                } else {
                    log("updateRoomState  onResponse  respData is empty.  appId: " + appId + ", roomId: " + channelName + ", state: " + state);
                }
            }

            @Override
            public void onError(LVHttpException exp) {
                log("updateRoomState  onError  appId:" + appId + ", roomId: " + channelName + ",state: " + state + ", e: " + exp.getMessage());
            }

            @Override
            public void onSocketTimeOut(Exception e) {
                log("onSocketTimeOut  onError  appId:" + appId + ", roomId: " + channelName + ",state: " + state + ", e: " + e.getMessage());
            }
        });
        LVHttpManager.getInstance().send(req);
    }

    /**
     * Unlike the other requests, every field is put without an emptiness check. sdk_version is a
     * fixed string, and the version argument appears only in the failure log.
     */
    public static void reportErrorAlarm(String appId, String channelName, String userId, String vendor, String version, String errCode) {
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("app_id", appId);
            jsonObject.put("room_id", channelName);
            jsonObject.put("user_id", userId);
            jsonObject.put("vendor", vendor);
            jsonObject.put("sdk_version", "1.0.0");
            jsonObject.put("os", "android");
            jsonObject.put("err_code", errCode);
        } catch (Exception e) {
            e.printStackTrace();
            logInternal("reportErrorAlarm  params invalidate !! ," + " app_id: " + appId + ", room_id: " + channelName + ", user_id: " + userId + ", vendor: " + vendor + ", sdk_version: " + version + ", os: android" + ", err_code: " + errCode);
            return;
        }

        logInternal("reportErrorAlarm  params:" + jsonObject.toString());

        final String url = errorReportUrl;

        final LVHttpMsg req = new LVHttpMsg(url);
        req.setMethod(LVHttpMsg.Method.POST);
        req.setReqTextData(jsonObject.toString());
        // The response is only logged; nothing is retried or passed back to the caller.
        req.setListener(new LVHttpMsg.AbstractHttpMsgListener() {
            @Override
            public void onResponse(int code, HashMap<String, String> headerMap, int respLen, String respData) {
                log("reportErrorAlarm  onResponse:" + respData);
            }

            @Override
            public void onError(LVHttpException exp) {
                log("reportErrorAlarm  onResponse onError: " + exp.getMessage());
            }

            @Override
            public void onSocketTimeOut(Exception e) {
                log("reportErrorAlarm  onError  e:" + e.getMessage());
            }
        });
        LVHttpManager.getInstance().send(req);
    }

    /**
     * Numeric error codes. The fields are not final, so they can be reassigned at runtime.
     */
    public static class ErrorCodes {

        public static int vendorRequestFailed = 1001;
        public static int sdkLoginFailed = 1002;

    }

}

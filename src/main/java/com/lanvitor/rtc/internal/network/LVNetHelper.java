/*
 * Builds and sends the JSON POST requests for authentication, channel join and usage reports, plus
 * a GET for IP geolocation, all through LVHttpManager. Endpoint URLs are static fields that
 * updateUrls recomputes from two static flags (test and international), so changing either flag
 * through its setter changes the host of every later request. requestAuth, requestJoin and
 * requestIpInfo route every listener outcome through callResponse, which parses the body and hands
 * a JSONObject or an exception to ResponseCallback. The three report methods send without a
 * listener, so their outcome is never observed, and they do nothing when the room id is empty.
 */
package com.lanvitor.rtc.internal.network;

import android.content.Context;
import android.text.TextUtils;

import com.lanvitor.rtc.callback.LVResultCallback2;
import com.lanvitor.rtc.internal.entity.LVRequestParams;
import com.lanvitor.rtc.internal.utils.LVNetUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连麦网络请求帮助类
 */
public class LVNetHelper {
    public static final String TAG = "LVRTCEngine-LVNetHelper";


    /**
     * Derived from the base that updateUrls selects and reassigned every time either environment
     * setter runs; each request method reads them at send time, so they follow the environment
     * that is current when the call is made.
     */
    public static String URL_AUTH;
    public static String URL_JOIN;
    public static String URL_JOIN_CHANNEL;
    public static String URL_LEAVE_ROOM;
    public static String URL_PUT_USER_INFO;

    /**
     * Assigning these fields directly does not refresh the URL fields; only setUseTestEnv and
     * setUseInternationalEnv call updateUrls after changing them.
     */
    public static boolean IS_TEST_ENV = false;
    public static boolean IS_INTERNATIONAL_ENV = false;

    public static final String URL_CHINA_ONLINE = "https://cn-center.example";
    public static final String URL_CHINA_TEST = "https://qa-cn-center.example";

    public static final String URL_INTERNATIONAL_ONLINE = "https://global-center.example";
    public static final String URL_INTERNATIONAL_TEST = "https://qa-global-center.example";

    /**
     * Fixed endpoint that neither environment flag affects.
     */
    public static final String URL_IP_INFO = "https://geoip.example/ip_geo";


    /**
     * Only stored and returned by the accessors below; it stays null until setDebugServerUrl is
     * called, and no request in this class uses it.
     */
    public static String URL_DEBUG_SERVER;
    static {
        // Runs after the field initializers above in textual order, so both flags are still false
        // here and the URL fields start from URL_CHINA_ONLINE instead of being null on first use.
        setUseTestEnv(IS_TEST_ENV);
        setUseInternationalEnv(IS_INTERNATIONAL_ENV);
    }

    public static void setUseTestEnv(boolean useTestEnv) {
        IS_TEST_ENV = useTestEnv;
        updateUrls();
    }

    public static void setUseInternationalEnv(boolean useInternationalEnv) {
        IS_INTERNATIONAL_ENV = useInternationalEnv;

        updateUrls();
    }

    /**
     * Depends on IS_TEST_ENV alone; the international flag has no effect on the upload host.
     */
    public static String getUploadLogUrl() {
        if (IS_TEST_ENV) {
            return "http://qa-fs.example/upload_file";
        } else {
            return "http://fs.example/upload_file";
        }
    }

    public static String getDebugServerUrl() {
        return URL_DEBUG_SERVER;
    }

    public static void setDebugServerUrl(String debugServerUrl) {
        URL_DEBUG_SERVER = debugServerUrl;
    }

    /**
     * Maps the two flags to one of four bases, then appends fixed paths to it. For example,
     * test=true with international=false gives URL_CHINA_TEST, so URL_AUTH becomes URL_CHINA_TEST
     * + "/api/v1/auth"; with both true the base is URL_INTERNATIONAL_TEST.
     */
    public static void updateUrls() {
        String baseUrl;
        if (IS_TEST_ENV && IS_INTERNATIONAL_ENV) {
            baseUrl = URL_INTERNATIONAL_TEST;
        } else if (IS_TEST_ENV) {
            baseUrl = URL_CHINA_TEST;
        } else if (IS_INTERNATIONAL_ENV) {
            baseUrl = URL_INTERNATIONAL_ONLINE;
        } else {
            baseUrl = URL_CHINA_ONLINE;
        }

        URL_AUTH = baseUrl + "/api/v1/auth";
        URL_JOIN = baseUrl + "/api/v2/join";
        URL_PUT_USER_INFO = baseUrl + "/stat/v1/channel/put_user_info";
        URL_JOIN_CHANNEL = baseUrl + "/stat/v1/channel/join";
        URL_LEAVE_ROOM = baseUrl + "/stat/v1/channel/user_leave_room";
    }

    /**
     * 请求鉴权
     * @param lvRequestParams 请求参数
     * @param resultCallback 日志回调
     * @param responseCallback 请求结果
     */
    public static void requestAuth(final LVRequestParams lvRequestParams, LVResultCallback2<String, String> resultCallback, final ResponseCallback responseCallback) {
        // A null argument is reported through responseCallback as an LVHttpException with a null
        // JSON result rather than thrown, and no request is sent.
        if (lvRequestParams == null) {
            LVHttpException httpException = new LVHttpException("params should not be null!");
            callResponse(responseCallback, null, httpException);
            return;
        }

        LVHttpMsg lvHttpMsg = null;
        final JSONObject jsonReq;
        try {
            jsonReq = new JSONObject();
            // Each optional field is added only when it is non-empty, so the server sees the key
            // absent rather than holding an empty string.
            if (!TextUtils.isEmpty(lvRequestParams.getAppId())) {
                jsonReq.put("app_id", lvRequestParams.getAppId());
            }
            if (!TextUtils.isEmpty(lvRequestParams.getAuth())) {
                jsonReq.put("auth", lvRequestParams.getAuth());
            }
            if (!TextUtils.isEmpty(lvRequestParams.getTimestamp())) {
                jsonReq.put("timestamp", lvRequestParams.getTimestamp());
            }
            if (!TextUtils.isEmpty(lvRequestParams.getNonce())) {
                jsonReq.put("nonce", lvRequestParams.getNonce());
            }

            // Device details go into a nested "device" object. Unlike the other device fields,
            // sdk_version is put without an emptiness check.
            JSONObject jsonDevice = new JSONObject();

            if (!TextUtils.isEmpty(lvRequestParams.getModel())) {
                jsonDevice.put("model", lvRequestParams.getModel());
            }
            if (!TextUtils.isEmpty(lvRequestParams.getBrand())) {
                jsonDevice.put("brand", lvRequestParams.getBrand());
            }
            if (!TextUtils.isEmpty(lvRequestParams.getOs())) {
                jsonDevice.put("os", lvRequestParams.getOs());
            }
            if (!TextUtils.isEmpty(lvRequestParams.getOsType())) {
                jsonDevice.put("os_type", lvRequestParams.getOsType());
            }
            if (!TextUtils.isEmpty(lvRequestParams.getCpuModel())) {
                jsonDevice.put("cpu_model", lvRequestParams.getCpuModel());
            }
            if (!TextUtils.isEmpty(lvRequestParams.getCpuArc())) {
                jsonDevice.put("cpu_arc", lvRequestParams.getCpuArc());
            }
            if (!TextUtils.isEmpty(lvRequestParams.getGpu())) {
                jsonDevice.put("gpu", lvRequestParams.getGpu());
            }
            jsonDevice.put("sdk_version", lvRequestParams.getSdkVersion());

            if (!TextUtils.isEmpty(lvRequestParams.getAppVersion())) {
                jsonDevice.put("app_version", lvRequestParams.getAppVersion());
            }
            if (!TextUtils.isEmpty(lvRequestParams.getNetwork())) {
                jsonDevice.put("network", lvRequestParams.getNetwork());
            }
            jsonReq.put("device", jsonDevice);

            if (!TextUtils.isEmpty(lvRequestParams.getIsoCountryCode())) {
                jsonReq.put("iso_cc", lvRequestParams.getIsoCountryCode());
            }

            if (!TextUtils.isEmpty(lvRequestParams.getUserId())) {
                jsonReq.put("user_id", lvRequestParams.getUserId());
            }

            // IP info keys are merged into the top level of the request after all other fields, so
            // a key with the same name, such as "user_id" or "iso_cc", overwrites the value set
            // earlier. Entries with empty keys are skipped.
            JSONObject jsonIpInfo = lvRequestParams.getIpInfo();
            if (jsonIpInfo != null) {
                Iterator<String> keys = jsonIpInfo.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    Object value = jsonIpInfo.get(key);
                    if (value != null) {
                        jsonReq.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while building the body ends the call: the callback receives a generic
            // LVHttpException and nothing is sent.
            e.printStackTrace();
            LVHttpException httpException = new LVHttpException("params invalid in function requestAuth!");
            callResponse(responseCallback, null, httpException);
            return;
        }

        // The logged text contains the full request body, including the auth and nonce values.
        if (resultCallback != null) {
            resultCallback.onResult(TAG, "LVRTCEngine  requestAuth url: " + URL_AUTH + ", request params: " + jsonReq.toString());
        }

        lvHttpMsg = new LVHttpMsg(URL_AUTH);
        lvHttpMsg.setMethod(LVHttpMsg.Method.POST);
        lvHttpMsg.setReqTextData(jsonReq.toString());
        // All three listener outcomes funnel into callResponse. onResponse forwards the body
        // without looking at httpCode, so an error status that has a JSON body reaches the caller
        // as a parsed object with a null exception.
        lvHttpMsg.setListener(new LVHttpMsg.AbstractHttpMsgListener() {
            @Override
            public void onError(LVHttpException exception) {
                callResponse(responseCallback, null, exception);
            }

            @Override
            public void onResponse(int httpCode, HashMap<String, String> headers, int dataLength, String jsonResult) {
                callResponse(responseCallback, jsonResult, null);
            }

            @Override
            public void onSocketTimeOut(Exception exception) {
                // A socket timeout reaches the caller as a plain Exception rather than as an
                // LVHttpException.
                callResponse(responseCallback, null, exception);
            }

        });
        LVHttpManager.getInstance().send(lvHttpMsg);
    }

    /**
     * 请求频道信息
     * @param lvRequestParams 请求参数
     * @param resultCallback 日志回调
     * @param responseCallback 请求结果
     */
    public static void requestJoin(final LVRequestParams lvRequestParams, LVResultCallback2<String, String> resultCallback, final ResponseCallback responseCallback) {
        // Same contract as requestAuth: a null argument goes to the callback as an
        // LVHttpException, and nothing is sent.
        if (lvRequestParams == null) {
            LVHttpException httpException = new LVHttpException("params should not be null!");
            callResponse(responseCallback, null, httpException);
            return;
        }

        LVHttpMsg lvHttpMsg = null;
        final JSONObject jsonReq;
        try {
            jsonReq = new JSONObject();
            if (!TextUtils.isEmpty(lvRequestParams.getAppId())) {
                jsonReq.put("app_id", lvRequestParams.getAppId());
            }
            if (!TextUtils.isEmpty(lvRequestParams.getSdkRoomId())) {
                jsonReq.put("room_id", lvRequestParams.getSdkRoomId());
            }
            // Always sent, whatever the params contain.
            jsonReq.put("user_source", "android");
            if (!TextUtils.isEmpty(lvRequestParams.getUserId())) {
                jsonReq.put("user_id", lvRequestParams.getUserId());
            }
            if (!TextUtils.isEmpty(lvRequestParams.getToken())) {
                jsonReq.put("token", lvRequestParams.getToken());
            }

            if (!TextUtils.isEmpty(lvRequestParams.getIsoCountryCode())) {
                jsonReq.put("iso_cc", lvRequestParams.getIsoCountryCode());
            }

            JSONObject jsonDevice = new JSONObject();

            if (!TextUtils.isEmpty(lvRequestParams.getModel())) {
                jsonDevice.put("model", lvRequestParams.getModel());
            }
            if (!TextUtils.isEmpty(lvRequestParams.getBrand())) {
                jsonDevice.put("brand", lvRequestParams.getBrand());
            }
            if (!TextUtils.isEmpty(lvRequestParams.getOs())) {
                jsonDevice.put("os", lvRequestParams.getOs());
            }
            if (!TextUtils.isEmpty(lvRequestParams.getOsType())) {
                jsonDevice.put("os_type", lvRequestParams.getOsType());
            }
            if (!TextUtils.isEmpty(lvRequestParams.getCpuModel())) {
                jsonDevice.put("cpu_model", lvRequestParams.getCpuModel());
            }
            if (!TextUtils.isEmpty(lvRequestParams.getCpuArc())) {
                jsonDevice.put("cpu_arc", lvRequestParams.getCpuArc());
            }
            if (!TextUtils.isEmpty(lvRequestParams.getGpu())) {
                jsonDevice.put("gpu", lvRequestParams.getGpu());
            }
            jsonDevice.put("sdk_version", lvRequestParams.getSdkVersion());

            if (!TextUtils.isEmpty(lvRequestParams.getAppVersion())) {
                jsonDevice.put("app_version", lvRequestParams.getAppVersion());
            }
            if (!TextUtils.isEmpty(lvRequestParams.getNetwork())) {
                jsonDevice.put("network", lvRequestParams.getNetwork());
            }
            jsonReq.put("device", jsonDevice);

            // Merged last, as in requestAuth, so a key such as "room_id" or "token" in the IP info
            // replaces the value taken from the params.
            JSONObject jsonIpInfo = lvRequestParams.getIpInfo();
            if (jsonIpInfo != null) {
                Iterator<String> keys = jsonIpInfo.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    Object value = jsonIpInfo.get(key);
                    if (value != null) {
                        jsonReq.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LVHttpException httpException = new LVHttpException("params invalid in function requestJoin!");
            callResponse(responseCallback, null, httpException);
            return;
        }

        if (resultCallback != null) {
            // Unlike requestAuth, this log line does not include the target URL.
            resultCallback.onResult(TAG, "LVRTCEngine requestJoin request params: " + jsonReq.toString());
        }

        lvHttpMsg = new LVHttpMsg(URL_JOIN);
        lvHttpMsg.setMethod(LVHttpMsg.Method.POST);
        lvHttpMsg.setReqTextData(jsonReq.toString());
        lvHttpMsg.setListener(new LVHttpMsg.AbstractHttpMsgListener() {
            @Override
            public void onError(LVHttpException exception) {
                callResponse(responseCallback, null, exception);
            }

            @Override
            public void onResponse(int httpCode, HashMap<String, String> headers, int dataLength, String jsonResult) {
                callResponse(responseCallback, jsonResult, null);
            }

            @Override
            public void onSocketTimeOut(Exception exception) {
                callResponse(responseCallback, null, exception);
            }
        });
        LVHttpManager.getInstance().send(lvHttpMsg);
    }

    /**
     * 请求ip地址信息
     * @param responseCallback 请求结果
     */
    public static void requestIpInfo(final ResponseCallback responseCallback) {
        // A GET with no body or parameters; the result goes through the same callResponse path as
        // the other requests.
        LVHttpMsg lvHttpMsg = new LVHttpMsg(URL_IP_INFO);
        lvHttpMsg.setMethod(LVHttpMsg.Method.GET);
        lvHttpMsg.setListener(new LVHttpMsg.AbstractHttpMsgListener() {
            @Override
            public void onError(LVHttpException exception) {
                callResponse(responseCallback, null, exception);
            }

            @Override
            public void onResponse(int httpCode, HashMap<String, String> headers, int dataLength, String jsonResult) {
                callResponse(responseCallback, jsonResult, null);
            }

            @Override
            public void onSocketTimeOut(Exception exception) {
                callResponse(responseCallback, null, exception);
            }
        });
        LVHttpManager.getInstance().send(lvHttpMsg);
    }

    /**
     * 数据回调
     * @param responseCallback 回调监听
     * @param jsonResult 返回字符串
     * @param exception 异常
     */
    public static void callResponse(ResponseCallback responseCallback, String jsonResult, Exception exception) {
        // Without a callback the result is dropped, and the body is not even parsed.
        if (responseCallback == null) {
            return;
        }
        JSONObject jsonObject = null;
        // A null or empty body leaves jsonObject null; when no exception came in, the callback
        // then receives (null, null).
        if (!TextUtils.isEmpty(jsonResult)) {
            try {
                jsonObject = new JSONObject(jsonResult);
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure replaces whatever exception was passed in. For example, a
                // non-JSON body given to onResponse arrives as (null, JSONException).
                exception = e;
            }
        }
        responseCallback.onResponse(jsonObject, exception);
    }

    /**
     * 上报用户的ip地址、网络状态信息等
     * @param context 上下文
     * @param appId appId
     * @param roomId 房间号
     * @param userId 用户id
     * @param token token
     * @param version 版本号
     * @param resultCallback 日志回调
     */
    public static void reportUserInfo(Context context, String appId, String roomId, String userId, String token, String version, LVResultCallback2<String, String> resultCallback) {

        // Empty or null room id: nothing is logged and nothing is sent.
        if (TextUtils.isEmpty(roomId)) {
            return;
        }

        LVHttpMsg lvHttpMsg = new LVHttpMsg();
        // Sets the JSON content type header explicitly, which requestAuth and requestJoin do not
        // do here.
        lvHttpMsg.getHeaders().put("Content-Type", "application/json");
        lvHttpMsg.setUrl(URL_PUT_USER_INFO);
        lvHttpMsg.setMethod(LVHttpMsg.Method.POST);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", appId);
            jsonObject.put("user_id", userId);
            jsonObject.put("room_id", roomId);
            jsonObject.put("os", "2");
            // Stores the value from LVNetUtils.getNetworkClass as a string.
            jsonObject.put("network", String.valueOf(LVNetUtils.getNetworkClass(context)));
            jsonObject.put("isp", LVNetUtils.getOperator(context));
            jsonObject.put("version", version);
            jsonObject.put("token", token);
        } catch (Exception e) {
            e.printStackTrace();
            // A null body signals the check below to abort before anything is sent.
            jsonObject = null;
        }

        if (jsonObject == null || TextUtils.isEmpty(jsonObject.toString())) {
            return;
        }


        if (resultCallback != null) {
            resultCallback.onResult(TAG, "LVRTCEngine reportUserInfo  params: " + jsonObject.toString());
        }

        try {
            lvHttpMsg.setReqTextData(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // No listener is attached, so success or failure of the report is not reported to anyone.
        LVHttpManager.getInstance().send(lvHttpMsg);
    }

    /**
     * 调用join_channel接口
     * @param appId  appId
     * @param traceId traceId
     * @param roomId 房间号
     * @param anchorUid 主播id
     * @param token token
     * @param resultCallback 日志回调
     */
    public static void reportJoinChannel(String appId, String traceId, String roomId, int anchorUid, String token, LVResultCallback2<String, String> resultCallback) {

        // Same guard as reportUserInfo: an empty room id skips the report entirely.
        if (TextUtils.isEmpty(roomId)) {
            return;
        }

        LVHttpMsg lvHttpMsg = new LVHttpMsg();
        lvHttpMsg.getHeaders().put("Content-Type", "application/json");
        lvHttpMsg.setUrl(URL_JOIN_CHANNEL);
        lvHttpMsg.setMethod(LVHttpMsg.Method.POST);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", appId);
            // traceId is sent under the "user_id" key.
            jsonObject.put("user_id", traceId);
            jsonObject.put("room_id", roomId);
            jsonObject.put("token", token);
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject = null;
        }

        if (jsonObject == null || TextUtils.isEmpty(jsonObject.toString())) {
            return;
        }

        if (resultCallback != null) {
            resultCallback.onResult(TAG, "LVRTCEngine reportJoinChannel  params: " + jsonObject.toString());
        }

        try {
            lvHttpMsg.setReqTextData(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        LVHttpManager.getInstance().send(lvHttpMsg);
    }

    /**
     * 退出房间
     * @param appId  appId
     * @param traceId traceId
     * @param roomId 房间号
     * @param token token
     * @param resultCallback 日志回调
     */
    public static void reportLeaveRoom(String appId, String traceId, String roomId, String token, LVResultCallback2<String, String> resultCallback) {
        // An empty room id skips the report entirely.
        if (TextUtils.isEmpty(roomId)) {
            return;
        }

        LVHttpMsg lvHttpMsg = new LVHttpMsg();
        lvHttpMsg.getHeaders().put("Content-Type", "application/json");
        lvHttpMsg.setUrl(URL_LEAVE_ROOM);
        lvHttpMsg.setMethod(LVHttpMsg.Method.POST);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", appId);
            // As in reportJoinChannel, traceId is sent under "user_id".
            jsonObject.put("user_id", traceId);
            jsonObject.put("room_id", roomId);
            jsonObject.put("token", token);
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject = null;
        }

        if (jsonObject == null || TextUtils.isEmpty(jsonObject.toString())) {
            return;
        }

        if (resultCallback != null) {
            resultCallback.onResult(TAG, "LVRTCEngine reportLeaveRoom  params: " + jsonObject.toString());
        }

        try {
            lvHttpMsg.setReqTextData(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // No listener is attached, so the result is not observed.
        LVHttpManager.getInstance().send(lvHttpMsg);
    }

    /**
     * 回调接口
     */
    public interface ResponseCallback {
        /**
         * Receives the parsed body or the exception. Both can be null when the server returns an
         * empty body, and a JSON parse error arrives as the exception.
         */
        void onResponse(JSONObject jsonResult, Exception exception);
    }
}

package com.lanvitor.rtc.internal.network;

import java.util.HashMap;

/**
 * 一个网络请求: URL, method, headers, text body and the listener that LVHttpManager calls back.
 */
public class LVHttpMsg {
    public enum Method {
        GET, POST
    }

    public String mUrl;
    public Method mMethod = Method.GET;
    public String mReqTextData;
    public final HashMap<String, String> mHeaders = new HashMap<>();
    public AbstractHttpMsgListener mListener;

    public LVHttpMsg() {
    }

    public LVHttpMsg(String url) {
        mUrl = url;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setMethod(Method method) {
        mMethod = method;
    }

    public void setReqTextData(String data) {
        mReqTextData = data;
    }

    public HashMap<String, String> getHeaders() {
        return mHeaders;
    }

    public void setListener(AbstractHttpMsgListener listener) {
        mListener = listener;
    }

    /**
     * Called on LVHttpManager's worker thread, once per request.
     */
    public abstract static class AbstractHttpMsgListener {
        public abstract void onError(LVHttpException exception);

        public abstract void onResponse(int httpCode, HashMap<String, String> headers, int dataLength, String body);

        public abstract void onSocketTimeOut(Exception exception);
    }
}

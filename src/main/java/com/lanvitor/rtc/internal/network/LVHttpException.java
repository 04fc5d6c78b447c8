package com.lanvitor.rtc.internal.network;

/**
 * 网络请求异常
 */
public class LVHttpException extends Exception {
    public static final long serialVersionUID = 1L;

    public LVHttpException(String detailMessage) {
        super(detailMessage);
    }
}

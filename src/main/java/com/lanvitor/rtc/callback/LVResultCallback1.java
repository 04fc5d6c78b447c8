/*
 * Single-method callback that receives one result of type T, so it can be written as a lambda.
 */
package com.lanvitor.rtc.callback;

/**
 * 单参数结果回调
 */
public interface LVResultCallback1<T> {
    void onResult(T result);
}

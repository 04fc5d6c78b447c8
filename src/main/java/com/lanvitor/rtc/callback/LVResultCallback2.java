/*
 * Single-method callback that receives two results, of types A and B, so it can be written as a
 * lambda.
 */
package com.lanvitor.rtc.callback;

/**
 * 双参数结果回调
 */
public interface LVResultCallback2<A, B> {
    void onResult(A first, B second);
}

/*
 * An LVHttpException that also carries an integer error code. getMessage appends the code to the
 * detail message, or returns the code alone when there is no message; for example, (404, "x")
 * gives "x   mErrCode = 404".
 */
package com.lanvitor.rtc.internal.network;

/**
 * 带错误码的异常
 */
public class LVRespErrCodeException extends LVHttpException {

    public static final long serialVersionUID = 5534878268376282140L;

    public int mErrCode;

    public LVRespErrCodeException(int errCode, String detailMessage) {
        super(detailMessage);
        this.mErrCode = errCode;
    }

    public int getErrCode() {
        return mErrCode;
    }

    @Override
    public String getMessage() {
        if (super.getMessage() != null) {
            return (super.getMessage() + "   mErrCode = " + mErrCode);
        } else {
            return "mErrCode = " + getErrCode();
        }
    }
}

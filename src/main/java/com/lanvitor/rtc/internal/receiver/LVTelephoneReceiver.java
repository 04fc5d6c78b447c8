package com.lanvitor.rtc.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * 电话状态监听: hands each phone state broadcast on as a TelephonyManager.CALL_STATE_* value.
 */
public class LVTelephoneReceiver extends BroadcastReceiver {
    public final Context mContext;
    public final TelephoneReceiverCallback mCallback;

    public LVTelephoneReceiver(Context context, TelephoneReceiverCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()) || mCallback == null) {
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            mCallback.onPhoneStateChange(TelephonyManager.CALL_STATE_RINGING);
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            mCallback.onPhoneStateChange(TelephonyManager.CALL_STATE_OFFHOOK);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            mCallback.onPhoneStateChange(TelephonyManager.CALL_STATE_IDLE);
        }
    }

    public interface TelephoneReceiverCallback {
        void onPhoneStateChange(int phoneState);
    }
}

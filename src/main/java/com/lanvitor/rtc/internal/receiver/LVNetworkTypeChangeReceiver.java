package com.lanvitor.rtc.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络变化监听: tells the engine whether the device is online and when the network type changes.
 */
public class LVNetworkTypeChangeReceiver extends BroadcastReceiver {
    public static final LVNetworkTypeChangeReceiver sInstance = new LVNetworkTypeChangeReceiver();

    public Context mContext;
    public OnNetworkTypeChangeCallback mCallback;
    /**
     * The type seen last, -1 when offline or not yet known.
     */
    public int mLastType = -1;

    public static LVNetworkTypeChangeReceiver getInstance() {
        return sInstance;
    }

    public synchronized void register(Context context, OnNetworkTypeChangeCallback callback) {
        unregister();
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mCallback = callback;
        mLastType = -1;
        mContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public synchronized void unregister() {
        if (mContext != null) {
            mContext.unregisterReceiver(this);
            mContext = null;
        }
        mCallback = null;
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        if (mCallback == null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        boolean connected = info != null && info.isConnected();
        mCallback.onNetworkStateUpdate(connected);
        int type = connected ? info.getType() : -1;
        if (connected && mLastType != -1 && type != mLastType) {
            mCallback.onNetworkTypeChanged();
        }
        mLastType = type;
    }

    public interface OnNetworkTypeChangeCallback {
        void onNetworkStateUpdate(boolean netState);

        void onNetworkTypeChanged();
    }
}

package com.cmcm.sdk.push;

import android.content.Context;

/**
 * Base of the vendor push clients that push.core.ReportManager selects per channel.
 */
public abstract class PushSdk {
    public String regId;
    public Context context;

    public abstract void register(Context context);

    public abstract void onTokenChanged(Context context, String regId);

    public void attach(Context context) {
        this.context = context;
    }
}

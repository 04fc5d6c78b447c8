package sdk.client.core;

import android.content.Context;

/**
 * The application context of the analytics SDK, set by OrionSdk.initialize.
 */
public class AppHolder {

    private static volatile Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        AppHolder.context = context.getApplicationContext();
    }
}

package app;

import android.content.Context;

/**
 * The application context, kept for code that has no context of its own (FileLogger).
 */
public class AppContext {
    public static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        AppContext.context = context.getApplicationContext();
    }
}

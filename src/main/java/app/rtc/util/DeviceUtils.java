package app.rtc.util;

import android.content.Context;
import android.view.WindowManager;

/**
 * The display rotation, read through the application context given to init.
 */
public class DeviceUtils {
    public static Context appContext;

    public static void init(Context context) {
        appContext = context;
    }

    /**
     * The default display's rotation in degrees (0, 90, 180 or 270); 0 before init.
     */
    public static int getRotation() {
        if (appContext == null) {
            return 0;
        }
        WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        return windowManager == null ? 0 : windowManager.getDefaultDisplay().getRotation() * 90;
    }
}

package device.util;

import android.content.Context;

/**
 * The app's own data sent with analytics: OS type, version name and the channel that
 * Reporter.setChannel stores.
 */
public class AppInfo {

    /**
     * The OS type code of Android, as the analytics public data gives it.
     */
    public static final int OS_TYPE_ANDROID = 1;

    public static volatile String channel;

    public static int getOsType(Context context) {
        return OS_TYPE_ANDROID;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getChannel() {
        return channel;
    }

    public static void setChannel(String channel) {
        AppInfo.channel = channel;
    }
}

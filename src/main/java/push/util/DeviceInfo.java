/*
 * Reads locale, SIM operator, package version, build fields, Android id, network type and time
 * zone for the push reports, each as a string. Readers that can fail catch the exception and
 * return PARAM_ERROR, so callers get a value instead of a throw. The build, locale and time zone
 * readers have no failure path, and most methods ignore their Context.
 */
package push.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Device and app fields for the push reports. A field that can't be read is "PARAM_ERROR".
 */
public class DeviceInfo {
    public static final String PARAM_ERROR = "PARAM_ERROR";

    /** Language and country, e.g. "zh_CN". */
    public static String getLanguage(Context context) {
        Locale locale = Locale.getDefault();
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    public static String getMcc(Context context) {
        String operator = getSimOperator(context);
        // The MCC is the operator's first three characters, so "46000" gives "460"; a shorter
        // operator is kept whole and an empty one gives "".
        return operator == null ? PARAM_ERROR : operator.substring(0, Math.min(3, operator.length()));
    }

    public static String getMnc(Context context) {
        String operator = getSimOperator(context);
        // The MNC is everything after the third character, so "46000" gives "00"; an operator of
        // three or fewer characters gives "".
        return operator == null ? PARAM_ERROR : operator.length() > 3 ? operator.substring(3) : "";
    }

    private static String getSimOperator(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Returns null only when reading failed, which the callers turn into PARAM_ERROR; a
            // missing operator becomes "" instead, so the two cases stay apart.
            return tm.getSimOperator() == null ? "" : tm.getSimOperator();
        } catch (Exception e) {
            return null;
        }
    }

    /** The versionName when name is true, else the versionCode. */
    @SuppressWarnings("deprecation")
    public static String getAppVersion(Context context, boolean name) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return name ? info.versionName : String.valueOf(info.versionCode);
        } catch (Exception e) {
            return PARAM_ERROR;
        }
    }

    public static String getBrand(Context context) {
        return Build.BRAND;
    }

    public static String getModel(Context context) {
        return Build.MODEL;
    }

    public static String getBuildNum(Context context) {
        return Build.DISPLAY;
    }

    /**
     * The same value as getAid.
     */
    public static String getDeviceId(Context context) {
        return getAid(context);
    }

    /** The Android id. */
    public static String getAid(Context context) {
        try {
            // The result can be null when the setting is absent; only an exception gives
            // PARAM_ERROR.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return PARAM_ERROR;
        }
    }

    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    /** The network type ("wifi", "mobile", ...), or "" when offline. */
    public static String getNetwork(Context context) {
        // Empty when offline, since appendNetworkType appends nothing then.
        StringBuilder network = new StringBuilder();
        NetworkUtils.appendNetworkType(context, network);
        return network.toString();
    }

    public static String getTimezone() {
        return TimeZone.getDefault().getID();
    }
}

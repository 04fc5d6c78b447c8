/*
 * Holds one SharedPreferences file behind static getters and setters. init must run before any
 * other call, since every method reads the static field, which stays null until then. Each put
 * opens its own editor and finishes it through PrefsCommitter with apply, so reads see a value at
 * once while it reaches disk later.
 */
package push.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own store, which PushPreferences uses instead of its file when
 * CMPushSDK.isSdkStorageEnabled().
 */
public class SdkStorage {
    /**
     * Null until init runs; each later init call opens the file again.
     */
    public static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("cmpush_sdk_storage", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        return preferences.getBoolean(name, defaultValue);
    }

    public static long getLong(String name, long defaultValue) {
        return preferences.getLong(name, defaultValue);
    }

    public static String getString(String name, String defaultValue) {
        return preferences.getString(name, defaultValue);
    }

    public static void put(String name, String value) {
        PrefsCommitter.apply(preferences.edit().putString(name, value));
    }

    public static void put(String name, long value) {
        PrefsCommitter.apply(preferences.edit().putLong(name, value));
    }

    public static void put(String name, boolean value) {
        PrefsCommitter.apply(preferences.edit().putBoolean(name, value));
    }
}

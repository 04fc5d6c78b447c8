/*
 * Provides one process-wide key-value store for push settings and picks its backend once, in the
 * constructor. It uses SdkStorage when CMPushSDK.isSdkStorageEnabled() returns true, and otherwise
 * a private SharedPreferences file named after the package plus "PushConfig_Pref". Each getter and
 * setter checks useSdkStorage and forwards to that backend, stopping early on an empty key.
 */
package push.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cmcm.sdk.push.api.CMPushSDK;

import push.util.PrefsCommitter;
import push.util.SdkStorage;

public class PushPreferences
{
    /**
     * Stays null in SdkStorage mode, so getPreferences returns null then.
     */
    public SharedPreferences preferences = null;
    public static volatile PushPreferences instance = null;
    public static Object lock = new Object();

    public boolean useSdkStorage = false;

    public PushPreferences(Context context)
    {
        useSdkStorage = CMPushSDK.isSdkStorageEnabled();
        if (useSdkStorage)
        {
            SdkStorage.init(context);
        }
        else
        {
            // Mode 0 is Context.MODE_PRIVATE.
            preferences = context.getSharedPreferences(context.getPackageName() + "PushConfig_Pref", 0);
        }
    }

    /**
     * Double-checked creation on the volatile field. A call with a null context creates nothing
     * and returns null until some call passes a non-null one. After creation the context argument
     * is ignored, so the backend choice stays fixed for the process.
     */
    public static PushPreferences getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (lock)
            {
                if (instance == null && context != null)
                {
                    instance = new PushPreferences(context);
                }
            }
        }
        return instance;
    }

    public final SharedPreferences getPreferences()
    {
        return preferences;
    }

    public boolean getBoolean(String name, boolean defaultValue)
    {
        if (TextUtils.isEmpty(name))
        {
            return defaultValue;
        }
        boolean result = defaultValue;
        if (useSdkStorage)
        {
            result = SdkStorage.getBoolean(name, defaultValue);
        }
        else
        {
            result = getPreferences().getBoolean(name, defaultValue);
        }
        return result;
    }

    public long getLong(String name, long defaultValue)
    {
        if (TextUtils.isEmpty(name))
        {
            return defaultValue;
        }
        long result = defaultValue;
        if (useSdkStorage)
        {
            result = SdkStorage.getLong(name, defaultValue);
        }
        else
        {
            result = getPreferences().getLong(name, defaultValue);
        }
        return result;
    }

    public String getString(String name, String defaultValue)
    {
        // Unlike the other getters, an empty name or a null default returns null instead of the
        // default.
        if (TextUtils.isEmpty(name) || defaultValue == null)
        {
            return null;
        }
        String result = defaultValue;
        if (useSdkStorage)
        {
            result = SdkStorage.getString(name, result);
        }
        else
        {
            result = getPreferences().getString(name, defaultValue);
        }
        return result;
    }

    public void putString(String name, String value)
    {
        // A null value is dropped, and any existing entry for the name is left in place.
        if (TextUtils.isEmpty(name) || value == null)
        {
            return;
        }
        if (useSdkStorage)
        {
            SdkStorage.put(name, value);
        }
        else
        {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString(name, value);
            PrefsCommitter.apply(editor);
        }
    }

    public void putLong(String name, long value)
    {
        if (TextUtils.isEmpty(name))
        {
            return;
        }
        if (useSdkStorage)
        {
            SdkStorage.put(name, value);
        }
        else
        {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putLong(name, value);
            PrefsCommitter.apply(editor);
        }
    }

    public void putBoolean(String name, boolean value)
    {
        if (TextUtils.isEmpty(name))
        {
            return;
        }
        if (useSdkStorage)
        {
            SdkStorage.put(name, value);
        }
        else
        {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putBoolean(name, value);
            PrefsCommitter.apply(editor);
        }
    }


}

/*
 * Persists the HMS push registration id, the previous id and the registration time through
 * PushPreferences, using one lazily created shared instance.
 */
package cm.push.huawei;

import android.content.Context;

import push.core.PushPreferences;

public class HuaweiPushStore extends PushPreferences {
    public static HuaweiPushStore instance;
    public static Object lock = new Object();

    public HuaweiPushStore(Context context) {
        super(context);
    }

    public static HuaweiPushStore getInstance(Context context) {
        // Creation is double-checked under lock. A null context before first creation returns
        // null, and later calls return the existing instance whatever context is passed.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null && context != null) {
                    instance = new HuaweiPushStore(context);
                }
            }
        }
        return instance;
    }

    public String getRegId() {
        return getString("hw_push_reg_id", "");
    }

    public void saveRegId(String newId) {
        // The current id moves to the old-id key before the new one is written; on the first save
        // that is the getRegId default, an empty string.
        String oldId = getRegId();
        saveOldRegId(oldId);
        putString("hw_push_reg_id", newId);
    }

    public void saveRegTime(long time) {
        putLong("hw_push_reg_time", time);
    }

    public void saveOldRegId(String id) {
        putString("hw_push_reg_id_old", id);
    }

    public long getRegTime() {
        // Returns 0 if no time was ever saved.
        return getLong("hw_push_reg_time", 0L);
    }
}

// Stand-in for the HMS Agent kit's log hook (the HMS Agent is not served): it keeps the callback
// that the app sets.
package com.huawei.android.hms.agent.common;

public final class HMSAgentLog {
    public interface IHMSAgentLogCallback {
        void logV(String tag, String msg);

        void logD(String tag, String msg);

        void logI(String tag, String msg);

        void logW(String tag, String msg);

        void logE(String tag, String msg);
    }

    private static IHMSAgentLogCallback callback;

    public static void setHMSAgentLogCallback(IHMSAgentLogCallback logCallback) {
        callback = logCallback;
    }
}

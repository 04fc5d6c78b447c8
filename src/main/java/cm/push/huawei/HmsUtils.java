/*
 * Decides whether HMS push can be used on the device and routes HMS agent log output into Logger.
 * isHuaweiPushAvailable reads the hidden SystemProperties value "ro.build.hw_emui_api_level" by
 * reflection and the version code of a fixed package, and both must clear fixed thresholds.
 * installLogBridge registers a callback so later agent messages appear through Logger.
 */
package cm.push.huawei;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.huawei.android.hms.agent.common.HMSAgentLog;

import push.util.Logger;

import java.lang.reflect.Method;

public class HmsUtils {
    public static boolean isHuaweiPushAvailable(Context context) {
        int emuiApiLevel;
        try {
            Class<?> spCls = Class.forName("android.os.SystemProperties");
            Method get = spCls.getDeclaredMethod("get", String.class);
            // get is static, so its receiver argument is ignored; an absent property yields an
            // empty string, which returns false here.
            Object emuiApiLevelObj = get.invoke(spCls, "ro.build.hw_emui_api_level");
            if (emuiApiLevelObj == null || "".equals(emuiApiLevelObj)){
                return false;
            }
            String emuiApiLevelStr = (String) emuiApiLevelObj;
            // A non-numeric value throws NumberFormatException, which is caught below and returns
            // false.
            emuiApiLevel = Integer.parseInt(emuiApiLevelStr);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        int appVersionCode = 0;
        try {
            pi = pm.getPackageInfo("com.huawei.hwid", 0);
            // If the package is not installed, the exception is caught and the version stays 0,
            // which fails the check.
            appVersionCode = pi != null ? pi.versionCode:0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //判断是否含有华为核心组件hmscore
        if (emuiApiLevel >= 9 && appVersionCode >= 20401300) {
            // Both conditions must hold: level 9 with version 20401300 gives true, while level 9
            // with 20401299, or level 8 with any version, gives false.
            return true;
        }
        return false;
    }

    public static void installLogBridge() {
        // logV and logW are discarded; the other three map to Logger.info, debug and error, with
        // tag and message joined by " :: ".
        HMSAgentLog.setHMSAgentLogCallback(new HMSAgentLog.IHMSAgentLogCallback() {

            @Override
            public void logV(String tag, String msg) {
            }

            @Override
            public void logI(String tag, String msg) {
                Logger.info(tag + " :: " + msg);
            }

            @Override
            public void logD(String tag, String msg) {
                Logger.debug(tag + " :: " + msg);
            }

            @Override
            public void logW(String tag, String msg) {
            }

            @Override
            public void logE(String tag, String msg) {
                Logger.error(tag + " :: " + msg);
            }
        });
    }
}

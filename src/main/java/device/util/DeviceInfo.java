/*
 * Collects identifying and hardware information for an Android device. Model, brand, system
 * version and serial number are read once, when the class loads, from system properties (through
 * reflection on the hidden SystemProperties class) and from a settings class called by reflection.
 * SIM operator codes, memory, storage, CPU count and Android ID are read on demand and cached in
 * public static fields, so a failed read leaves the field null and is tried again on the next
 * call. Screen, locale and build values are read fresh on each call, and per-process memory info
 * is gathered by running a shell command through ShellExecutor.
 */
package device.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * 获取设备信息的工具类
 */

public class DeviceInfo {

    /**
     * This runs before the static block below, because static initializers run in textual order.
     */
    public static final String serialNumber = loadSerialNumber();
    public static final String model;
    public static final String brand;
    public static final String systemVersion;

    // Loads and logs the device properties in a fixed order; qualcomm SN and platform are only logged
    static {
        loadQualcommSn();
        model = loadModel();
        brand = loadBrand();
        loadPlatformName();
        systemVersion = loadSystemVersion();
    }

    /**
     * These cached values stay null until a lookup succeeds, so a failed lookup is retried on the
     * next call.
     */
    public static String mcc = null;// 移动国家码
    public static String mnc = null;// 移动网号
    public static String androidId = null;
    public static String memTotal = null;
    public static String storageTotal = null;
    public static String cpuCount = null;

    /**
     * Accepts names that start with cpu followed only by digits, such as cpu0 or cpu12, and
     * rejects cpufreq or cpuidle. A bare cpu name also passes, because the digit loop starting at
     * index 3 never runs.
     */
    public static final FileFilter cpuFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            final String path = pathname.getName();
            if (path.startsWith("cpu")) {
                for (int i = 3; i < path.length(); i++) {
                    if (path.charAt(i) < '0' || path.charAt(i) > '9') {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Takes the first three characters of the SIM operator code as the country code, so operator
     * 31026 gives 310. It returns null without caching when the context is null, when the call
     * throws, or when the code is shorter than three characters.
     */
    public static String getMcc(Context context) {
        if (mcc != null) {
            return mcc;
        }
        if (context == null) {
            return null;
        }
        TelephonyManager telManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = null;
        try {
            simOperator = telManager.getSimOperator();
        } catch (Exception e) {
            return null;
        }
        if (simOperator != null && simOperator.length() >= 3) {
            mcc = simOperator.substring(0, 3);
        } else {
            return null;
        }
        return mcc;
    }

    /**
     * Reads the same operator code as getMcc but keeps everything after the third character, so
     * 31026 gives 26. A code of exactly three characters caches an empty string.
     */
    public static String getMnc(Context context) {
        if (mnc != null) {
            return mnc;
        }
        if (context == null) {
            return null;
        }
        TelephonyManager telManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = null;
        try {
            simOperator = telManager.getSimOperator();
        } catch (Exception e) {
            return null;
        }
        if (simOperator != null && simOperator.length() >= 3) {
            mnc = simOperator.substring(3);
        } else {
            return null;
        }
        return mnc;
    }

    /**
     * Runs dumpsys meminfo for the current process id through a non-root shell and returns its
     * whole standard output. It returns an empty string when the command fails or produces no
     * output.
     */
    public static String getMemInfo() {
        String memInfo = "";
        try {
            int pid = android.os.Process.myPid();
            ShellExecutor.CommandResult result = ShellExecutor.runCommand("dumpsys meminfo " + pid, false);
            if (result != null && result.stdout != null) {
                memInfo = result.stdout;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return memInfo;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Calls the hidden android.os.SystemProperties.get(String) by reflection. Any lookup or
     * invocation failure is logged and turned into null, so callers check for both null and empty.
     */
    public static String getSystemProperty(String key) {
        String rtn;
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getMethod("get", String.class);
            rtn = (String) method.invoke(null, key);
            if (rtn == null) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return rtn;
    }

    /**
     * Falls back to a fixed default model name when the property is null or empty. loadBrand and
     * loadPlatformName follow the same pattern, each with its own key and default.
     */
    public static String loadModel() {
        String model = getSystemProperty("ro.product.model");
        if (!TextUtils.isEmpty(model)) {
            DebugLog.log("model is " + model);
            return model;
        }
        model = "Meissa";
        DebugLog.log("model err, use default:" + model);
        return model;
    }

    public static String loadBrand() {
        String brand = getSystemProperty("ro.product.brand");
        if (!TextUtils.isEmpty(brand)) {
            DebugLog.log("brand is " + brand);
            return brand;
        }
        brand = "Acme";
        DebugLog.log("brand err, use default:" + brand);
        return brand;
    }

    public static String loadPlatformName() {
        String platform = getSystemProperty("ro.product.name");
        if (!TextUtils.isEmpty(platform)) {
            DebugLog.log("platform is " + platform);
            return platform;
        }
        platform = "robot";
        DebugLog.log("platform err, use default:" + platform);
        return platform;
    }

    public static String loadQualcommSn() {
        String qualcommSn = getSystemProperty("devid.qualcommSN");
        if (!TextUtils.isEmpty(qualcommSn)) {
            DebugLog.log("qualcommSN is " + qualcommSn);
            return qualcommSn;
        }
        qualcommSn = "00000000";
        DebugLog.log("qualcommSN err, use default:" + qualcommSn);
        return qualcommSn;
    }

    /**
     * Unlike the other loaders, this one logs nothing on failure and returns unknown.
     */
    public static String loadSystemVersion() {
        String version = getSystemProperty("ro.product.releasenum");
        if (!TextUtils.isEmpty(version)) {
            DebugLog.log("system version is " + version);
            return version;
        }
        return "unknown";
    }

    /**
     * Invokes a static getSystemSn method on a platform settings class by reflection. If the class
     * or method is missing, or the call throws, the error is logged and an empty string is
     * returned.
     */
    public static String loadSerialNumber() {

        String sn = "";
        try {
            Class clz = Class.forName("com.ainirobot.coreservice.client.RobotSettings");
            Method method = clz.getMethod("getSystemSn");
            sn = (String) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            sn = "";
            DebugLog.log("serialNum err, use old serial" + e.getLocalizedMessage());
        }

        DebugLog.log("serialNum is " + sn);
        return sn;
    }

    /**
     * Counts the per-core directories under /sys/devices/system/cpu that pass cpuFilter. On API
     * level 10 or lower it returns 1 without caching anything.
     */
    public static String getCpuCount() {
        if (cpuCount != null) {
            return cpuCount;
        }
        if (Build.VERSION.SDK_INT <= 10) {
            return String.valueOf(1);
        }
        int count;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(cpuFilter);
            // listFiles returns null when the directory can't be listed. That surfaces as a
            // NullPointerException and yields -1, which is then cached like a real count.
            count = files.length;
        } catch (final SecurityException e) {
            count = -1;
        } catch (final NullPointerException e) {
            count = -1;
        }
        cpuCount = String.valueOf(count);
        return cpuCount;
    }

    public static String getMemTotal() {
        if (memTotal != null) {
            return memTotal;
        }
        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader reader = new BufferedReader(fileReader, 8192);
            // The first line of /proc/meminfo is the MemTotal entry, for example MemTotal:
            // 3915000 kB. Its second whitespace-separated token, 3915000, is cached as the total
            // in kB. On any failure the field stays null.
            memTotal = reader.readLine().split("\\s+")[1];
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return memTotal;
    }

    public static String getStorageTotal() {
        if (storageTotal != null) {
            return storageTotal;
        }
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StatFs statFs = new StatFs(path);
            long blockSize = statFs.getBlockSize();
            // Multiplies in long arithmetic and divides by 1024 to give kilobytes: 4096-byte
            // blocks times 1,000,000 blocks gives 4,000,000. On failure the field stays null and
            // is retried on the next call.
            storageTotal = String.valueOf(blockSize * statFs.getBlockCount() / 1024L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return storageTotal;
    }

    public static String getBuildType() {
        return getSystemProperty("ro.build.type");
    }

    public static String getSystemVersion() {
        return systemVersion;
    }

    public static String getSerialNumber() {
        return serialNumber;
    }

    public static String getBuildModel() {
        return Build.MODEL;
    }

    /**
     * Maps API levels to coarse major-version labels: 25 gives Android 7.0 and 22 gives Android
     * 5.0. Any level not listed, including 26 and above, returns Android XX.
     */
    public static String getAndroidVersionName() {
        String versionName = "Android XX";
        switch (Build.VERSION.SDK_INT) {
            case 24:
            case 25:
                versionName = "Android 7.0";
                break;
            case 23:
                versionName = "Android 6.0";
                break;
            case 21:
            case 22:
                versionName = "Android 5.0";
                break;
            case 19:
            case 20:
                versionName = "Android 4.0";
                break;
            default:
                break;
        }
        return versionName;
    }

    /**
     * Caches the looked-up ID. An exception returns an empty string without caching, and a null
     * result leaves the cache empty, so the next call looks it up again.
     */
    public static String getAndroidId(Context context) {
        if (androidId != null) {
            return androidId;
        }
        try {
            androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return androidId;
    }

    /**
     * Returns the display density factor as text, such as 2.0, or an empty string if reading it
     * throws.
     */
    public static String getScreenDensity(Context context) {
        String screenDensity = "";
        try {
            float density = context.getResources().getDisplayMetrics().density;
            screenDensity = String.valueOf(density);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenDensity;
    }

    /**
     * Formats height before width, as in 1920*1080. Locale.US keeps the digits ASCII whatever the
     * default locale is, and any failure, such as a null context, gives an empty string.
     */
    public static String getScreenResolution(Context context) {
        try {
            return String.format(Locale.US, "%d*%d", getScreenHeight(context), getScreenWidth(context));
        } catch (Exception e) {
            return "";
        }
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getLanguage() {
        String language = Locale.getDefault().getLanguage();
        // Substitutes NONE when the default locale has no language code.
        return TextUtils.isEmpty(language) ? "NONE" : language;
    }

    /**
     * Returns the value fixed at class load instead of reading the property again.
     */
    public static String getBrand() {
        return brand;
    }


    public static String getModel() {
        return model;
    }

}

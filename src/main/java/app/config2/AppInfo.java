/*
 * Holds the app id and key as process-wide static values, plus exact, case-sensitive checks of a
 * vendor id. A null id gives false because equals is called on the literal.
 */
package app.config2;

public class AppInfo {

    public static String appId;
    public static String appKey;

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String appId) {
        AppInfo.appId = appId;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String appKey) {
        AppInfo.appKey = appKey;
    }

    public static final class VendorCheck {

        public static boolean isOctopus(String id) {
            return "octopus".equals(id);
        }

        public static boolean isZego(String id) {
            return "zego".equals(id);
        }

    }

}

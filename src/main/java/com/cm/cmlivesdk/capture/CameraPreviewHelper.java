/*
 * Chooses a legacy Camera API preview size for a requested width and height. When no usable
 * request is given, it picks one from a device tier. getOptimalPreviewSize first looks for an
 * exact supported match and otherwise hands off to selectPreviewSize. selectPreviewSize either
 * runs a nearest-size search or sorts the device into a HIGH, MEDIUM or LOW tier. It checks the
 * CPU hardware string against the board lists, then Build.MODEL against the model lists.
 * matchQualitySize turns that tier into a supported size, and findClosestAndroidSize applies the
 * same search to android.util.Size arrays. The six public static string arrays are the only shared
 * state and are read on every tier lookup.
 */
package com.cm.cmlivesdk.capture;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;
import android.util.Size;

import app.camera.CpuInfo;
import app.rtc.util.StringUtils;

import java.util.List;

/**
 * Holds three board lists and three model lists, each matched case-insensitively against the whole
 * string. Boards are compared with CpuInfo's hardware string and models with Build.MODEL. The
 * arrays are public and non-final, so any caller can replace or edit them. Changes take effect on
 * the next selectPreviewSize call.
 */
public class CameraPreviewHelper {


    //高配置机
    public static String[] highQualityBoards = new String[]{
            "APQ8084 ES1.1",
            "DELUXE",
            "FJDEV",
            "mocha",
            "hi6210sft",
            "Hisilicon Kirin 920",
            "Hisilicon Kirin 925",
            "Hisilicon Kirin 930",
            "Hisilicon Kirin 935",
            "Hisilicon Kirin 950",
            "Hisilicon Kirin 955",
            "Kirin925",
            "m7",
            "MSM8917",
            "MSM8920",
            "MSM8937",
            "MSM8940",
            "MSM8952",
            "MSM8953",
            "MSM8974AC ES1.1",
            "MSM8992",
            "MSM8996",
            "MSM8998 2.1 (0)",
            "MSM8998 2.1 (4)",
            "MT6735M",
            "MT6755BM",
            "MT6755M",
            "MT6771V/C",
            "MT6797T",
            "MT6797X",
            "mt6799",
            "MTK Helio P10",
            "QCT APQ8064 MTP",
            "Qualcomm APQ8084",
            "Qualcomm MSM 8939 HUAWEI ALE",
            "Qualcomm MSM 8939 HUAWEI H710VL",
            "Qualcomm MSM 8939 HUAWEI H715BL",
            "Qualcomm MSM 8939 HUAWEI KII-L05",
            "Qualcomm MSM 8939 HUAWEI KIW-L22",
            "Qualcomm MSM 8939 HUAWEI KIW-L24",
            "Qualcomm MSM 8939 HUAWEI RIO-L01",
            "Qualcomm MSM 8974 (Flattened Device Tree)",
            "Qualcomm MSM 8974 HAMMERHEAD (Flattened Device Tree)",
            "Qualcomm MSM8940",
            "Qualcomm MSM8974",
            "Qualcomm MSM8974",
            "Qualcomm MSM8974PRO-AA",
            "Qualcomm MSM8974PRO-AC",
            "Qualcomm Technologies, Inc APQ8076",
            "Qualcomm Technologies, Inc MSM8216",
            "Qualcomm Technologies, Inc MSM8239",
            "Qualcomm Technologies, Inc MSM8929",
            "Qualcomm Technologies, Inc MSM8937",
            "Qualcomm Technologies, Inc MSM8940",
            "Qualcomm Technologies, Inc MSM8952",
            "Qualcomm Technologies, Inc MSM8953",
            "Qualcomm Technologies, Inc MSM8953MSM8953",
            "Qualcomm Technologies, Inc MSM8976",
            "Qualcomm Technologies, Inc MSM8996",
            "Qualcomm Technologies, Inc MSM8996pro",
            "Qualcomm Technologies, Inc MSM8998",
            "Qualcomm Technologies, Inc SDM450",
            "Qualcomm Technologies, Inc SDM845",
            "Samsung EXYNOS5433",
            "SAMSUNG Exynos7420",
            "SAMSUNG Exynos7580",
            "SAMSUNG JF",
            "SMDK4x12",
            "UNIVERSAL3470",
            "UNIVERSAL5260",
            "UNIVERSAL5410",
            "universal5422",
            "hi6250",
            "MSM8626 CS",
            "MSM8939",
            "MSM8994",
            "MT6755V/CM",
            "MT6755V/W",
            "MT6757WD",
            "MT6771V/W",
            "MT6797",
            "Qualcomm MSM 8939 HUAWEI KIW-L21",
            "Qualcomm MSM 8939 HUAWEI TEXAS-A1",
            "Qualcomm MSM8974PRO-AB",
            "Qualcomm Technologies, Inc 450",
            "Qualcomm Technologies, Inc 626",
            "Qualcomm Technologies, Inc MSM8920",
            "Qualcomm Technologies, Inc MSM8976SG",
            "Qualcomm Technologies, Inc MSM8992",
            "Qualcomm Technologies, Inc. MSM8952 QRD SKUM",
            "Qualcomm Technologies, Inc. MSM8994v2.1 MTP",
            "quark",
            "Samsung EXYNOS5430",
            "Samsung JADE LTE CHN board based on MT6757V/CD","Samsung JADE LTE CHN rev03 board based on MT6757","Samsung JADE LTE SEA rev03Y/Z/W board based on MT6757",
            "UNKNOWN",
            "unknownH"
    };

    //低配置机
    public static String[] lowQualityBoards = new String[]{
            "Amazon/Lab126 URSA Board (Flattened Device Tree)",
            "java",
            "MSM8212 CS",
            "MSM8226 CS",
            "MSM8916",
            "MSM8916 ES1.0",
            "MT6572",
            "MT6580",
            "MT6580M",
            "MT6589",
            "MT6591",
            "MT6732",
            "MT6735P",
            "MT6737T",
            "MT6739CW",
            "MT6750T",
            "MT6763V/CT",
            "MT8127",
            "MT8135",
            "MT8163",
            "k3v2oem1",
            "MT8173",
            "MT8321",
            "MT8382",
            "MT8735A",
            "MT8735M",
            "MT8735P",
            "MT8752",
            "MTK Helio P25",
            "Odin",
            "PANTECH APQ8064 EF51L",
            "PANTECH APQ8064 EF52L",
            "PANTECH APQ8064 EF52S",
            "PXA1928",
            "QCT APQ8064 MAKO",
            "Qualcomm",
            "Qualcomm APQ8026",
            "Qualcomm MSM 8226 (Flattened Device Tree)",
            "Qualcomm MSM 8610 (Flattened Device Tree)",
            "Qualcomm MSM 8939 HUAWEI ATH-UL01",
            "Qualcomm MSM8926",
            "Qualcomm Technologies, Inc APQ8016",
            "Qualcomm Technologies, Inc MSM8209",
            "Qualcomm Technologies, Inc MSM8609",
            "Qualcomm Technologies, Inc MSM8909",
            "Qualcomm Technologies, Inc MSM8916",
            "Qualcomm Technologies, Inc MSM8939",
            "Qualcomm Technologies, Inc MSM8952MSM8952",
            "Qualcomm Technologies, Inc MSM8956",
            "Qualcomm Technologies, Inc MSM8994",
            "Qualcomm Technologies, Inc Octa Core 1.4GHz",
            "Qualcomm Technologies, Inc SDM636",
            "Rockchip RK3126",
            "Samsung GrandPrimePlus LTE CIS rev04 board based on MT6737T",
            "Samsung GrandPrimePlus LTE LTN DTV rev04 board based on MT6737T",
            "Samsung J7 Max LTE SWA rev02a board based on MT6757","sc7731g","sc8830","Sony Mobile fusion3",
            "sun50iw1",
            "sun8i",
            "UNIVERSAL3475",
            "Mediatek MT6582",
            "MSM8926",
            "MT6580WP",
            "MT6750V/C",
            "MT6757CH",
            "MT6757V",
            "MT6757W",
            "MT6757WH",
            "MT8321M",
            "PXA1908",
            "Qualcomm MSM8212",
            "Qualcomm MSM8226",
            "Qualcomm MSM8928",
            "Qualcomm Technologies, Inc MSM8916MSM8916",
            "Qualcomm Technologies, Inc SDM630",
            "Qualcomm Technologies, Inc SDM660",
            "Qualcomm Technologies, Inc SDM660 AIE",
            "sc7731",
            "sc7731c",
            "sc9830",
            "sc9832",
            "sc9832a",

    };

    //中配置机  用960*720
    public static String[] mediumQualityBoards = new String[]{
            "hi6620oem",
            "Kirin920",
            "M86",
            "MT6582",
            "MT6592",
            "MT6735",
            "MT6737",
            "MT6737M",
            "MT6738",
            "MT6739WW",
            "MT6750",
            "MT6750V/W",
            "MT6753",
            "MT6755V/WM",
            "MT6755V/WT",
            "MT6762",
            "MT6762V/CB",
            "MT6763V/V",
            "MT6765",
            "MT6795M",
            "MT6795MM",
            "MT8176",
            "MT8392",
            "MT8735",
            "MT8783",
            "MTK6757",
            "Qualcomm MSM 8939 HUAWEI KIW-CL00",
            "Qualcomm MSM 8939 HUAWEI RIO-L02",
            "Qualcomm MSM 8939 HUAWEI RIO-L03",
            "Qualcomm MSM8228",
            "Qualcomm MSM8628",
            "Qualcomm Technologies, Inc MSM8909MSM8909",
            "Qualcomm Technologies, Inc MSM8917",
            "Qualcomm Technologies, Inc MSM8917MSM8917",
            "RK30board",
            "Samsung EXYNOS5420",
            "sc9850",
            "sc9850k",
            "SDM450",
            "SDM630 1.0 (0)",
            "SDM630 1.0 (2)",
            "SDM630 1.0 (6)",
            "SDM636 1.0 (1)",
            "MT6592T",
            "MT6595",
            "MT6737H",
            "MT6739WA",
            "MT6750V/DN",
            "MT6750V/WT",
            "MT6752",
            "MT6752M",
            "MT6753T",
            "MT6755",
            "MT6755V/B",
            "MT6755V/BM",
            "MT6755V/C",
            "MT6757",
            "MT6757CD",
            "MT6795",
            "MT6795T",
            "MT6797M",
            "MT8735B",
            "placeholder",
            "Samsung GrandPrimePlus LTE LTN OPEN rev04 board based on MT6737T",
    };

    //高配型号
    public static String[] highQualityModels = new String[]{
            "2PS64",
            "ATU-L11",
            "ATU-L21",
            "ATU-L22",
            "ATU-L31",
            "AUM-AL20",
            "AUM-L29",
            "AUM-L41",
            "HTC 10",
            "HTC 2PS6200",
            "HTC U Ultra",
            "HTC_M10h",
            "HTC_U-1u",
            "HTC6545LVW",
            "HTV32",
            "LDN-L01",
            "LDN-L21",
            "LDN-LX2",
            "LG-F500L",
            "LG-F700L",
            "LG-F700S",
            "LG-H810",
            "LG-H811",
            "LG-H812",
            "LG-H815",
            "LG-H818",
            "LG-H820",
            "LG-H830",
            "LG-H831",
            "LG-H850",
            "LG-H900",
            "LG-H901",
            "LG-H960",
            "LGLS991",
            "LGLS992",
            "LGUS991",
            "LGUS992",
            "LND-AL30",
            "LND-L29",
            "Pixel",
            "Pixel XL",
            "Robin",
            "SC-04J",
            "SM-A520F",
            "SM-A520K",
            "SM-A520L",
            "SM-A520S",
            "SM-A520W",
            "SM-A530F",
            "SM-A530W",
            "SM-A600F",
            "SM-A600FN",
            "SM-A600G",
            "SM-A720F",
            "SM-A730F",
            "SM-G930F",
            "SM-G930K",
            "SM-G930S",
            "SM-G930W8",
            "SM-G935F",
            "SM-G935K",
            "SM-G935L",
            "SM-G935S",
            "SM-G935W8",
            "SM-G950F",
            "SM-G950N",
            "SM-G955F",
            "SM-G955N",
            "SM-G960F",
            "SM-G965F",
            "SM-G965N",
            "SM-J737P",
            "SM-J737V",
            "SM-N935F",
            "SM-N950F",
            "SM-N950N",
            "VS986",
            "VS987",
            "VS990",
    };

    //低配机型
    public static String[] lowQualityModels = new String[]{
            "501SO",
            "ASUS_Z00UD",
            "E6553",
            "E6603",
            "E6683",
            "E6883",
            "MI 5C",
            "SO-01H",
            "SO-02H",
            "SO-03H",
            "SOV31",
            "SOV32",
            "Z2131",
            "ZUK Z2121",
            "ZUK Z2132",
            "HUAWEI P6-T00",
    };

    //中配机型
    public static String[] mediumQualityModels = new String[]{

            "ZATEC-Z-7",
            "0PJA2",
            "502SO",
            "506SH",
            "608HW",
            "ALP-AL00",
            "ALP-L09",
            "ALP-L29",
            "ANE-AL00",
            "ANE-LX1",
            "ANE-LX2",
            "ANE-LX2J",
            "ANE-LX3",
            "BAC-AL00",
            "BAC-L03",
            "BAC-L21",
            "BAC-L23",
            "BAC-TL00",
            "BBA100-1",
            "BBA100-2",
            "BKL-AL00",
            "BKL-AL20",
            "BKL-L09",
            "BLA-A09",
            "BLA-L09",
            "BLA-L29",
            "BLL-L21",
            "BLL-L22",
            "BLL-L23",
            "BLN-AL10",
            "BLN-AL40",
            "BLN-L21",
            "BLN-L22",
            "BLN-L24",
            "BND-AL10",
            "BND-L21",
            "BND-L24",
            "BND-L34",
            "BTV-DL09",
            "CLT-L04",
            "CLT-L09",
            "CLT-L29",
            "COL-AL10",
            "COL-L29",
            "DUK-AL20",
            "DUK-L09",
            "EML-L09",
            "EML-L29",
            "EVA-AL10",
            "EVA-L09",
            "EVA-L19",
            "F-02H",
            "F-04G",
            "F8132",
            "FIG-LA1",
            "FIG-LX1",
            "FIG-LX3",
            "FLA-LX1",
            "FLA-LX2",
            "FRD-AL00",
            "FRD-AL10",
            "FRD-L02",
            "FRD-L04",
            "FRD-L09",
            "FRD-L14",
            "FRD-L19",
            "GM 8",
            "GM 8 d",
            "HTC One M9",
            "HTC6535LVW",
            "HTV31",
            "HUAWEI NMO-L22",
            "HUAWEI NMO-L31",
            "HUAWEI NXT-AL10",
            "HUAWEI NXT-L09",
            "HUAWEI NXT-L29",
            "HUAWEI NXT-TL00",
            "HUAWEI VNS-L21",
            "HUAWEI VNS-L22",
            "HUAWEI VNS-L23",
            "HUAWEI VNS-L31",
            "HUAWEI VNS-L53",
            "HWV31",
            "KNT-AL10",
            "LLD-AL10",
            "LLD-L21",
            "LLD-L31",
            "LON-L29",
            "MHA-L09",
            "MHA-L29",
            "NEM-L21",
            "NEM-L22",
            "NEM-L51",
            "PIC-LX9",
            "PIC-TL00",
            "PRA-AL00",
            "PRA-AL00X",
            "PRA-LA1",
            "PRA-LX1",
            "PRA-LX2",
            "PRA-LX3",
            "PRA-TL10",
            "Redmi 3",
            "RNE-L01",
            "RNE-L02",
            "RNE-L03",
            "RNE-L21",
            "RNE-L22",
            "RNE-L23",
            "SAMSUNG-SM-J326AZ",
            "SAMSUNG-SM-J327A",
            "SAMSUNG-SM-J327AZ",
            "SAMSUNG-SM-J727A",
            "SAMSUNG-SM-J727AZ",
            "SHV34",
            "SM-A320F",
            "SM-A320FL",
            "SM-A320Y",
            "SM-G390F",
            "SM-G390W",
            "SM-G390Y",
            "SM-G570F",
            "SM-G570M",
            "SM-G570Y",
            "SM-G600F",
            "SM-G610F",
            "SM-G610L",
            "SM-G610M",
            "SM-G610Y",
            "SM-G611F",
            "SM-G611FF",
            "SM-G611MT",
            "SM-G930L",
            "SM-G960N",
            "SM-J327F",
            "SM-J327T",
            "SM-J327T1",
            "SM-J327U",
            "SM-J327W",
            "SM-J330F",
            "SM-J330FN",
            "SM-J330G",
            "SM-J337A",
            "SM-J337P",
            "SM-J337V",
            "SM-J400F",
            "SM-J400M",
            "SM-J530F",
            "SM-J530FM",
            "SM-J530G",
            "SM-J530GM",
            "SM-J530K",
            "SM-J530S",
            "SM-J530Y",
            "SM-J530YM",
            "SM-J600F",
            "SM-J600FN",
            "SM-J600G",
            "SM-J701F",
            "SM-J701M",
            "SM-J701MT",
            "SM-J710F",
            "SM-J710FQ",
            "SM-J710GN",
            "SM-J710K",
            "SM-J710MN",
            "SM-J720F",
            "SM-J727S",
            "SM-J727T",
            "SM-J727T1",
            "SM-J727U",
            "SM-J730F",
            "SM-J730FM",
            "SM-J730G",
            "SM-J730GM",
            "SM-J730K",
            "SM-N930F",
            "SM-P585M",
            "SM-P585Y",
            "SM-S337TL",
            "SM-S737TL",
            "SM-T580",
            "SM-T585",
            "SO-04H",
            "SOV33",
            "STF-AL10",
            "STF-L09",
            "SW001SH",
            "VIE-AL10",
            "VIE-L09",
            "VIE-L29",
            "VKY-AL00",
            "VKY-L09",
            "VKY-L29",
            "VTR-AL00",
            "VTR-L09",
            "VTR-L29",
            "WAS-L03T",
            "WAS-LX1",
            "WAS-LX1A",
            "WAS-LX2",
            "WAS-LX2J",
            "WAS-LX3",
            "WAS-TL10",
    };

    /**
     * Quality tiers, each carrying the preview width and height it targets. NULL, with 0 by 0, is
     * the "not classified" sentinel. matchQualitySize checks for it by identity and sends it
     * straight to the camera's first supported size.
     */
    public enum CameraPreviewQuality {
        HIGH(1280, 720), MEDIUM(960, 720), LOW(640, 480),NULL(0, 0);
        /**
         * w and h are public and mutable, and matchQualitySize reads them directly rather than
         * through the getters.
         */
        public int w = 0;
        public int h = 0;

        CameraPreviewQuality(int w, int h) {
            this.w = w;
            this.h = h;
        }
        public int getH() {
            return h;
        }
        public int getW() {
            return w;
        }
        @Override
        public String toString() {
            // Joins width and height with three spaces, so HIGH prints as "1280   720".
            return w + "   " + h;
        }
    }


    /**
     * Returns the supported preview size equal to the request when there is one. Otherwise it
     * defers to selectPreviewSize. For example, a 1280x720 request on a camera that lists 1280x720
     * returns that entry unchanged.
     */
    public static Camera.Size getOptimalPreviewSize(Camera.Parameters parameters, int sugWidth, int sugHeight,boolean isStartWifiStreaming) {


        // With a zero dimension or isStartWifiStreaming set, exact matching is skipped. The
        // request still reaches selectPreviewSize, which uses it only when width times height
        // exceeds 10000. A streaming 1280x720 request (area 921600) therefore goes to
        // findClosestSize, while a 0 by 0 request goes to the device-tier lookup.
        if (sugWidth == 0 || sugHeight == 0 || isStartWifiStreaming) {
            //传过来预览的长宽有一个0或正在推流，直接按配置选择预览分辨率
            return selectPreviewSize(parameters, sugWidth, sugHeight);
        }

        Camera.Size realSize = null;
        // The supported list is fetched again inside selectPreviewSize if the exact match fails.
        // Null entries in it are skipped by the loop below.
        List<Camera.Size> cameraSizes = parameters.getSupportedPreviewSizes();
        //匹配传过来的分辨率
        for (int i = 0; i < cameraSizes.size(); i++) {
            // Only the request's own orientation is compared here. A 720x1280 request does not
            // match a 1280x720 entry in this loop, but findClosestSize's swapped check can still
            // pick it up later.
            if (cameraSizes.get(i) != null && sugWidth == cameraSizes.get(i).width && sugHeight == cameraSizes.get(i).height) {
                realSize = cameraSizes.get(i);
                // Stops at the first exact match, so list order decides between equal entries.
                break;
            }
        }
        //没有传过来的分辨率 直接选择一个最接近的分辨率
        if (realSize != null) {
            return realSize;
        } else {
            // The request was non-zero, so it reaches selectPreviewSize. Any request above 10000
            // pixels in area takes the closest-size path rather than the tier tables.
            return selectPreviewSize(parameters, sugWidth, sugHeight);
        }
    }


    //根据CPU型号和机型选择预览分辨率
    public static Camera.Size selectPreviewSize(Camera.Parameters parameters, int sugWidth, int sugHeight) {

        List<Camera.Size> cameraSizes = parameters.getSupportedPreviewSizes();

        //如果是大分辨率  不过滤硬件  后续会用详细的方式来获取匹配的预览分辨率
        if (sugWidth * sugHeight > 10000) {
            // Any request larger than 10000 pixels skips the device tables. For example, 640x480
            // (area 307200) goes here, and only requests such as 100x100 or a zero dimension fall
            // through to the tier lookup.
            return findClosestSize(cameraSizes, sugWidth, sugHeight);
        }

        // Starts at NULL, and every later matching stage runs only while the value is still NULL.
        // That makes the first list to match win.
        CameraPreviewQuality cameraPreviewQuality = CameraPreviewQuality.NULL;

        //先使用CPU型号匹配
        String hardwareInfo = CpuInfo.getInstance().getHardware();
        // When the hardware string is empty, none of the board lists is consulted and
        // classification goes straight to the model lists.
        if (!StringUtils.isEmpty(hardwareInfo)) {
            // The loop does not break after a match. Later entries can only set HIGH again, so the
            // outcome is the same.
            for (String quality : highQualityBoards) {
                if (quality.equalsIgnoreCase(hardwareInfo)) {
                    cameraPreviewQuality = CameraPreviewQuality.HIGH;
                }
            }
            // Medium boards are checked only when no high board matched. A hardware string present
            // in both lists resolves to HIGH.
            if (cameraPreviewQuality==CameraPreviewQuality.NULL) {
                for (String quality : mediumQualityBoards) {
                    if (quality.equalsIgnoreCase(hardwareInfo)) {
                        cameraPreviewQuality = CameraPreviewQuality.MEDIUM;
                    }
                }
            }
            // Low boards are tried last, so a string also present in the high or medium list never
            // yields LOW.
            if (cameraPreviewQuality==CameraPreviewQuality.NULL) {
                for (String quality : lowQualityBoards) {
                    if (quality.equalsIgnoreCase(hardwareInfo)) {
                        cameraPreviewQuality = CameraPreviewQuality.LOW;
                    }
                }
            }
        }

        // Model matching runs only if no board matched. A board match always outranks a model
        // match, even when the model is listed in a different tier.
        if (cameraPreviewQuality==CameraPreviewQuality.NULL) {  //硬件配置中没有匹配到  再匹配MODEL
            final String model = Build.MODEL;


            // Same precedence as the boards: high, then medium, then low. Each later loop is gated
            // on the tier still being NULL.
            for (String quality : highQualityModels) {
                if (quality.equalsIgnoreCase(model)) {
                    cameraPreviewQuality = CameraPreviewQuality.HIGH;
                }
            }
            if (cameraPreviewQuality==CameraPreviewQuality.NULL) {
                for (String quality : mediumQualityModels) {
                    if (quality.equalsIgnoreCase(model)) {
                        cameraPreviewQuality = CameraPreviewQuality.MEDIUM;
                    }
                }
            }
            if (cameraPreviewQuality==CameraPreviewQuality.NULL) {
                for (String quality : lowQualityModels) {
                    if (quality.equalsIgnoreCase(model)) {
                        cameraPreviewQuality = CameraPreviewQuality.LOW;
                    }
                }
            }
        }


        // The tier may still be NULL here if neither the hardware string nor the model appeared in
        // any list. matchQualitySize handles that case separately.
        return matchQualitySize(cameraPreviewQuality, cameraSizes);
    }

    /**
     * Maps a tier to a supported size. It returns the tier's exact dimensions if the camera lists
     * them, otherwise the nearest size from findClosestSize. NULL gives the first size the camera
     * reports.
     */
    public static Camera.Size matchQualitySize(CameraPreviewQuality cameraPreviewQuality, List<Camera.Size> cameraSizes) {
        Camera.Size realSize = null ;
        if (cameraPreviewQuality != CameraPreviewQuality.NULL) {
            //根据  cameraPreviewQuality 选择最适合的
            for (int i = 0; i < cameraSizes.size(); i++) {
                // Only the tier's landscape orientation is compared. MEDIUM, for example, looks
                // for exactly 960 wide and 720 tall.
                if (cameraSizes.get(i) != null && cameraPreviewQuality.w == cameraSizes.get(i).width && cameraPreviewQuality.h == cameraSizes.get(i).height) {
                    realSize = cameraSizes.get(i);
                    break;
                }
            }
            // A worked case: MEDIUM on a camera listing 1920x1080, 1280x960 and 1280x720 has no
            // 960x720 entry. findClosestSize then keeps sizes at least 960 wide and 720 tall and
            // picks the lowest height, giving 1280x720.
            if (realSize == null) {
                //使用最接近的分辨率
                realSize = findClosestSize(cameraSizes, cameraPreviewQuality.w, cameraPreviewQuality.h);
            }
        } else {//没有匹配到  直接选择相机支持的第一个预览分辨率
            // Passing 0 by 0 makes findClosestSize return sizes.get(0) directly, so the camera's
            // own list order decides the result.
            realSize = findClosestSize(cameraSizes, 0, 0);
        }

        if (realSize == null) {
            // Last resort falls back to the first supported size, the same as the NULL branch.
            realSize = findClosestSize(cameraSizes, 0, 0);
        }

        String logMessage = "getOptimal:  real  size:  " + realSize.width + "  " + realSize.height;

        return realSize;
    }

    /**
     * Nearest-size search in up to three passes. First it looks for an exact match, or the first
     * match with width and height swapped. Then it looks for the smallest-height size covering the
     * request in both dimensions. Finally it falls back to the first list entry. It returns null
     * only when the list is null or empty.
     */
    public static Camera.Size findClosestSize(List<Camera.Size> sizes, int width, int height) {

        if (sizes == null ||  sizes.size() == 0) {
            return null;
        }

        // A zero dimension means "no preference" and returns the first entry without searching.
        if (width == 0 || height == 0) {
            return sizes.get(0);
        }

        Camera.Size closestSize = null;

        // An exact match overwrites a swapped match found earlier. A swapped match is taken only
        // while nothing has been chosen yet. For a 720x1280 request over 1280x720 and 720x1280,
        // the later exact entry replaces the earlier swapped one.
        for (Camera.Size size : sizes) {
            // check for exact match, or the first match with width and height swapped
            if ((width == size.width && height == size.height)
                    || (closestSize == null && width == size.height && height == size.width)) {
                closestSize = size;
            }
        }

        // Runs only when neither an exact nor a swapped match exists.
        if (closestSize == null) {
            for (Camera.Size size : sizes) {
                // Entries narrower than the request are dropped first. Entries shorter than the
                // request are dropped by the height check below.
                if (width > size.width) {
                    continue;
                }
                if (size.height >= height) {
                    // The strict greater-than keeps the earliest entry among sizes of equal
                    // height. For a 960x720 request over 1280x960, 1920x960 and 1280x720, the
                    // result is 1280x720, since 720 is the lowest qualifying height.
                    if (closestSize == null || closestSize.height > size.height) {
                        closestSize = size;
                    }
                }
            }
        }

        // Reached when every entry is too small in some dimension. For example, a 4000x3000
        // request against a camera topping out at 1920x1080 returns the first listed size.
        if (closestSize == null) {
            return sizes.get(0);
        }
        return closestSize;//返回一个合适的分辨率
    }

    /**
     * Same three-pass search as findClosestSize, applied to android.util.Size arrays. It is marked
     * for Lollipop because android.util.Size first appears at that API level. The results follow
     * the same rules: exact or first swapped match, then the smallest covering height, then the
     * first element.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Size findClosestAndroidSize(Size[] sizes, int width, int height) {

        if (sizes == null || sizes.length == 0) {
            return null;
        }

        // A zero dimension returns the first array element without searching.
        if (width == 0 || height == 0) {
            return sizes[0];
        }

        android.util.Size closestSize = null;

        // As in findClosestSize, a later exact match replaces an earlier swapped match. A swapped
        // match counts only while nothing has been chosen.
        for (android.util.Size size : sizes) {
            // check for exact match, or the first match with width and height swapped
            if ((width == size.getWidth() && height == size.getHeight())
                    || (closestSize == null && width == size.getHeight() && height == size.getWidth())) {
                closestSize = size;
            }
        }

        if (closestSize == null) {
            for (android.util.Size size : sizes) {
                // Covers both checks of findClosestSize's second pass in one condition. A size
                // must be at least as wide and as tall as the request to be considered.
                if (width > size.getWidth() || height > size.getHeight()) {
                    continue;
                } else {
                    // Ties on height keep the earliest element, because the comparison is strict.
                    if (closestSize == null ||  closestSize.getHeight() > size.getHeight()) {
                        closestSize = size;
                    }
                }
            }
        }

        // No element covers the request, so the first element is returned. For example, a
        // 3840x2160 request against an array whose largest entry is 1920x1080 yields sizes[0].
        if (closestSize == null) {
            return sizes[0];
        }
        return closestSize;//返回一个合适的分辨率
    }
}

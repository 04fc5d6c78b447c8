/*
 * Provides static helpers that Camera1Capture uses. One chooses a preview size and writes it into
 * a Camera.Parameters object; the other caches how many cameras the device reports.
 */
package app.camera;

import android.hardware.Camera;

import com.cm.cmlivesdk.capture.CameraPreviewHelper;

import java.util.HashMap;

public class CameraHelper
{
    static
    {
        new HashMap<String, Integer>(2);
        String[] cpu720p = new String[]{"450",
                "626",
                "Kirin955",
                "APQ8064",
                "APQ8076",
                "APQ8084",
                "DELUXE",
                "Exynos7420",
                "EXYNOS5430",
                "EXYNOS5433",
                "Exynos7580",
                "FJDEV",
                "hi6210",
                "hi6250",
                "Kirin920",
                "Kirin925",
                "Kirin930",
                "Kirin935",
                "Kirin950",
                "m7",
                "MSM8216",
                "MSM8239",
                "MSM8626",
                "MSM8917",
                "MSM8920",
                "MSM8929",
                "MSM8937",
                "MSM8939",
                "MSM8940",
                "MSM8952",
                "MSM8953",
                "MSM8974",
                "MSM8976",
                "MSM8992",
                "MSM8994",
                "MSM8996",
                "MSM8998",
                "MT6735",
                "MT6755",
                "MT6757",
                "MT6771",
                "MT6797",
                "mt6799",
                "P10",
                "quark",
                "SAMSUNGJF",
                "SDM450",
                "SDM845",
                "SMDK4x12",
                "UNIVERSAL3470",
                "UNIVERSAL5260",
                "UNIVERSAL5410",
                "universal5422",};

        String[] base720p = new String[]{"APQ8016",
                "APQ8026",
                "APQ8064",
                "java",
                "Lab126",
                "MSM8226",
                "MSM8610",
                "MSM8939",
                "MSM8209",
                "MSM8212",
                "MSM8226",
                "MSM8609",
                "MSM8909",
                "MSM8916",
                "MSM8926",
                "MSM8928",
                "MSM8939",
                "MSM8952",
                "MSM8956",
                "MSM8994",
                "MT6572",
                "MT6580",
                "MT6582",
                "MT6589",
                "MT6591",
                "MT6732",
                "MT6735",
                "MT6737",
                "MT6739",
                "MT6750",
                "MT6757",
                "MT6763",
                "MT8127",
                "MT8135",
                "MT8163",
                "MT8173",
                "MT8321",
                "MT8382",
                "MT8735",
                "MT8752",
                "OctaCore1.4GHz",
                "Odin",
                "P25",
                "PXA1908",
                "k3v2",
                "PXA1928",
                "RK3126",
                "sc7731",
                "sc7731g",
                "sc8830",
                "sc9830",
                "sc9832",
                "SDM630",
                "SDM636",
                "SonyMobilefusion3",
                "sun50iw1",
                "sun8i",
                "UNIVERSAL3475",
        };

        String[] cpu1080p = new String[]{"hi6620",
                "Kirin920",
                "M86",
                "MSM8228",
                "MSM8628",
                "MSM8909",
                "MSM8917",
                "MSM8939",
                "MT6582",
                "MT6592",
                "MT6595",
                "MT6735",
                "MT6737",
                "MT6738",
                "MT6739",
                "MT6750",
                "MT6752",
                "MT6753",
                "MT6755",
                "MT6757",
                "MT6762",
                "MT6763",
                "MT6765",
                "MT6795",
                "MT6795",
                "MT6797",
                "MT8176",
                "MT8392",
                "MT8735",
                "MT8783",
                "MTK6757",
                "placeholder",
                "RK30board",
                "SamsungEXYNOS5420",
                "sc9850",
                "SDM450",
                "SDM630",
                "SDM636"
        };
    }

    /**
     * -1 marks the count as not yet read. After the first getCameraCount the value is kept unless
     * something assigns it again.
     */
    public static int cameraCount = -1;

    /**
     * Picks a size through CameraPreviewHelper, passing the low-capture flag on, and writes it
     * into parameters. The camera only sees it after Camera.setParameters, which
     * Camera1Capture.setUpCamera calls after this.
     */
    public static Camera.Size setPreviewSizeOptimal(Camera.Parameters parameters, int width, int height, boolean isUseLowCaptureAdapter)
    {
        Camera.Size optimalSize = CameraPreviewHelper.getOptimalPreviewSize(parameters, width, height, isUseLowCaptureAdapter);
        parameters.setPreviewSize(optimalSize.width, optimalSize.height);
        return optimalSize;
    }

    public static int getCameraCount()
    {
        // The platform is asked once. For example, a device reporting 2 cameras returns 2 on every
        // later call without asking again.
        if (cameraCount == -1)
        {
            cameraCount = Camera.getNumberOfCameras();
        }
        return cameraCount;
    }


}

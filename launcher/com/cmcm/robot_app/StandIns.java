package com.cmcm.robot_app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Starts the server stand-ins of stubs/ on 127.0.0.1 and points the code's settings at them. The
 * start and the tests that need the servers call it; each server starts once per process.
 */
public final class StandIns {
    private static boolean started;
    /** The push server (cmpush_config's domesticurl/overseasurl). */
    public static cm.push.server.PushServer pushServer;

    /** The analytics collector (SdkConfig.serverUrl) and the crash/ANR upload server (AppConfig.uploadHost). */
    public static report.server.AnalyticsCollector analyticsCollector;
    public static report.server.UploadServer uploadServer;

    /** The RTC backend (RtcNetManager's vendorUrl, updateRoomUrl, errorReportUrl). */
    public static rtc.backend.RtcBackendServer rtcBackend;

    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        try {
            pushServer = new cm.push.server.PushServer();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        app.push.config.PushConfig push = app.push.config.PushConfig.getInstance(RuntimeEnvironment.getApplication());
        push.domesticUrl = pushServer.url();
        push.overseasUrl = pushServer.url();
        try {
            analyticsCollector = new report.server.AnalyticsCollector();
            uploadServer = new report.server.UploadServer();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        sdk.client.core.SdkConfig.serverUrl = analyticsCollector.url();
        app.config.AppConfig.uploadHost = uploadServer.host();
        app.config.AppConfig.testUploadHost = uploadServer.host();
        try {
            rtcBackend = new rtc.backend.RtcBackendServer();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // The vendor the backend assigns: RTC_VENDOR (octopus or zego), octopus when unset.
        if (System.getenv("RTC_VENDOR") != null) {
            rtcBackend.vendor = System.getenv("RTC_VENDOR");
        }
        rtc.vendornet.RtcNetManager.vendorUrl = rtcBackend.url() + "/api/v1/get_vendor";
        rtc.vendornet.RtcNetManager.updateRoomUrl = rtcBackend.url() + "/api/v1/update_room";
        rtc.vendornet.RtcNetManager.errorReportUrl = rtcBackend.url() + "/api/v1/error_report";
        // NtpTimeHelper's SNTP servers (port 123, no stand-in): this machine, so no run asks an outside host
        app.rtc.util.NtpTimeHelper.ntpServers.clear();
        app.rtc.util.NtpTimeHelper.ntpServers.add("127.0.0.1");
    }

    /**
     * Makes the device a Huawei phone with HMS Core (EMUI API 9, com.huawei.hwid 20401300), so that
     * the push configure registers the Huawei channel through the HMS stand-in.
     */
    public static void huaweiDevice() {
        ShadowSystemProperties.override("ro.build.hw_emui_api_level", "9");
        PackageInfo hmsCore = new PackageInfo();
        hmsCore.packageName = "com.huawei.hwid";
        hmsCore.versionCode = 20401300;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(hmsCore);
    }

    /**
     * The device's cameras on Robolectric's Camera2 shadows: a front camera (id "0") and a back
     * camera (id "1"), each with a 320x180 output and 15-30 fps.
     */
    public static void cameras(Context context) {
        addCamera(context, "0", CameraCharacteristics.LENS_FACING_FRONT);
        addCamera(context, "1", CameraCharacteristics.LENS_FACING_BACK);
    }

    private static void addCamera(Context context, String id, int facing) {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(camera);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(15, 30)});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 180))
                .addOutputSize(ImageFormat.PRIVATE, new Size(320, 180)).build());
        shadowOf(context.getSystemService(CameraManager.class)).addCamera(id, camera);
    }
}

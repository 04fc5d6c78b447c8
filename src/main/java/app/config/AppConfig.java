/*
 * Holds process-wide mutable static settings: a debug flag derived from the device build type, a
 * test-server switch and the hosts used for upload endpoints. The URL getters read testServer on
 * every call, so changing it later redirects later calls with no re-initialisation.
 */
package app.config;

import device.util.DeviceInfo;

public class AppConfig {

    /**
     * 调试模式
     */
    public static boolean debugMode = !"user".equals(DeviceInfo.getBuildType());

    // 测试模式
    public static boolean  testServer = false;
    public static boolean  verbose = false;
    public static String  clientId = "YOUR_CLIENT_ID";
    // scheme and host of the production upload URLs
    public static String  uploadHost = "https://recv-bi.service.example";
    // scheme and host of the test upload URLs
    public static String  testUploadHost = "http://203.0.113.33:8196";

    /**
     * Each upload URL is the selected host plus a fixed path, e.g. testServer false gives
     * uploadHost + "/ob/file/anr/upload".
     */
    public static String getAnrUploadUrl() {
        return testServer ?
                testUploadHost + "/ob/file/anr/upload" :
                uploadHost + "/ob/file/anr/upload"
                ;
    }

    /**
     * Unlike the upload URLs, the version URL ignores both host fields and uses its own full
     * literals.
     */
    public static String getVersionUrl() {
        return testServer ?
                "http://test-api-base.service.example/api/v1/apps/version" :
                "https://api-base.service.example/api/v1/apps/version"
                ;
    }

    public static String getCrashUploadUrl() {
        return testServer ?
                testUploadHost + "/ob/file/crash/upload" :
                uploadHost + "/ob/file/crash/upload"
                ;
    }
}

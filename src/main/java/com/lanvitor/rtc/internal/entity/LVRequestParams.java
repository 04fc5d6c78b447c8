/*
 * Holds the values for the auth and join requests as public fields with read-only getters: app
 * credentials, device and network details, user and room ids, a token, the SDK version and IP
 * info. The class has no setters, so whoever builds a request writes the fields directly, and any
 * field that is never written reads as null.
 */
package com.lanvitor.rtc.internal.entity;

import org.json.JSONObject;

/**
 * 鉴权与进房请求的参数 (LVNetHelper.requestAuth and requestJoin).
 */
public class LVRequestParams {
    public String appId;
    public String auth;
    public String timestamp;
    public String nonce;
    public String model;
    public String brand;
    public String os;
    public String osType;
    public String cpuModel;
    public String cpuArc;
    public String gpu;
    public String appVersion;
    public String network;
    public String isoCountryCode;
    public String userId;
    public String sdkRoomId;
    public String token;
    /**
     * Typed as Object, so it may hold a string or a number; getSdkVersion returns it untyped, and
     * callers must cast it.
     */
    public Object sdkVersion;
    /**
     * getIpInfo returns this same JSONObject reference, so changes made through the returned
     * object are visible here.
     */
    public JSONObject ipInfo;

    public String getAppId() {
        return appId;
    }

    public String getAuth() {
        return auth;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getNonce() {
        return nonce;
    }

    public String getModel() {
        return model;
    }

    public String getBrand() {
        return brand;
    }

    public String getOs() {
        return os;
    }

    public String getOsType() {
        return osType;
    }

    public String getCpuModel() {
        return cpuModel;
    }

    public String getCpuArc() {
        return cpuArc;
    }

    public String getGpu() {
        return gpu;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getNetwork() {
        return network;
    }

    public String getIsoCountryCode() {
        return isoCountryCode;
    }

    public String getUserId() {
        return userId;
    }

    public String getSdkRoomId() {
        return sdkRoomId;
    }

    public String getToken() {
        return token;
    }

    public Object getSdkVersion() {
        return sdkVersion;
    }

    public JSONObject getIpInfo() {
        return ipInfo;
    }
}

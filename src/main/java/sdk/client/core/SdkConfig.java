package sdk.client.core;

/**
 * Analytics settings: the collector's URL and the batch timer's period, which OrionSdk.initialize
 * sets before the scheduler reads it.
 */
public class SdkConfig {

    public static volatile String serverUrl = "https://recv-bi.service.example/ob/data/report";

    public static volatile long reportInterval = 600000L;

    public static String getServerUrl() {
        return serverUrl;
    }
}

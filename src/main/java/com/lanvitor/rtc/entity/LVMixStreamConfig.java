package com.lanvitor.rtc.entity;

/**
 * 混流配置, handed to the native engine as it is.
 */
public class LVMixStreamConfig {
}

package app.config;

import app.report.sdk.controller.ControllerConfig;

/**
 * 默认配置
 */
public class DefaultConfig implements ControllerConfig {
}

package app.config;

import com.sdk.app.report.Reporter;

/**
 * 默认配置
 */
public class DefaultConfig implements Reporter {
}

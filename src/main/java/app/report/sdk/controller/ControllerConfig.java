package app.report.sdk.controller;

/**
 * The settings a crash report listener is started with; DefaultConfig gives the defaults.
 */
public interface ControllerConfig {
}

package app.crash;

import app.report.sdk.controller.CrashReportListener;

/**
 * crash回调
 */
public class CrashCallback extends CrashReportListener {

}

package app.crash;

import com.sdk.app.report.CrashReportListener;

/**
 * crash回调
 */
public class CrashCallback extends CrashReportListener {

}

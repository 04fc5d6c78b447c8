/*
 * Empty marker interface that AnalyticsReporter implements.
 */
package e.b.a.k.callback;

public interface ReportMarker {
}

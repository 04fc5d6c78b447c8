package orion.base.core.report;

import com.ainirobot.base.network.HttpMethod;
import com.github.kevinsawicki.http.HttpRequest;

/**
 * Builds the HTTP requests that reports and analytics payloads are sent with.
 */
public interface ReportSink {

    HttpRequest createRequest(HttpMethod method, String url);
}

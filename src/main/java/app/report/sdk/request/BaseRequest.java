package app.report.sdk.request;

import com.ainirobot.base.network.HttpMethod;
import com.github.kevinsawicki.http.HttpRequest;

import orion.base.core.report.ReportSink;

/**
 * A request to one URL with one method; the sink builds the connection.
 */
public abstract class BaseRequest {

    private final String url;
    private final ReportSink sink;
    private final HttpMethod method;

    public BaseRequest(String url, ReportSink sink, HttpMethod method) {
        this.url = url;
        this.sink = sink;
        this.method = method;
    }

    public HttpRequest createRequest() {
        return sink.createRequest(method, url);
    }

    public String getUrl() {
        return url;
    }
}

package orion.base.core.report;

import com.ainirobot.base.network.HttpMethod;
import com.github.kevinsawicki.http.HttpRequest;

/**
 * A plain request for the method and URL, without caches or shared settings.
 */
public class DefaultReportSink implements ReportSink {

    @Override
    public HttpRequest createRequest(HttpMethod method, String url) {
        return new HttpRequest(url, method.name()).useCaches(false);
    }
}

// Stand-in for the analytics collector (the real one can't be had): on 127.0.0.1, it takes the
// AES-encrypted JSON array that SettingsRequest posts, keeps each envelope (public data and its
// "business_field" events) and answers {"code":200}; a body it can't decrypt or parse gets 400.
package report.server;

import app.support.AesCipher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AnalyticsCollector {
    public static final String PATH = "/ob/data/report";
    private final HttpServer server;
    private final List<JSONObject> envelopes = new ArrayList<>();

    public AnalyticsCollector() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The collector's URL, as SdkConfig.getServerUrl() gives it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public List<JSONObject> envelopes() {
        synchronized (envelopes) {
            return new ArrayList<>(envelopes);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        try {
            byte[] plain = new AesCipher().decrypt(exchange.getRequestBody().readAllBytes());
            JSONArray array = new JSONArray(new String(plain, StandardCharsets.UTF_8));
            synchronized (envelopes) {
                for (int i = 0; i < array.length(); i++) {
                    envelopes.add(array.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            status = 400;
        }
        byte[] answer = ("{\"code\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}

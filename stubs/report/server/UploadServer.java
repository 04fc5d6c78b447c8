// Stand-in for the crash and ANR upload server (recv-bi, which can't be had): on 127.0.0.1, it
// keeps each JSON report posted to /ob/file/crash/upload or /ob/file/anr/upload and answers
// {"code":200}; a body that is not a JSON object gets 400.
package report.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class UploadServer {
    private final HttpServer server;
    private final List<JSONObject> crashes = new ArrayList<>();
    private final List<JSONObject> anrs = new ArrayList<>();

    public UploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ob/file/crash/upload", exchange -> handle(exchange, crashes));
        server.createContext("/ob/file/anr/upload", exchange -> handle(exchange, anrs));
        server.start();
    }

    /** Scheme and host, as AppConfig.uploadHost holds them. */
    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<JSONObject> crashes() {
        synchronized (crashes) {
            return new ArrayList<>(crashes);
        }
    }

    public List<JSONObject> anrs() {
        synchronized (anrs) {
            return new ArrayList<>(anrs);
        }
    }

    private void handle(HttpExchange exchange, List<JSONObject> kept) throws IOException {
        int status = 200;
        try {
            JSONObject report = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (kept) {
                kept.add(report);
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

// Stand-in for the push server (the real one can't be had): on 127.0.0.1, it keeps each device
// registration (/rpc/device/register) and each feedback report (/rpc/feedback/android), both sent
// as form bodies, and answers {"code":0}, or {"code":1} when the body lacks its appflag.
package cm.push.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PushServer {
    private final HttpServer server;
    private final List<Map<String, String>> registrations = new ArrayList<>();
    private final List<Map<String, String>> feedbacks = new ArrayList<>();

    public PushServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rpc/device/register", exchange -> handle(exchange, registrations));
        server.createContext("/rpc/feedback/android", exchange -> handle(exchange, feedbacks));
        server.start();
    }

    /** The base URL, as cmpush_config's domesticurl/overseasurl give it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Map<String, String>> registrations() {
        synchronized (registrations) {
            return new ArrayList<>(registrations);
        }
    }

    public List<Map<String, String>> feedbacks() {
        synchronized (feedbacks) {
            return new ArrayList<>(feedbacks);
        }
    }

    private void handle(HttpExchange exchange, List<Map<String, String>> kept) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        boolean valid = "POST".equals(exchange.getRequestMethod()) && form.get("appflag") != null && !form.get("appflag").isEmpty();
        if (valid) {
            synchronized (kept) {
                kept.add(form);
            }
        }
        byte[] answer = (valid ? "{\"code\":0}" : "{\"code\":1}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}

// Stand-in for the RTC backend server (the real one can't be had): on 127.0.0.1, it answers
// RtcNetManager's JSON POSTs. get_vendor assigns each room the vendor of its setting (octopus unless
// set) and keeps it for the room; update_room keeps each room's last status and update count;
// error_report keeps each report. A body without app_id or room_id gets code 400.
package rtc.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RtcBackendServer {
    /** What a room holds: the vendor it was given, its last status and how many updates came. */
    public static final class Room {
        public String vendor;
        public String status = "";
        public int updates;
    }

    private final HttpServer server;
    /** The vendor that get_vendor assigns to new rooms: "octopus" or "zego". */
    public volatile String vendor = "octopus";
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final List<JSONObject> errorReports = new ArrayList<>();

    public RtcBackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/get_vendor", exchange -> handle(exchange, "get_vendor"));
        server.createContext("/api/v1/update_room", exchange -> handle(exchange, "update_room"));
        server.createContext("/api/v1/error_report", exchange -> handle(exchange, "error_report"));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized Room room(String roomId) {
        return rooms.get(roomId);
    }

    public synchronized List<JSONObject> errorReports() {
        return new ArrayList<>(errorReports);
    }

    private void handle(HttpExchange exchange, String api) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String roomId = body.optString("room_id");
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply.put("code", 405).put("message", "POST only");
            } else if (api.equals("error_report")) {
                synchronized (this) {
                    errorReports.add(body);
                }
                reply.put("code", 200).put("message", "ok");
            } else if (body.optString("app_id").isEmpty() || roomId.isEmpty()) {
                reply.put("code", 400).put("message", "app_id and room_id are required");
            } else {
                synchronized (this) {
                    Room room = rooms.get(roomId);
                    if (room == null) {
                        room = new Room();
                        rooms.put(roomId, room);
                    }
                    if (api.equals("get_vendor")) {
                        if (room.vendor == null) {
                            room.vendor = vendor;
                        }
                        reply.put("data", new JSONObject().put("vendor", room.vendor));
                    } else {
                        room.status = body.optString("status");
                        room.updates++;
                    }
                }
                reply.put("code", 200).put("message", "ok");
            }
        } catch (JSONException e) {
            try {
                reply.put("code", 400).put("message", "bad json: " + e.getMessage());
            } catch (JSONException ignored) {
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}

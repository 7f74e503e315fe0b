/*
 * Replacement for the push server, which can't be had here: a small working server on loopback
 * that answers only the requests that ie.nordavex.extremepush.network.ConnectionManager sends,
 * keeping its state in memory. Devices register on device update; any other request from a device
 * it does not know gets 401 with {"code":901}. Its inbox and locations start from
 * stubs/server/push-server.json.
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServer {

    /** How far from the asked point a stored location counts as near, in metres. */
    private static final double NEAR_METRES = 20000;

    private final HttpServer server;
    /** Known device ids and the public key each sent. */
    public final Map<String, String> devices = new HashMap<>();
    /** The path of every request, answered or refused, in order. */
    public final List<String> requests = new ArrayList<>();
    /** Every report kept: taps, pushes received, location and beacon hits and exits, with their "path". */
    public final List<JSONObject> reports = new ArrayList<>();
    /** Users by device id, as imported and then updated. */
    public final Map<String, JSONObject> users = new HashMap<>();
    private final JSONArray inbox;
    private final JSONArray locations;
    private int unavailable;

    public PushServer() throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/push-server.json")),
                StandardCharsets.UTF_8));
        inbox = data.getJSONArray("inbox");
        locations = data.getJSONArray("locations");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers the next count push-received reports with 503, as an overloaded server would. */
    public synchronized void beUnavailableFor(int count) {
        unavailable = count;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                reply = answer(exchange.getRequestURI().getPath(), body);
            }
            status = reply.getInt("code") >= 200 && reply.getInt("code") < 300 ? 200
                    : reply.getInt("code") == 901 ? 401 : reply.getInt("code");
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, JSONObject body) throws JSONException {
        requests.add(path);
        String deviceId = body.optString("device_id");
        if (path.equals("/device/update")) {
            if (deviceId.isEmpty()) {
                deviceId = "device-" + (devices.size() + 1);
            }
            devices.put(deviceId, body.optString("public_key"));
            return new JSONObject().put("code", 200).put("device_id", deviceId);
        }
        if (!devices.containsKey(deviceId)) {
            return new JSONObject().put("code", 901);
        }
        switch (path) {
            case "/push/received":
                if (unavailable > 0) {
                    unavailable--;
                    return new JSONObject().put("code", 503);
                }
                // fall through: a received push is kept like the other reports
            case "/push/action":
            case "/location/hit":
            case "/location/exit":
            case "/beacon/hit":
            case "/beacon/exit":
                reports.add(body.put("path", path));
                return new JSONObject().put("code", 200);
            case "/location/check":
                return new JSONObject().put("code", 200).put("locations",
                        near(body.getDouble("latitude"), body.getDouble("longitude")));
            case "/inbox/badge":
                int unread = 0;
                for (int i = 0; i < inbox.length(); i++) {
                    unread += inbox.getJSONObject(i).getBoolean("read") ? 0 : 1;
                }
                return new JSONObject().put("code", 200).put("badge", unread);
            case "/inbox/list":
                return new JSONObject().put("code", 200).put("messages", inbox);
            case "/inbox/html":
                StringBuilder html = new StringBuilder("<ul>");
                for (int i = 0; i < inbox.length(); i++) {
                    JSONObject message = inbox.getJSONObject(i);
                    html.append("<li><b>").append(message.getString("title")).append("</b> ")
                            .append(message.getString("text")).append("</li>");
                }
                return new JSONObject().put("code", 200).put("html", html.append("</ul>").toString());
            case "/user/import":
                users.put(deviceId, body.getJSONObject("user"));
                return new JSONObject().put("code", 200).put("user", users.get(deviceId));
            case "/user/update":
                JSONObject user = users.containsKey(deviceId) ? users.get(deviceId) : new JSONObject();
                JSONObject changes = body.getJSONObject("user");
                for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    user.put(key, changes.get(key));
                }
                users.put(deviceId, user);
                return new JSONObject().put("code", 200).put("user", user);
            default:
                return new JSONObject().put("code", 404);
        }
    }

    private JSONArray near(double latitude, double longitude) throws JSONException {
        JSONArray near = new JSONArray();
        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = locations.getJSONObject(i);
            double dLat = Math.toRadians(location.getDouble("latitude") - latitude);
            double dLon = Math.toRadians(location.getDouble("longitude") - longitude);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(latitude))
                    * Math.cos(Math.toRadians(location.getDouble("latitude"))) * Math.pow(Math.sin(dLon / 2), 2);
            if (2 * 6371000 * Math.asin(Math.sqrt(a)) <= NEAR_METRES) {
                near.put(location);
            }
        }
        return near;
    }
}

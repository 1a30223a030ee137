/*
 * Stand-in for the IR code library (the cloud service behind util/YKCenter/http/YkanIRInterfaceImpl), for runs and
 * tests on this machine. It answers POST /{method} (form fields as YkanIRInterfaceImpl names them) with brands,
 * matched remotes and remote details looked up by the request's fields in ykan-codes.json beside this class (made-up
 * brands and src codes), and keeps the device ids registered with it in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class YkanServer {

    private static YkanServer instance;

    private final HttpServer server;
    private final JSONObject data;
    private final Set<String> registeredDevices = new LinkedHashSet<>();

    private YkanServer() throws IOException {
        try (InputStream in = YkanServer.class.getResourceAsStream("ykan-codes.json")) {
            if (in == null) {
                throw new IOException("ykan-codes.json is not on the class path");
            }
            data = new JSONObject(new String(CloudServer.readAll(in), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server once on a free local port and points the app at it (system property jishismart.ykan).
     */
    public static synchronized YkanServer start() throws IOException {
        if (instance == null) {
            instance = new YkanServer();
        }
        System.setProperty("jishismart.ykan", instance.baseUrl());
        return instance;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Whether registerDevice was called for this device id (an IR centre's uuid). */
    public synchronized boolean isRegistered(String deviceId) {
        return registeredDevices.contains(deviceId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> form = CloudServer.parseForm(exchange.getRequestBody());
        String reply;
        try {
            synchronized (this) {
                reply = answer(method, form);
            }
        } catch (JSONException | RuntimeException e) {
            reply = null;
        }
        byte[] body = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The reply body for one request, or null for an unknown method or remote (HTTP 404). */
    private String answer(String method, Map<String, String> f) throws JSONException {
        switch (method) {
            case "registerDevice": {
                String deviceId = f.get("device_id");
                if (deviceId == null || deviceId.isEmpty()) {
                    return new JSONObject().put("success", false).put("info", "device_id is empty").toString();
                }
                registeredDevices.add(deviceId);
                return new JSONObject().put("success", true).put("device_id", deviceId).toString();
            }
            case "getBrands": {
                int tid = Integer.parseInt(f.get("tid"));
                JSONArray brands = data.getJSONArray("brands");
                JSONArray rs = new JSONArray();
                for (int i = 0; i < brands.length(); i++) {
                    JSONObject brand = brands.getJSONObject(i);
                    if (brand.getInt("tid") == tid) {
                        rs.put(new JSONObject().put("bid", brand.getInt("bid")).put("name", brand.getString("name"))
                                .put("common", brand.getInt("common")));
                    }
                }
                return new JSONObject().put("rs", rs).toString();
            }
            case "getRemoteMatched": {
                int bid = Integer.parseInt(f.get("bid"));
                int tid = Integer.parseInt(f.get("tid"));
                int version = Integer.parseInt(f.get("version"));
                JSONArray remotes = data.getJSONArray("remotes");
                JSONArray rs = new JSONArray();
                for (int i = 0; i < remotes.length(); i++) {
                    JSONObject remote = remotes.getJSONObject(i);
                    // A remote is offered in its code format when the client asks for that format version or a later one.
                    if (remote.getInt("bid") == bid && remote.getInt("tid") == tid && remote.getInt("version") <= version) {
                        rs.put(remote(remote));
                    }
                }
                return new JSONObject().put("rs", rs).toString();
            }
            case "getRemoteDetails": {
                JSONArray remotes = data.getJSONArray("remotes");
                for (int i = 0; i < remotes.length(); i++) {
                    JSONObject remote = remotes.getJSONObject(i);
                    if (remote.getString("rid").equals(f.get("rid"))) {
                        return remote(remote).toString();
                    }
                }
                return null;
            }
            default:
                return null;
        }
    }

    /** One remote in the reply shape: its fields and rc_command {key: {kn, src, short, order}}, order counting from 1. */
    private static JSONObject remote(JSONObject remote) throws JSONException {
        JSONObject rcCommand = new JSONObject();
        JSONArray keys = remote.getJSONArray("keys");
        for (int i = 0; i < keys.length(); i++) {
            JSONArray key = keys.getJSONArray(i);
            rcCommand.put(key.getString(0), new JSONObject().put("kn", key.getString(1)).put("src", key.getString(2))
                    .put("short", "").put("order", i + 1));
        }
        return new JSONObject().put("rid", remote.getString("rid")).put("name", remote.getString("name"))
                .put("be_rmodel", remote.getString("be_rmodel")).put("rmodel", remote.getString("rmodel"))
                .put("t_id", remote.getInt("tid")).put("version", remote.getInt("version")).put("zip", 0)
                .put("rc_command", rcCommand);
    }
}

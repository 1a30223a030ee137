/*
 * Stand-in for the Zigbee gateway's local web admin (the LAN pages NetManager's gateway* calls reach at the address
 * in system property jishismart.gwlan): POST getCookie (data {username, password}) hands out a session cookie,
 * login (data, cookie) logs that session in, getWifi (data {cookie}) lists the networks the gateway sees, and
 * connectWifi (data {proto, wlan{ssid, bssid, encryption, key, channel, client, device}}, cookie) joins one when the
 * key is right. The admin account is admin/admin, unless a test changes the password. A test or a run seeds the
 * networks with addNetwork and reads the one joined from joined.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class GatewayLanServer {

    /** A network in range: its scan entry (address, channel, encryption, mode, quality, ssid) and its key. */
    private final Map<String, JSONObject> networks = new LinkedHashMap<>();
    private final Map<String, String> keys = new HashMap<>();
    /** Cookie -> logged in. */
    private final Map<String, Boolean> sessions = new HashMap<>();
    private final HttpServer server;
    /** The wlan settings of the network the gateway joined last, null before any. */
    public volatile JSONObject joined;
    /** The admin account's password. */
    public volatile String password = "admin";

    private static GatewayLanServer instance;

    private GatewayLanServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once on a free local port and points the app at it (system property jishismart.gwlan). */
    public static synchronized GatewayLanServer start() throws IOException {
        if (instance == null) {
            instance = new GatewayLanServer();
        }
        System.setProperty("jishismart.gwlan", "http://127.0.0.1:" + instance.server.getAddress().getPort() + "/");
        return instance;
    }

    /** A network the gateway sees, e.g. addNetwork("Home", "psk2", "secret", "6"). */
    public synchronized void addNetwork(String ssid, String encryption, String key, String channel) throws JSONException {
        String address = String.format("02:00:00:00:%02X:%02X", networks.size() / 256, networks.size() % 256);
        networks.put(ssid, new JSONObject().put("address", address).put("channel", channel).put("encryption", encryption)
                .put("mode", "Master").put("quality", "60/70").put("ssid", ssid));
        keys.put(ssid, key);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> form = CloudServer.parseForm(exchange.getRequestBody());
        String reply;
        try {
            synchronized (this) {
                reply = answer(path, form);
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            reply = null;
        }
        byte[] body = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String path, Map<String, String> f) throws JSONException {
        JSONObject data = new JSONObject(f.getOrDefault("data", "{}"));
        switch (path) {
            case "getCookie": {
                String cookie = UUID.randomUUID().toString();
                sessions.put(cookie, false);
                return cookie;
            }
            case "login": {
                boolean admin = "admin".equals(data.optString("username")) && password.equals(data.optString("password"));
                if (!admin || !sessions.containsKey(f.get("cookie"))) {
                    return result("1", "用户名或密码错误").toString();
                }
                sessions.put(f.get("cookie"), true);
                return result("0", "").toString();
            }
            case "getWifi": {
                if (!Boolean.TRUE.equals(sessions.get(data.optString("cookie")))) {
                    return result("2", "请先登录").toString();
                }
                JSONArray list = new JSONArray();
                for (JSONObject network : networks.values()) {
                    list.put(network);
                }
                return result("0", "").put("scanResult", list).toString();
            }
            case "connectWifi": {
                if (!Boolean.TRUE.equals(sessions.get(f.get("cookie")))) {
                    return result("2", "请先登录").toString();
                }
                JSONObject wlan = data.getJSONObject("wlan");
                String key = keys.get(wlan.optString("ssid"));
                if (key == null || !key.equals(wlan.optString("key"))) {
                    return result("3", "连接失败").toString();
                }
                joined = wlan;
                return result("0", "").toString();
            }
            default:
                return null;
        }
    }

    private static JSONObject result(String errCode, String errMsg) throws JSONException {
        return new JSONObject().put("errCode", errCode).put("errMsg", errMsg);
    }

}

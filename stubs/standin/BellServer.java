/*
 * Stand-in for the door bell's HTTP server (the endpoints of cn/garlefen/mysmartdemo/http/action/HttpAction.java and
 * NetManager.RegistDoorBell), for runs and tests on this machine. It keeps accounts, the bells bound to each account
 * (with the name the user gave), each bell's settings and the alarm notices in memory, and answers form GET/POST
 * requests in the reply shapes util/ParseJsonUtil and the screens parse: {"status":"success"|"failure","code":..}.
 * A login sets a session cookie; binding, unbinding and logging out act on the account of that session.
 *
 * Seeding and reading for tests and runs: addAccount, addBell, addNotice, account, bell, and the collections below.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BellServer {

    public static class Account {
        public int id;
        public String mobile, password;
        /** Bound bells: device number -> the name the user gave it. */
        public final Map<String, String> bells = new LinkedHashMap<>();
    }

    public static class Bell {
        public String device;
        public int anychatId;
        /** mode_*, monitor, mute, sensor_* (1 on, 0 off), as /app/device_setting answers them. */
        public final Map<String, Integer> settings = new LinkedHashMap<>();
        /** Commands sent through /app/setting type "command" (e.g. "reboot"), in order. */
        public final List<String> commands = new ArrayList<>();
    }

    public static class Notice {
        public int id;
        public String account, device, title, contents, time;
    }

    /** The digits of a "mode" / "sensor" setting value and the flag each one turns on. */
    private static final String[] MODE_KEYS = {"mode_push", "mode_sms", "mode_call", "mode_mms", "mode_message", "mode_incoming"};
    private static final String[] SENSOR_KEYS = {"sensor_push", "sensor_sms", "sensor_call", "sensor_mms", "sensor_alarm", "sensor_incoming"};

    private static BellServer instance;

    private final HttpServer server;
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Bell> bells = new LinkedHashMap<>();
    public final List<Notice> notices = new ArrayList<>();
    /** session cookie -> account mobile */
    private final Map<String, String> sessions = new HashMap<>();
    private int nextAccountId = 1, nextNoticeId = 1;

    private BellServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once on a free local port and points the app at it (system property jishismart.bell). */
    public static synchronized BellServer start() throws IOException {
        if (instance == null) {
            instance = new BellServer();
        }
        System.setProperty("jishismart.bell", instance.baseUrl());
        return instance;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /* ---------------- seeding and reading ---------------- */

    public synchronized Account addAccount(String mobile, String password) {
        Account account = new Account();
        account.id = nextAccountId++;
        account.mobile = mobile;
        account.password = password;
        accounts.put(mobile, account);
        return account;
    }

    public synchronized Account account(String mobile) {
        return accounts.get(mobile);
    }

    /** A bell the server knows (made in the factory): number and AnyChat user id; settings all off. */
    public synchronized Bell addBell(String device, int anychatId) {
        Bell bell = new Bell();
        bell.device = device;
        bell.anychatId = anychatId;
        for (String key : MODE_KEYS) {
            bell.settings.put(key, 0);
        }
        bell.settings.put("monitor", 0);
        bell.settings.put("mute", 0);
        for (String key : SENSOR_KEYS) {
            bell.settings.put(key, 0);
        }
        bells.put(device, bell);
        return bell;
    }

    public synchronized Bell bell(String device) {
        return bells.get(device);
    }

    /** An alarm notice from a bell to an account, stamped now. */
    public synchronized Notice addNotice(String account, String device, String title, String contents) {
        Notice notice = new Notice();
        notice.id = nextNoticeId++;
        notice.account = account;
        notice.device = device;
        notice.title = title;
        notice.contents = contents;
        notice.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        notices.add(notice);
        return notice;
    }

    /* ---------------- the endpoints ---------------- */

    private String answer(String path, Map<String, String> f, String session, HttpExchange exchange) throws JSONException {
        Account self = session == null ? null : accounts.get(sessions.get(session));
        switch (path) {
            case "app/signup": {
                if (accounts.containsKey(f.get("mobile"))) {
                    return failure("001");
                }
                addAccount(f.get("mobile"), f.get("password"));
                return success().toString();
            }
            case "app/login": {
                Account account = accounts.get(f.get("mobile"));
                if (account == null || !account.password.equals(f.get("password"))) {
                    return failure("002");
                }
                String cookie = UUID.randomUUID().toString();
                sessions.put(cookie, account.mobile);
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + cookie + "; Path=/");
                JSONArray devices = new JSONArray();
                for (Map.Entry<String, String> bound : account.bells.entrySet()) {
                    devices.put(new JSONObject().put("device_name", bound.getKey()).put("alias", bound.getValue())
                            .put("device_anychat_id", bells.get(bound.getKey()).anychatId));
                }
                return success().put("id", account.id).put("user_id", String.valueOf(account.id))
                        .put("device_count", devices.length()).put("devices", devices).toString();
            }
            case "app/catdevices": {
                String device = f.get("device");
                if (self == null || !bells.containsKey(device) || self.bells.containsKey(device)) {
                    return failure("");
                }
                self.bells.put(device, f.get("alias"));
                return success().toString();
            }
            case "app/catremove":
                return self != null && self.bells.remove(f.get("device")) != null ? success().toString() : failure("");
            case "app/device_setting": {
                Bell bell = bells.get(f.get("imei"));
                if (bell == null) {
                    return failure("");
                }
                JSONObject reply = success();
                for (Map.Entry<String, Integer> setting : bell.settings.entrySet()) {
                    reply.put(setting.getKey(), setting.getValue());
                }
                return reply.toString();
            }
            case "app/setting": {
                Bell bell = bells.get(f.get("imei"));
                String type = f.get("type"), value = f.get("value");
                if (bell == null || value == null) {
                    return failure("");
                }
                if ("command".equals(type)) {
                    bell.commands.add(value);
                } else if ("monitor".equals(type)) {
                    bell.settings.put("monitor", "1".equals(value) ? 1 : 0);
                } else if ("mode".equals(type) || "sensor".equals(type)) {
                    String[] keys = "mode".equals(type) ? MODE_KEYS : SENSOR_KEYS;
                    for (int i = 0; i < keys.length; i++) {
                        bell.settings.put(keys[i], value.indexOf('1' + i) >= 0 ? 1 : 0);
                    }
                } else {
                    return failure("");
                }
                return success().toString();
            }
            case "app/userlist": {
                JSONArray data = new JSONArray();
                for (Account account : accounts.values()) {
                    if (account.bells.containsKey(f.get("imei"))) {
                        data.put(new JSONObject().put("mobile", account.mobile));
                    }
                }
                return success().put("data", data).toString();
            }
            case "app/logout":
                sessions.remove(session);
                return success().toString();
            case "app/password": {
                Account account = accounts.get(f.get("moblie"));
                if (account == null || !account.password.equals(f.get("old_password"))) {
                    return failure("002");
                }
                account.password = f.get("new_password");
                return success().toString();
            }
            case "Account/GetNotice": {
                JSONArray data = new JSONArray();
                for (Notice n : notices) {
                    if (n.account.equals(f.get("account"))) {
                        data.put(new JSONObject().put("id", n.id).put("account", n.account).put("device", n.device)
                                .put("title", n.title).put("contents", n.contents).put("time", n.time));
                    }
                }
                return success().put("data", data).toString();
            }
            case "Account/DelNotice": {
                JSONArray data = new JSONArray(f.get("data"));
                for (int i = 0; i < data.length(); i++) {
                    int id = data.getJSONObject(i).getInt("id");
                    for (int j = notices.size() - 1; j >= 0; j--) {
                        if (notices.get(j).id == id) {
                            notices.remove(j);
                        }
                    }
                }
                return success().toString();
            }
            default:
                return null;
        }
    }

    /* ---------------- HTTP ---------------- */

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> form = CloudServer.parseForm(exchange.getRequestURI().getRawQuery());
        form.putAll(CloudServer.parseForm(exchange.getRequestBody()));
        String reply;
        try {
            synchronized (this) {
                reply = answer(path, form, session(exchange), exchange);
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            reply = null;
        }
        byte[] body = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String session(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && "session".equals(pair[0])) {
                        return pair[1];
                    }
                }
            }
        }
        return null;
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("status", "success");
    }

    private static String failure(String code) throws JSONException {
        return new JSONObject().put("status", "failure").put("code", code).toString();
    }
}

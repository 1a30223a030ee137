/*
 * Stand-in for the app's cloud HTTP API (the server behind util/Manager/NetManager), for runs and tests on this
 * machine. It keeps its data in memory and answers POST /api/{method} (form fields as NetManager names them) in
 * the reply shapes the app's callers parse. SMS codes are not sent anywhere: the server keeps the code it issued,
 * and a test or a run reads it with smsCode(phone).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class CloudServer {

    public static class User {
        public int uid;
        public String phone, password, session = "", name = "", sex = "男", email = "null", headId = "default.png";
        public String qrId = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        public String cameraUserId = "", cameraVerify1 = "0", cameraVerify2 = "0", session1 = "", session2 = "0";
    }

    public static class Family {
        public int id, ownerUid;
        public String name;
        public final List<Integer> members = new ArrayList<>();
    }

    public static class Room {
        public int id, familyId, isMain;
        public String name, img = "";
    }

    private static CloudServer instance;

    private final HttpServer server;
    private final Random random = new Random();
    private int nextId = 1;
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<Integer, Family> families = new LinkedHashMap<>();
    public final Map<Integer, Room> rooms = new LinkedHashMap<>();
    /** SMS session (as the app makes it) -> {phone, code}; validated sessions are marked. */
    private final Map<String, String[]> smsSessions = new HashMap<>();
    private final Map<String, String> lastCode = new HashMap<>();
    private final Map<String, Boolean> validatedPhones = new HashMap<>();

    private CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /**
     * Starts the server once on a free local port and points the app at it (system property jishismart.api).
     */
    public static synchronized CloudServer start() throws IOException {
        if (instance == null) {
            instance = new CloudServer();
        }
        System.setProperty("jishismart.api", instance.baseUrl());
        return instance;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The last SMS code the server issued for this phone, as the phone's owner would read it. */
    public synchronized String smsCode(String phone) {
        return lastCode.get(phone);
    }

    /** Creates an account, as registering would. */
    public synchronized User addUser(String phone, String password) {
        User user = new User();
        user.uid = nextId++;
        user.phone = phone;
        user.password = password;
        user.name = phone;
        users.put(phone, user);
        return user;
    }

    public synchronized Family addFamily(User owner, String name) {
        Family family = new Family();
        family.id = nextId++;
        family.ownerUid = owner.uid;
        family.name = name;
        families.put(family.id, family);
        Room room = new Room();
        room.id = nextId++;
        room.familyId = family.id;
        room.name = "默认房间";
        room.isMain = 1;
        rooms.put(room.id, room);
        return family;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> form = parseForm(exchange.getRequestBody());
        String reply;
        try {
            synchronized (this) {
                reply = answer(method, form);
            }
        } catch (JSONException | RuntimeException e) {
            reply = null;
        }
        byte[] body = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static JSONObject ok(boolean success, String info) throws JSONException {
        return new JSONObject().put("success", success).put("info", info);
    }

    private User userById(int uid) {
        for (User user : users.values()) {
            if (user.uid == uid) {
                return user;
            }
        }
        return null;
    }

    /** The reply body for one API call, or null for a method the server doesn't know (HTTP 404). */
    private String answer(String method, Map<String, String> f) throws JSONException {
        User user;
        switch (method) {
            case "sendShortMessageByReg":
            case "sendShortMessageByForget":
            case "sendShortMessageByDoorLock": {
                String phone = f.get("phone");
                boolean registered = users.containsKey(phone);
                if (method.endsWith("Reg") == registered) {
                    return new JSONObject().put("result", 0).put("info", registered ? "该手机号已注册" : "该手机号未注册").toString();
                }
                String code = String.format("%06d", random.nextInt(1000000));
                smsSessions.put(f.get("session"), new String[]{phone, code});
                lastCode.put(phone, code);
                return new JSONObject().put("result", 1).put("info", "验证码已发送").toString();
            }
            case "validateShortMessage": {
                String[] sent = smsSessions.get(f.get("session"));
                if (sent == null || !sent[0].equals(f.get("phone")) || !sent[1].equals(f.get("code"))) {
                    return new JSONObject().put("result", 0).put("info", "验证码错误").toString();
                }
                validatedPhones.put(sent[0], true);
                return new JSONObject().put("result", 1).put("info", "验证成功").toString();
            }
            case "register": {
                String phone = f.get("username");
                if (users.containsKey(phone)) {
                    return "该手机号已注册";
                }
                if (validatedPhones.remove(phone) == null) {
                    return "请先验证手机号";
                }
                addUser(phone, f.get("password"));
                return "success";
            }
            case "resetPass":
                user = users.get(f.get("phone"));
                if (user == null || validatedPhones.remove(user.phone) == null) {
                    return "fail";
                }
                user.password = f.get("pass");
                return "success";
            case "login":
            case "autoLogin": {
                user = users.get(f.get("username"));
                if (user == null) {
                    return ok(false, "用户不存在").toString();
                }
                if (method.equals("login") ? !user.password.equals(f.get("password"))
                        : user.session.isEmpty() || !user.session.equals(f.get("cookie"))) {
                    return ok(false, method.equals("login") ? "密码错误" : "登录已失效，请重新登录").toString();
                }
                if (method.equals("login")) {
                    user.session = UUID.randomUUID().toString();
                }
                return ok(true, "登录成功").put("session_id", user.session).put("uid", user.uid)
                        .put("phone", user.phone).put("qr_id", user.qrId).put("email", user.email)
                        .put("sex", user.sex).put("head_id", user.headId).put("name", user.name)
                        .put("camera_userid", user.cameraUserId).put("camera_verify1", user.cameraVerify1)
                        .put("camera_verify2", user.cameraVerify2).put("session1", user.session1)
                        .put("session2", user.session2).put("ip", "127.0.0.1").toString();
            }
            case "editPassword":
                user = users.get(f.get("username"));
                if (user == null || !user.password.equals(f.get("oldpass"))) {
                    return "原密码错误";
                }
                user.password = f.get("newpass");
                return "success";
            case "editInfo":
                user = userById(Integer.parseInt(f.get("uid")));
                if (user == null) {
                    return "fail";
                }
                if (f.containsKey("email")) {
                    for (User other : users.values()) {
                        if (other != user && f.get("email").equals(other.email)) {
                            return "邮箱已经存在！";
                        }
                    }
                    user.email = f.get("email");
                }
                user.sex = f.get("sex");
                user.name = f.get("name");
                return "success";
            case "editHead":
                user = userById(Integer.parseInt(f.get("uid")));
                if (user == null) {
                    return "fail";
                }
                user.headId = f.get("head_pic");
                return "success";
            case "saveCameraInfo":
                user = userById(Integer.parseInt(f.get("uid")));
                if (user == null) {
                    return "fail";
                }
                user.cameraUserId = f.get("camera_userid");
                user.cameraVerify1 = f.get("camera_verify1");
                user.cameraVerify2 = f.get("camera_verify2");
                user.session1 = f.get("session1");
                user.session2 = f.get("session2");
                return "success";
            case "getFamily": {
                int uid = Integer.parseInt(f.get("uid"));
                JSONArray mine = new JSONArray(), others = new JSONArray();
                for (Family family : families.values()) {
                    JSONObject item = new JSONObject().put("id", family.id).put("name", family.name)
                            .put("gateway_version", 1).put("remote_version", 1).put("camera_version", 1).put("room_version", 1);
                    if (family.ownerUid == uid) {
                        mine.put(item);
                    } else if (family.members.contains(uid)) {
                        User owner = userById(family.ownerUid);
                        others.put(item.put("pid", owner.uid).put("phone", owner.phone).put("qr_id", owner.qrId)
                                .put("pname", owner.name).put("head_id", owner.headId).put("camera_userid", owner.cameraUserId)
                                .put("camera_verify1", owner.cameraVerify1).put("camera_verify2", owner.cameraVerify2));
                    }
                }
                return new JSONObject().put("my_family_list", mine).put("other_family_list", others).toString();
            }
            case "getRoom": {
                int familyId = Integer.parseInt(f.get("familyId"));
                JSONArray list = new JSONArray();
                for (Room room : rooms.values()) {
                    if (room.familyId == familyId) {
                        list.put(new JSONObject().put("id", room.id).put("room_name", room.name).put("is_main", room.isMain)
                                .put("room_img", room.img).put("equipment", new JSONArray()).put("camera", new JSONArray())
                                .put("ir", new JSONArray()));
                    }
                }
                return new JSONObject().put("room_list", list).toString();
            }
            case "getGateway":
                return new JSONObject().put("gateway_list", new JSONArray()).toString();
            case "getCamera":
                return new JSONObject().put("camera_list", new JSONArray()).toString();
            case "getYKIR":
                return new JSONObject().put("remote_list", new JSONArray()).toString();
            case "getUnreadMessageCount":
            case "getUnreadAlertCount":
                return "0";
            case "getMqttServer":
                return new JSONObject().put("id", 1).toString();
            case "checkUpdate":
                return ok(true, "").put("version", "1.0").put("log", "").put("url", baseUrl() + "app.apk").toString();
            default:
                return null;
        }
    }
}

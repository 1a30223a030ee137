/*
 * Turns remote-control commands into learned infrared codes and sends them to a hub device over
 * MQTT, through one lazily created shared instance. A device's code table comes either as JSON or
 * as a "key=KeyCode [...]" text map; getCodeByCMD reads a code from it and getCodeByLearncode
 * writes one into it. When an air-conditioner command such as "r_s0_26_u0_l0_p0" has no stored
 * code, the air methods try other speed and swing combinations built by descartes. The remaining
 * combinations are kept in the shared cmds list between recursive calls. getCMDByContent maps
 * spoken Chinese phrases to a target name and one of these command strings.
 */
package com.BRIRARO.jishismart.util;

import android.util.Log;

import com.BRIRARO.jishismart.model.YKCenterModel;
import com.BRIRARO.jishismart.model.manager.YKManager;
import com.BRIRARO.jishismart.util.Manager.MqttManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class YKOperator {
    /**
     * Held volatile so that the double-checked locking in getYkOperator gives other threads a
     * fully built instance.
     */
    private static volatile YKOperator ykOperator;
    public final int RESULT_SUCCESS = 1;
    public final int RESULT_NO_SUCH_CMD = 2;
    public final int RESULT_EXCEPTION = 3;
    public final int RESULT_OFFLINE = 4;
    /**
     * Fallback combinations still to try, shared by OperateAir and operateAirOpen across their
     * recursive calls. It is filled only when a call passes refresh true, so the first call of a
     * retry chain must pass true or it reads a stale or null list.
     */
    private List<String> cmds;
    private Tools tools;
    public String UP = "up";
    public String POWER = "power";
    public String POWEROFF = "poweroff";
    public String DOWN = "down";
    public String LEFT = "left";
    public String RIGHT = "right";
    public String OK = "ok";
    public String SIGNAL = "signal";
    public String MUTE = "mute";
    public String MENU = "menu";
    public String VOL_UP = "vol";
    public String VOL_DOWN = "vol-";
    public String CH_UP = "ch";
    public String CH_DOWN = "ch-";
    public String BOOT = "boot";
    public String BACK = "back";
    public String RECALL = "recall";
    public String EXIT = "exit";
    //空调命令
    public String AIR_COLD = "r";
    public String AIR_HOT = "h";
    public String AIR_AUTO = "a";
    public String AIR_WIND = "w";
    public String AIR_DRY = "d";
    public String SPEED_AUTO = "s0";
    public String SPEED_1 = "s1";
    public String SPEED_2 = "s2";
    public String SPEED_3 = "s3";
    public String UP_DOWN_OFF = "u1";
    public String UP_DOWN_ON = "u0";
    public String LEFT_RIGHT_OFF = "l1";
    public String LEFT_RIGHT_ON = "l0";
    public String AIR_ON = "on";
    public String AIR_OFF = "off";
    public String PIC_UP = "pic";
    public String PIC_DOWN = "pic-";
    //风扇
    //摇头:oscillation
    //风速:fanspeed
    public String FAN_ANION = "anion";
    public String FAN_WAVE = "oscillation";
    public String FAN_SPEED = "fanspeed";
    public String FAN_LAMP = "lamp";
    /**
     * Groups for descartes, with options split by ',' and groups split by '=', in the order speed,
     * up/down swing, left/right swing; auto gives 4×2×2 = 16 combinations.
     */
    private String auto = "s0,s1,s2,s3=u0,u1=l0,l1";
    /**
     * Dry mode keeps speed s1 and varies only the two swing settings, giving 2×2 = 4 combinations.
     */
    private String dry = "s1=u0,u1=l0,l1";

    public YKOperator() {
        if (tools == null)
            tools = new Tools();
    }

    /**
     * Only the first null check runs without the lock; the second check inside stops two threads
     * that both saw null from each creating an instance.
     */
    public static YKOperator getYkOperator() {
        if (ykOperator == null) {
            synchronized (YKOperator.class) {
                if (ykOperator == null) {
                    ykOperator = new YKOperator();
                }
            }
        }
        return ykOperator;
    }

    /**
     * Returns null when code is null, when the device lookup finds nothing, when no code matches
     * CMD or when sending throws. Returns an OFFLINE result when the online check fails, and
     * otherwise whatever MqttManager.operate returns.
     */
    public OperateResult OperateYK(String deviceID, String code, String CMD) {
        Log.d("messageArrived", "OperateYK: " + CMD);
        OperateResult result = null;
        if (code == null) {
            return result;
        }
        YKCenterModel ym;
        // 检测设备是否在线
        if (YKManager.getykManager().getDeviceOnline(deviceID) == null) {
            result = new OperateResult(OperateResult.YK_OFFLINE);
            return result;
        }
        String code2;
        ym = YKManager.getykManager().getDevicebyID(deviceID);
        if (ym == null) {
            return result;
        }
        code2 = getCodeByCMD(code, CMD);
        if (code2 != null) {
            try {
                result = MqttManager.getMqttManager().operate(ym, code2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Sends the code for CMD and returns true. For an underscore command
     * mode_speed_temperature_updown_leftright_p with no code, it retries with the next speed and
     * swing combination until one has a code or the list runs out. Example: with refresh true, a
     * missing "r_s2_24_u1_l1_p0" builds the auto list, so it tries "r_s0_24_u0_l0_p0", then
     * "r_s0_24_u0_l1_p0", and so on.
     */
    public boolean OperateAir(String deviceID, String code, String CMD, boolean refresh) {
        YKCenterModel ym;
        ym = YKManager.getykManager().getDevicebyID(deviceID);
        if (ym == null) {
            return false;
        }
        String code2 = getCodeByCMD(code, CMD);
        if (code2 != null) {
            MqttManager.getMqttManager().operate(ym, code2);
            return true;
        }
        // 找不到对应码时，依次替换风速/扫风组合重试
        if (CMD.contains("_")) {
            String[] cmdarr = CMD.split("_");
            if (refresh) {
                // Mode "d" (dry) only gets the s1 combinations; every other mode uses the full
                // auto set.
                if (!"d".equals(cmdarr[0])) {
                    cmds = new ArrayList<>(descartes(auto));
                } else {
                    cmds = new ArrayList<>(descartes(dry));
                }
            }
            if (cmds.size() <= 0)
                return false;
            // Indexes 1, 3 and 4 hold speed, up/down and left/right swing, and they take the three
            // parts of the next combination in that order. The mode and the temperature at index 2
            // stay as they are.
            CMD = CMD.replace(cmdarr[1], cmds.get(0).split(",")[0]).replace(cmdarr[3], cmds.get(0).split(",")[1]).replace(cmdarr[4], cmds.get(0).split(",")[2]);
            // Removing the used combination before recursing moves the chain forward. The
            // recursive call passes false so that the list is not rebuilt.
            cmds.remove(0);
            return OperateAir(deviceID, code, CMD, false);
        }
        return false;
    }

    /**
     * Only checks whether a stored code exists for CMD or for a fallback combination; unlike
     * OperateAir it sends nothing. When no code is found directly, CMD must have at least five
     * underscore-separated parts.
     */
    public boolean operateAirOpen(String deviceID, String code, String CMD, boolean refresh) {
        YKCenterModel ym;
        ym = YKManager.getykManager().getDevicebyID(deviceID);
        if (ym == null) {
            return false;
        }
        String code2 = getCodeByCMD(code, CMD);
        if (code2 != null) return true;
        String[] cmdarr = CMD.split("_");
        if (refresh) {
            if (!"d".equals(cmdarr[0])) {
                cmds = new ArrayList<>(descartes(auto));
            } else {
                cmds = new ArrayList<>(descartes(dry));
            }
        }
        CMD = CMD.replace(cmdarr[1], cmds.get(0).split(",")[0]).replace(cmdarr[3], cmds.get(0).split(",")[1]).replace(cmdarr[4], cmds.get(0).split(",")[2]);
        cmds.remove(0);
        if (cmds.size() <= 0)
            return false;
        else operateAirOpen(deviceID, code, CMD, false);
        return false;
    }

    /**
     * JSON input is an object keyed by command, each entry holding "src". A missing key is caught
     * and gives null. Text input is the "key=KeyCode [kn=, srcCode=..., ...]" form, and the first
     * entry whose key is cmd is used.
     */
    public String getCodeByCMD(String code, String cmd) {
        String s = null;
        if (tools.isJson(code)) {
            try {
                JSONObject jsonObject = new JSONObject(code);
                s = jsonObject.getJSONObject(cmd).getString("src");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            int index_cmd = keyIndex(code, cmd);
            if (index_cmd >= 0) {
                // 8 is the length of "srcCode=", so start points at the first character of the
                // code and end at the comma that closes it.
                int start = code.indexOf("srcCode", index_cmd) + 8;
                int end = code.indexOf(",", start);
                s = code.substring(start, end);
                return s;
            }
        }
        return s;
    }

    /**
     * Where the entry for key starts in the text form "{a=KeyCode [...], b=KeyCode [...]}", or -1.
     * The key must follow "{" or a space, so a key that ends another ("off" in "poweroff") is not
     * taken for it.
     */
    private int keyIndex(String code, String key) {
        Matcher matcher = Pattern.compile("[{ ]" + Pattern.quote(key) + "=KeyCode").matcher(code);
        // start() is the position of the '{' or space, so adding 1 gives the key's first
        // character.
        return matcher.find() ? matcher.start() + 1 : -1;
    }

    /**
     * Returns the code table with keycode's src set to srcCode, in the format it came in. JSON
     * gets a new or rebuilt entry, and text gets the srcCode value spliced in or a new KeyCode
     * entry appended. Returns null if a JSON step throws.
     */
    public String getCodeByLearncode(String code, String keycode, String srcCode) {
        String s = null;
        if (tools.isJson(code)) {
            try {
                JSONObject jsonObject = new JSONObject(code);
                if (!jsonObject.has(keycode)) {
                    JSONObject jsonKeycode = new JSONObject();
                    jsonKeycode.put("kn", "");
                    jsonKeycode.put("short", "");
                    jsonKeycode.put("src", srcCode);
                    jsonObject.put(keycode, jsonKeycode);
                    return s = jsonObject.toString();
                } else {
                    JSONObject jsonObject1 = jsonObject.getJSONObject(keycode);
                    JSONObject jsonObject2 = new JSONObject();
                    // A missing or JSON-null kn or short becomes an empty string, so the rebuilt
                    // entry always has all three fields.
                    jsonObject2.put("kn", !jsonObject1.isNull("kn") ? jsonObject1.getString("kn") : "");
                    jsonObject2.put("short", !jsonObject1.isNull("short") ? jsonObject1.getString("short") : "");
                    jsonObject2.put("src", srcCode);
                    jsonObject.remove(keycode);
                    jsonObject.put(keycode, jsonObject2);
                    return s = jsonObject.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // The new entry uses the same text layout that getCodeByCMD and keyIndex parse, with
            // only srcCode filled in.
            String learncode = keycode + "=KeyCode [kn=, srcCode=" + srcCode + ", shortCode=, order=]";
            int index_cmd = keyIndex(code, keycode);
            if (index_cmd >= 0) {
                int start = code.indexOf("srcCode", index_cmd) + 8;
                int end = code.indexOf(",", start);
                // Keeps everything up to "srcCode=" and from the closing comma on, so only the old
                // code value is swapped.
                s = code.substring(0, start) + srcCode + code.substring(end);
                return s;
            } else s = code.replace("}", ",  " + learncode + "}");
        }
        return s;
    }

    /**
     * Builds every combination of the '='-separated groups as comma-joined strings, with the last
     * group varying fastest. For "s1=u0,u1=l0,l1" the result is "s1,u0,l0", "s1,u0,l1",
     * "s1,u1,l0", "s1,u1,l1". The returned list is fixed-size, which is why callers copy it into
     * an ArrayList before removing items.
     */
    public List<String> descartes(String str) {
        String[] list = str.split("=");
        List<List> strs = new ArrayList<List>();
        for (int i = 0; i < list.length; i++) {
            strs.add(Arrays.asList(list[i].split(",")));
        }

        System.out.println(strs);

        // total is the product of the group sizes: 4 × 2 × 2 = 16 for auto.
        int total = 1;
        for (int i = 0; i < strs.size(); i++) {
            total *= strs.get(i).size();
        }

        String[] mysesult = new String[total];
        int now = 1;

        for (int i = 0; i < strs.size(); i++) {
            List<String> temp = strs.get(i);
            now *= temp.size();
            int index = 0;
            int currentSize = temp.size();


            // itemLoopNum is how many consecutive results share each option of this group, that is
            // total divided by the sizes so far. loopPerItem works out to the product of the
            // earlier sizes, the number of times the group's options are cycled. For auto's u0,u1
            // group: now = 8, itemLoopNum = 2, loopPerItem = 4, so the results go u0,u0,u1,u1 and
            // that pattern repeats four times.
            int itemLoopNum = total / now;
            int loopPerItem = total / (itemLoopNum * currentSize);

            int myindex = 0;
            for (int j = 0; j < temp.size(); j++) {
                for (int k = 0; k < loopPerItem; k++) {

                    // myindex wraps on its own, apart from j, so the options are written in
                    // rotation rather than each one in a single block.
                    if (myindex == temp.size()) {
                        myindex = 0;
                    }

                    for (int m = 0; m < itemLoopNum; m++) {
                        // Each result slot collects one option per group, joined with commas.
                        mysesult[index] = (mysesult[index] == null ? "" : (mysesult[index] + ",")) + temp.get(myindex);
                        index++;
                    }
                    myindex++;
                }
            }
        }
        return Arrays.asList(mysesult);
    }

    /**
     * Returns {text before the keyword, command} for the first matching phrase, or null. Checks
     * run in a fixed order: channel digits 1–9 with 台 or 频道, then mute, a temperature 16–30, and
     * then mode, wind and swing words. For example, "卧室空调制热26度" gives {"卧室空调",
     * "h_s0_26_u0_l0_p0"}.
     */
    public String[] getCMDByContent(String content) {
        for (int i = 1; i <= 9; i++) {
            String code = i + "台";
            if (content.contains(code)) {
                String what = content.substring(0, content.indexOf(code));
                return new String[]{what, Integer.toString(i)};
            }
            code = i + "频道";
            if (content.contains(code)) {
                String what = content.substring(0, content.indexOf(code));
                return new String[]{what, Integer.toString(i)};
            }
        }
        if (content.contains("静音")) {
            String what = content.substring(0, content.indexOf("静音"));
            return new String[]{what, MUTE};
        }
        if (!content.contains("静音")) {
            // For each temperature, the heating form 制热N度 is tested before the bare N度, so heating
            // is not read as cooling. Any other N度 becomes cooling mode with auto speed.
            for (int i = 16; i <= 30; i++) {
                String code = "制热" + i + "度";
                if (content.contains(code)) {
                    String what = content.substring(0, content.indexOf(code));
                    return new String[]{what, AIR_HOT + "_s0_" + i + "_u0_l0_p0"};
                }
                code = i + "度";
                if (content.contains(code)) {
                    String what = content.substring(0, content.indexOf(code));
                    return new String[]{what, AIR_COLD + "_s0_" + i + "_u0_l0_p0"};
                }
            }
            if (content.contains("抽湿")) {
                String what = content.substring(0, content.indexOf("抽湿"));
                // Dry and auto carry an empty temperature field, which still splits into six parts
                // for OperateAir.
                return new String[]{what, AIR_DRY + "_s0__u0_l0_p0"};
            }
            if (content.contains("自动")) {
                String what = content.substring(0, content.indexOf("自动"));
                return new String[]{what, AIR_AUTO + "_s0__u0_l0_p0"};
            }
            if (content.contains("送风")) {
                String what = content.substring(0, content.indexOf("送风"));
                return new String[]{what, AIR_WIND + "_s0_26_u0_l0_p0"};
            }
            if (content.contains("制冷")) {
                String what = content.substring(0, content.indexOf("制冷"));
                return new String[]{what, AIR_COLD + "_s0_20_u0_l0_p0"};
            }
            // A bare 制热 only gets here when no temperature matched, and it defaults to 26 degrees.
            if (content.contains("制热")) {
                String what = content.substring(0, content.indexOf("制热"));
                return new String[]{what, AIR_HOT + "_s0_26_u0_l0_p0"};
            }
            // The wind-strength words set speeds s1 to s3 in cooling mode at 20 degrees.
            if (content.contains("小风")) {
                String what = content.substring(0, content.indexOf("小风"));
                return new String[]{what, AIR_COLD + "_s1_20_u0_l0_p0"};
            }
            if (content.contains("中风")) {
                String what = content.substring(0, content.indexOf("中风"));
                return new String[]{what, AIR_COLD + "_s2_20_u0_l0_p0"};
            }
            if (content.contains("大风")) {
                String what = content.substring(0, content.indexOf("大风"));
                return new String[]{what, AIR_COLD + "_s3_20_u0_l0_p0"};
            }
            // The two directional swing phrases are tested before the plain 扫风 that each of them
            // contains.
            if (content.contains("上下扫风")) {
                String what = content.substring(0, content.indexOf("上下扫风"));
                return new String[]{what, AIR_COLD + "_s0_20_u0_l1_p0"};
            }
            if (content.contains("左右扫风")) {
                String what = content.substring(0, content.indexOf("左右扫风"));
                return new String[]{what, AIR_COLD + "_s0_20_u1_l0_p0"};
            }
            if (content.contains("扫风")) {
                String what = content.substring(0, content.indexOf("扫风"));
                return new String[]{what, AIR_COLD + "_s0_20_u0_l0_p0"};
            }
            if (content.contains("摇头")) {
                String what = content.substring(0, content.indexOf("摇头"));
                return new String[]{what, FAN_WAVE};
            }
            if (content.contains("风速")) {
                String what = content.substring(0, content.indexOf("风速"));
                return new String[]{what, FAN_SPEED};
            }
        }
        return null;
    }

}

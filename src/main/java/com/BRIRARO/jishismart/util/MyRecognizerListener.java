/*
 * Turns speech-recognition callbacks into smart-home actions and chat replies. Partial results are
 * buffered until the final one arrives. The text is then normalised, with number words turned into
 * digits. It is tested against an ordered chain of phrasings: yes/no answers, open/close/stop,
 * air-conditioner mode, sweep and temperature, scenes, screen navigation and small talk. Matched
 * commands go to the family, scene, MQTT and remote-control managers, and every reply goes through
 * the Chatter. A fuzzy name match does not act at once: it stores the guessed device and the
 * pending command in fields, and a following "yes" utterance replays that command. The remote
 * manager's voice air type carries the last chosen mode between commands.
 */
package com.BRIRARO.jishismart.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.BaseSceneModel;
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.MqttOperation;
import com.BRIRARO.jishismart.model.RoomModel;
import com.BRIRARO.jishismart.model.SceneModel;
import com.BRIRARO.jishismart.model.YKModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.SceneManager;
import com.BRIRARO.jishismart.model.manager.YKManager;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.VibratorManager;
import com.BRIRARO.jishismart.view.Activity.CameraActivity;
import com.BRIRARO.jishismart.view.Activity.DeviceActivity;
import com.BRIRARO.jishismart.view.Activity.FamilyActivity;
import com.BRIRARO.jishismart.view.Activity.GatewayActivity;
import com.BRIRARO.jishismart.view.Activity.IrActivity;
import com.BRIRARO.jishismart.view.Activity.IrYKActivity;
import com.BRIRARO.jishismart.view.Activity.RoomActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

/**
 * Acts on the begin, end, result and error callbacks of the recognizer interface; the volume and
 * event callbacks are left empty.
 */
public class MyRecognizerListener implements RecognizerListener {

    /**
     * Every reply, indicator change, button state and access to the hosting activity goes through
     * this object, so it must stay attached to a live activity while results arrive.
     */
    private Chatter chatter;

    /**
     * Collects partial recognition text until the final result. It is replaced, not cleared, after
     * a final result and on error, so the next utterance starts empty.
     */
    private StringBuilder sb = new StringBuilder();

    /**
     * Order matters because isOperation takes the first keyword found. Longer forms come before
     * their prefixes, so "开启空调" yields "空调" rather than "启空调", and "turn on the lamp" yields
     * "lamp" rather than "the lamp".
     */
    private final String[] OPEN_KEYWORD = {"开启", "开", "turn on the", "open the", "turn on", "open"};
    private final String[] CLOSE_KEYWORD = {"关闭", "关掉", "关", "turn off the", "close the", "turn off", "close"};
    private final String[] STOP_KEYWORD = {"停止", "停", "暂停", "stop"};

    /**
     * The array index equals the digit, and dehydrate relies on this to replace each character
     * with its index.
     */
    private final String[] CHN_NUMBER = {
            "零", "一", "二", "三", "四", "五", "六", "七", "八", "九"
    };

    /**
     * The index is the numeric value, from zero to nineteen. dehydrate uses it both for single
     * words and as the units part after a tens word.
     */
    private final String[] EN_NUMBER = {
            "zero", "one", "two", "three", "four", "five",
            "six", "seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen",
            "fifteen", "sixteen", "seventeen", "eighteen", "nineteen"
    };

    /**
     * Entry i stands for the tens digit i + 2, so index 0 ("twenty") gives 2 and index 3 ("fifty")
     * gives 5.
     */
    private final String[] EN_NUMBER_2 = {
            "twenty", "thirty", "forty", "fifty",
            "sixty", "seventy", "eighty", "ninety"
    };

    /**
     * Public flag cleared whenever a result or an error arrives.
     */
    public boolean isSpeaking;

    /**
     * Stored name of a device or remote found only by a loose match and offered to the user. While
     * it is non-null, a yes or no reply in the next utterance is taken as the answer to that
     * offer.
     */
    private String similarDevice;
    /**
     * Pending on/off/stop command for similarDevice: 1 opens, 0 closes and 2 stops. stopSimilarDev
     * sets 2, and operateDevOrYkByPerhapsName sets the caller's 0 or 1.
     */
    private int operate;
    /**
     * Created when the listener is built, so delayed tasks run on that thread's looper; it is used
     * to finish the activity after a farewell.
     */
    private Handler handler = new Handler();
    /**
     * Pending air-conditioner command for similarDevice. It holds a mode word, a sweep direction,
     * a temperature string such as "26", or "扫风" while the direction question is still open.
     */
    private String operateIr;
    /**
     * Whole sentence of a mode command whose remote was not matched exactly. switchAirType replays
     * it once after confirmation, so a temperature given in the first sentence is not lost.
     */
    private String airTypeTemp;

    public MyRecognizerListener(Chatter chatter) {
        this.chatter = chatter;
        // Resets the remembered air-conditioner mode. This matters because the sweep and
        // temperature builders pick default modes when the value is empty.
        YKManager.getykManager().setVoiceAirType("");
    }

    @Override
    public void onVolumeChanged(int volume, byte[] data) {
    }

    @Override
    public void onBeginOfSpeech() {
        // Feedback is given only when the chatter is enabled; otherwise speech begins silently.
        if (chatter.isEnabled()) {
            chatter.toggleChatIndicator(Chatter.INDICATOR_ON);
            VibratorManager.getVibratorManager().vibrateShort();
            chatter.instruct(chatter.getActivity().getString(R.string.start_speaking));
        }
    }

    @Override
    public void onEndOfSpeech() {
        // Runs whether or not the chatter is enabled, unlike the begin callback.
        chatter.instruct(chatter.getActivity().getString(R.string.recognizing));
    }

    /**
     * Partial results are buffered, and are parsed with the final one. All changes to the
     * pending-confirmation fields happen here.
     */
    @Override
    public void onResult(RecognizerResult recognizerResult, boolean isLast) {
        // Logs the pending-confirmation fields on every call, partial or final, which helps trace
        // the two-utterance confirm flow.
        Log.i("speak", "onResult: similarDevice = " + similarDevice + "; operateIr = " + operateIr + "; operate = " + operate);
        isSpeaking = false;
        // Partial pieces are appended in arrival order; nothing is parsed or answered until isLast
        // is true.
        if (!isLast) {
            sb.append(recognizerResult.getResultString());
        } else {
            String content = sb.append(recognizerResult.getResultString()).toString();
            // A fresh builder keeps this utterance's text out of the next session.
            sb = new StringBuilder();
            // From here on content is lowercase and uses digits, so "二十六" arrives as "26" and
            // "Twenty six degrees" arrives as "26 degrees".
            content = dehydrate(content);

            // The ready prompt and button are restored before parsing, so the UI is usable even if
            // a branch below throws.
            chatter.instruct(chatter.getActivity().getString(R.string.btn_speak_ready));
            chatter.toggleChatButton(true);

            try {
                // A yes answer is accepted only while no direction question is open. When
                // operateIr is "扫风", the user must say 上下 or 左右 instead, and a plain yes falls
                // through to the general parsing below.
                if (("是".equals(content) || "确定".equals(content) || "对".equals(content) || "没错".equals(content) ||
                        "对的".equals(content) || "是的".equals(content) || "yes".equals(content.toLowerCase()) || "sure".equals(content.toLowerCase()))
                        && !"扫风".equals(operateIr)) {
                    // A pending guess exists. The air-conditioner cases are tried first, then the
                    // plain on/off/stop command stored in operate.
                    if (similarDevice != null) {
                        // confirm the previously suggested device and run the pending command on it
                        if (operateIr != null) {
                            // A mode word is pending. Its text is passed as content "是" (or
                            // similar), which is too short to hold a temperature, so switchAirType
                            // falls back to replaying airTypeTemp or to the plain mode command.
                            if (operateIr.contains("制冷") || operateIr.contains("除湿") ||
                                    operateIr.contains("送风") || operateIr.contains("制热") ||
                                    operateIr.contains("自动")) {
                                // Punctuation is stripped because the stored name can carry
                                // recognizer punctuation that would break the name lookup.
                                switchAirType(similarDevice.replaceAll("[。，]", ""), operateIr, content, true);
                                similarDevice = null;
                                operateIr = null;
                                return;
                            }
                            // A direction is pending, for example "上下扫风", and only the
                            // two-character direction is passed on.
                            if (operateIr.contains("上下") || operateIr.contains("左右")) {
                                windAir(similarDevice.replaceAll("[。，]", ""), operateIr.contains("上下") ? "上下" : "左右", content);
                                similarDevice = null;
                                operateIr = null;
                                return;
                            }
                            // A number is pending. For example, operateIr "26" gives contains()
                            // "0_26", and the part after the underscore, "26", is the temperature.
                            if (!"".equals(contains(operateIr))) {
                                ThermostatAir(similarDevice.replaceAll("[。，]", ""), contains(operateIr).split("_")[1], content, true);
                                similarDevice = null;
                                operateIr = null;
                                return;
                            }
                        }
                        // Codes 1 and 0 reuse the exact-name path with the confirmed name; 2 sends
                        // the curtain stop.
                        if (operate == 1) {
                            operateDevOrYk(similarDevice, 1, content);
                        } else if (operate == 0) {
                            operateDevOrYk(similarDevice, 0, content);
                        } else if (operate == 2) {
                            stopDev(similarDevice, content);
                        }
                        similarDevice = null;
                        operateIr = null;
                    } else {
                        // A yes answer with nothing pending is echoed and answered as not
                        // understood.
                        chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                        chatter.chat(negativeResponse(), Chatter.SEND_FROM_OP);
                    }
                } else if ("不是".equals(content) || "否定".equals(content) ||
                        "不对".equals(content) || "错了".equals(content) ||
                        "不用".equals(content) || "不".equals(content) ||
                        "no".equals(content)) {
                    // The refusal is always echoed. With nothing pending, it gets the
                    // not-understood reply instead of the acknowledgement.
                    chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                    if (similarDevice == null) {
                        chatter.chat(negativeResponse(), Chatter.SEND_FROM_OP);
                        return;
                    }
                    chatter.chat(getItResponse(), Chatter.SEND_FROM_OP);
                    similarDevice = null;
                    operateIr = null;
                } else if (content.contains("上下") && similarDevice != null && "扫风".equals(operateIr)) {
                    // Answer to the direction question. The stored device may itself be a loose
                    // name, so the loose lookup is the fallback when the exact one fails.
                    operateIr = "上下";
                    if(!windAir(similarDevice, operateIr, content)) {
                        windAirByPerhapsName(similarDevice, operateIr);
                    }
                    operateIr = null;
                    similarDevice = null;
                } else if (content.contains("左右") && similarDevice != null && "扫风".equals(operateIr)) {
                    operateIr = "左右";
                    if(!windAir(similarDevice, operateIr, content)) {
                        windAirByPerhapsName(similarDevice, operateIr);
                    }
                    operateIr = null;
                    similarDevice = null;
                } else {
                    // Open is checked before close and stop, so a sentence containing both an open
                    // and a close keyword is treated as open.
                    String isOpen = isOpenOperation(content);
                    if (isOpen != null) {
                        similarDevice = null;
                        operateIr = null;
                        // First an exact-ish name in any room (which also acts), then a loose name
                        // (which only asks for confirmation). The room and scene handling runs
                        // only if both fail.
                        if (!operateDevOrYk(isOpen, 1, content) && !operateDevOrYkByPerhapsName(isOpen, 1, content)) {
                            // The target may begin with a room name, as in "客厅灯", which names room
                            // 客厅 and device 灯.
                            RoomModel room = FamilyManager.getFamilyManager().containsRoomName(isOpen);
                            if (room == null) {
                                // The whole sentence, not just the target, is matched against
                                // scene names, and every entry of a matched scene is executed.
                                SceneModel sceneModel = SceneManager.getSceneManager().getSceneBySimilarName(content);
                                if (sceneModel != null) {//存在相应的群组
                                    chatter.chat(new String[]{sceneModel.name}, Chatter.SEND_FROM_ME);
                                    for (BaseSceneModel baseScene : sceneModel.listBase) {
                                        MqttManager.getMqttManager().executeScene(baseScene.uuid, baseScene.id);
                                    }
                                    similarDevice = null;
                                    operateIr = null;
                                    chatter.chat(positiveResponse(), Chatter.SEND_FROM_OP);
                                } else {
                                    chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                                    // An empty target happens when only a space followed the
                                    // keyword. It gets the not-understood reply, because a "can't
                                    // find" reply would name nothing.
                                    if ("".equals(isOpen)) {
                                        chatter.chat(negativeResponse(), Chatter.SEND_FROM_OP);
                                    } else {
                                        chatter.chat(cantFindResponse(isOpen), Chatter.SEND_FROM_OP);
                                    }
                                }
                            } else {
                                // Only the first occurrence is removed: "客厅灯" in room "客厅" leaves
                                // "灯". The lookup is then limited to that room, which replies
                                // itself when nothing matches.
                                isOpen = isOpen.replaceFirst(room.name, "");
                                operateDevOrYk(isOpen, 1, content, room);
                            }
                        }
                    } else {
                        // Same chain as open, with code 0, used only when no open keyword matched.
                        String isClose = isCloseOperation(content);
                        if (isClose != null) {
                            similarDevice = null;
                            operateIr = null;
                            if (!operateDevOrYk(isClose, 0, content) && !operateDevOrYkByPerhapsName(isClose, 0, content)) {
                                RoomModel room = FamilyManager.getFamilyManager().containsRoomName(isClose);
                                if (room == null) {
                                    SceneModel sceneModel = SceneManager.getSceneManager().getSceneBySimilarName(content);
                                    if (sceneModel != null) {//存在相应的群组
                                        chatter.chat(new String[]{sceneModel.name}, Chatter.SEND_FROM_ME);
                                        for (BaseSceneModel baseScene : sceneModel.listBase) {
                                            MqttManager.getMqttManager().executeScene(baseScene.uuid, baseScene.id);
                                        }
                                        similarDevice = null;
                                        operateIr = null;
                                        chatter.chat(positiveResponse(), Chatter.SEND_FROM_OP);
                                    } else {
                                        chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                                        if ("".equals(isClose)) {
                                            chatter.chat(negativeResponse(), Chatter.SEND_FROM_OP);
                                        } else {
                                            chatter.chat(cantFindResponse(isClose), Chatter.SEND_FROM_OP);
                                        }
                                    }
                                } else {
                                    isClose = isClose.replaceFirst(room.name, "");
                                    operateDevOrYk(isClose, 0, content, room);
                                }
                            }
                        } else {
                            // Stop applies only to curtains. Unlike open and close, there is no
                            // scene fallback, only the room-prefix retry.
                            String isStop = isStopOperation(content);
                            if (isStop != null) {
                                similarDevice = null;
                                operateIr = null;
                                // An exact-ish curtain match acts at once. A loose match only asks
                                // and stores operate = 2 for the confirmation step.
                                if (!stopDev(isStop, content) && !stopSimilarDev(isStop, content)) {
                                    RoomModel room = FamilyManager.getFamilyManager().containsRoomName(isStop);
                                    if (room == null) {
                                        chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                                        chatter.chat(cantFindResponse(isStop), Chatter.SEND_FROM_OP);
                                    } else {
                                        isStop = isStop.replaceFirst(room.name, "");
                                        stopDev(isStop, content, room);
                                    }
                                }
                            } else {
                                // Mode commands are recognised by a Chinese mode word or an
                                // English "... mode" phrase. The Chinese words are tested first.
                                if (content.contains("制冷") || content.contains("除湿") ||
                                        content.contains("送风") || content.contains("制热") ||
                                        content.contains("自动") ||
                                        content.toLowerCase().contains("refrigeration mode") ||
                                        content.toLowerCase().contains("heating mode") ||
                                        content.toLowerCase().contains("supply mode") ||
                                        content.toLowerCase().contains("dehumidification mode") ||
                                        content.toLowerCase().contains("auto mode")
                                        ) {
                                    String cmd = "";
                                    String airName;
                                    similarDevice = null;
                                    operateIr = null;
                                    // Clearing the saved sentence here means a replay can only
                                    // come from the sentence saved in this same branch.
                                    airTypeTemp = null;
                                    if (content.contains("制冷")) {
                                        airName = content.substring(0, content.indexOf("制冷"));
                                        cmd = "制冷";
                                    } else if (content.contains("除湿")) {
                                        airName = content.substring(0, content.indexOf("除湿"));
                                        cmd = "除湿";
                                    } else if (content.contains("送风")) {
                                        airName = content.substring(0, content.indexOf("送风"));
                                        cmd = "送风";
                                    } else if (content.contains("制热")) {
                                        airName = content.substring(0, content.indexOf("制热"));
                                        cmd = "制热";
                                    } else if (content.contains("自动")) {
                                        airName = content.substring(0, content.indexOf("自动"));
                                        cmd = "自动";
                                    } else if (content.toLowerCase().contains("refrigeration mode")) {
                                        // The text before the English phrase, minus the separating
                                        // space, is the name; for "aircon heating mode", the index
                                        // is 7, so the name is "aircon". Math.max keeps a phrase
                                        // at position 0 from giving a negative end index.
                                        airName = content.substring(0, Math.max(0, content.toLowerCase().indexOf("refrigeration mode") - 1));
                                        cmd = "制冷";
                                    } else if (content.toLowerCase().contains("heating mode")) {
                                        airName = content.substring(0, Math.max(0, content.toLowerCase().indexOf("heating mode") - 1));
                                        cmd = "制热";
                                    } else if (content.toLowerCase().contains("supply mode")) {
                                        airName = content.substring(0, Math.max(0, content.toLowerCase().indexOf("supply mode") - 1));
                                        cmd = "送风";
                                    } else if (content.toLowerCase().contains("dehumidification mode")) {
                                        airName = content.substring(0, Math.max(0, content.toLowerCase().indexOf("dehumidification mode") - 1));
                                        cmd = "除湿";
                                    } else if (content.toLowerCase().contains("auto mode")) {
                                        airName = content.substring(0, Math.max(0, content.toLowerCase().indexOf("auto mode") - 1));
                                        cmd = "自动";
                                    } else {
                                        airName = "";
                                    }
                                    // Punctuation the recognizer inserts is removed so the name
                                    // can match stored remote names.
                                    airName = airName.replaceAll("[。，]", "");
                                    if (!switchAirType(airName, cmd, content, true)) {
                                        // The sentence is saved before the loose lookup, which may
                                        // set similarDevice and operateIr for a later yes.
                                        airTypeTemp = content;
                                        chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                                        switchAirTypeByPerhapsName(airName, cmd);
                                    }
                                } else {
                                    // Sweep requests are checked before temperatures, so "空调上下扫风"
                                    // is never read as a temperature command.
                                    if (content.contains("扫风")) {
                                        similarDevice = null;
                                        operateIr = null;
                                        String airName;
                                        String cmd = "扫风";
                                        if (content.contains("上下扫风") || content.contains("左右扫风")) {
                                            // The two characters before "扫风" are the direction and
                                            // are cut off: in "空调上下扫风", the index of "扫风" is 4, so
                                            // the name is the substring up to 2, "空调".
                                            airName = content.substring(0, content.indexOf("扫风") - 2).replaceAll("[。，]", "");
                                            if (content.contains("上下扫风")) {
                                                cmd = "上下扫风";
                                            } else {
                                                cmd = "左右扫风";
                                            }
                                        } else if (content.contains("扫风")) {
                                            airName = content.substring(0, content.indexOf("扫风"));
                                            cmd = "扫风";
                                        } else {
                                            airName = "";
                                        }
                                        // With no direction given, windAir asks the direction
                                        // question and stores "扫风" as the pending command instead
                                        // of sending anything.
                                        boolean isWindAir = windAir(airName, cmd, content);
                                        if (!isWindAir) {
                                            chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                                            windAirByPerhapsName(airName, cmd);
                                        }
                                    } else if (!"".equals(contains(content))) {
                                        // Any two-digit number counts as a temperature request;
                                        // the name is the text before the number.
                                        similarDevice = null;
                                        operateIr = null;
                                        String nameTemp;
                                        // "空调26度" gives contains() "2_26", so the name is the
                                        // first two characters "空调" and the temperature is "26".
                                        nameTemp = content.substring(0, Integer.parseInt(contains(content).split("_")[0])).replaceAll("[。，]", "").trim();
                                        boolean isThermostat = ThermostatAir(nameTemp, contains(content).split("_")[1], content, true);
                                        if (!isThermostat) {
                                            chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                                            ThermostatAirByPerhapsName(nameTemp, contains(content).split("_")[1]);
                                        }
                                    } else if (content.contains("情景")) {
                                        similarDevice = null;
                                        operateIr = null;
                                        // The scene name is taken from the text after the
                                        // two-character "情景" and searched by similar name. The
                                        // echo shows the stored scene name, not what was heard.
                                        int index = content.indexOf("情景");
                                        String sceneName = content.substring(index + 2).replaceAll("[，。]", "");
                                        SceneModel sceneModel = SceneManager.getSceneManager().getSceneBySimilarName(sceneName);
                                        if (sceneModel != null) {
                                            chatter.chat(new String[]{"情景" + sceneModel.name}, Chatter.SEND_FROM_ME);
                                            for (BaseSceneModel baseScene : sceneModel.listBase) {
                                                MqttManager.getMqttManager().executeScene(baseScene.uuid, baseScene.id);
                                            }
                                            chatter.chat(positiveResponse(), Chatter.SEND_FROM_OP);
                                        } else {
                                            chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                                            chatter.chat(cantFindSceneResponse(), Chatter.SEND_FROM_OP);
                                        }
                                    } else {
                                        // Without any keyword, the whole sentence is tried as a
                                        // scene name before the navigation keywords, so a scene
                                        // whose name contains a keyword wins over the screen.
                                        SceneModel sceneModel = SceneManager.getSceneManager().getSceneBySimilarName(content);
                                        if (sceneModel != null) {
                                            chatter.chat(new String[]{sceneModel.name}, Chatter.SEND_FROM_ME);
                                            for (BaseSceneModel baseScene : sceneModel.listBase) {
                                                MqttManager.getMqttManager().executeScene(baseScene.uuid, baseScene.id);
                                            }
                                            similarDevice = null;
                                            operateIr = null;
                                            chatter.chat(positiveResponse(), Chatter.SEND_FROM_OP);
                                        } else if (content.contains("房间")) {
                                            // The navigation keywords are tested in the order
                                            // written, so a sentence containing both "房间" and "设备"
                                            // opens the room screen. "遥控中心" comes before "遥控器" so
                                            // the longer word wins.
                                            chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                                            similarDevice = null;
                                            operateIr = null;
                                            chatter.chat(positiveResponse(), Chatter.SEND_FROM_OP);
                                            Intent intent = new Intent(chatter.getActivity(), RoomActivity.class);
                                            chatter.getActivity().startActivity(intent);
                                        } else if (content.contains("家庭")) {
                                            chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                                            similarDevice = null;
                                            operateIr = null;
                                            chatter.chat(positiveResponse(), Chatter.SEND_FROM_OP);
                                            Intent intent = new Intent(chatter.getActivity(), FamilyActivity.class);
                                            chatter.getActivity().startActivity(intent);
                                        } else if (content.contains("设备")) {
                                            chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                                            similarDevice = null;
                                            operateIr = null;
                                            chatter.chat(positiveResponse(), Chatter.SEND_FROM_OP);
                                            Intent intent = new Intent(chatter.getActivity(), DeviceActivity.class);
                                            chatter.getActivity().startActivity(intent);
                                        } else if (content.contains("网关")) {
                                            chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                                            similarDevice = null;
                                            operateIr = null;
                                            chatter.chat(positiveResponse(), Chatter.SEND_FROM_OP);
                                            Intent intent = new Intent(chatter.getActivity(), GatewayActivity.class);
                                            chatter.getActivity().startActivity(intent);
                                        } else if (content.contains("摄像头")) {
                                            chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                                            similarDevice = null;
                                            operateIr = null;
                                            chatter.chat(positiveResponse(), Chatter.SEND_FROM_OP);
                                            Intent intent = new Intent(chatter.getActivity(), CameraActivity.class);
                                            chatter.getActivity().startActivity(intent);
                                        } else if (content.contains("遥控中心")) {
                                            chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                                            similarDevice = null;
                                            operateIr = null;
                                            chatter.chat(positiveResponse(), Chatter.SEND_FROM_OP);
                                            Intent intent = new Intent(chatter.getActivity(), IrYKActivity.class);
                                            chatter.getActivity().startActivity(intent);
                                        } else if (content.contains("遥控器")) {
                                            chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                                            similarDevice = null;
                                            operateIr = null;
                                            chatter.chat(positiveResponse(), Chatter.SEND_FROM_OP);
                                            Intent intent = new Intent(chatter.getActivity(), IrActivity.class);
                                            chatter.getActivity().startActivity(intent);
                                        } else if (content.contains("再见") || content.contains("拜拜") || content.toLowerCase().contains("bye")) {
                                            chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                                            similarDevice = null;
                                            operateIr = null;
                                            chatter.chat(byeResponse(), Chatter.SEND_FROM_OP);
                                            // The activity finishes 1500 ms later on the handler,
                                            // after the farewell has been posted to the chat.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    chatter.getActivity().finish();
                                                }
                                            }, 1500);
                                        } else if ("中断连接".equals(content)) {
                                            chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                                            similarDevice = null;
                                            operateIr = null;
                                            chatter.chat(positiveResponse(), Chatter.SEND_FROM_OP);
                                            // Only this exact phrase triggers the MQTT clear;
                                            // containing it inside a longer sentence does not.
                                            MqttManager.getMqttManager().clear();
                                        } else if (content.contains("你好") || content.contains("您好") ||
                                                content.contains("hello") || content.contains("哈喽")) {
                                            chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                                            // Greeting and self-introduction replies leave any
                                            // pending guess in place, so a yes after a greeting
                                            // can still confirm it.
                                            hello();
                                        } else if (content.contains("你是")) {
                                            chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                                            similarDevice = null;
                                            operateIr = null;
                                            chatter.chat(descripResponse(), Chatter.SEND_FROM_OP);
                                        } else if (content.contains("我是")) {
                                            chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                                            chatter.chat(new String[]{"很高兴认识你。"}, Chatter.SEND_FROM_OP);
                                        } else if (content.contains("谢谢")) {
                                            chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                                            similarDevice = null;
                                            operateIr = null;
                                            chatter.chat(welcomeResponse(), Chatter.SEND_FROM_OP);
                                        } else {
                                            chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                                            chatter.chat(negativeResponse(), Chatter.SEND_FROM_OP);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in parsing or dispatch is only logged; the user gets no reply for
                // that utterance beyond what was already posted.
                e.printStackTrace();
            } finally {
                // Runs for every final result, including the early returns in the confirm branch
                // and thrown exceptions.
                chatter.toggleChatLong(true);
            }
        }
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
    }

    @Override
    public void onError(SpeechError speechError) {
        // Clears the buffer so partial text from the failed session is not joined to the next
        // utterance, then restores the same ready UI as a final result would.
        isSpeaking = false;
        sb = new StringBuilder();
        // The recognizer's own error description is shown as an assistant message.
        chatter.chat(new String[]{speechError.getPlainDescription(false)}, Chatter.SEND_FROM_OP);
        chatter.toggleChatButton(true);
        chatter.instruct(chatter.getActivity().getString(R.string.btn_speak_ready));
        chatter.toggleChatLong(true);
    }

    /**
     * Replacement is by substring, so number words are converted even inside longer words. Chinese
     * digits are replaced everywhere, so a name like "二楼" reaches the device lookup as "2楼".
     */
    private String dehydrate(String content) {
        String a = content.toLowerCase();

        int i;

        for (i = 0; i <= CHN_NUMBER.length - 1; i++) {
            // After this loop, "二十五" is "2十5". The 十 rules below rely on the neighbouring digits
            // already being converted.
            a = a.replaceAll(CHN_NUMBER[i], "" + i);
        }

        // Every 十 is rewritten by the first pattern that matches the whole string: "2十5" drops it
        // to give "25"; "十5" becomes "15"; "2十" becomes "20"; a lone "十" becomes "10".
        if (a.matches(".*\\d十\\d.*")) {
            a = a.replaceAll("十", "");
        } else if (a.matches(".*\\D*十\\d.*")) {
            a = a.replaceAll("十", "1");
        } else if (a.matches(".*\\d十\\D*")) {
            a = a.replaceAll("十", "0");
        } else if (a.matches(".*\\D*十\\D*")) {
            a = a.replaceAll("十", "10");
        }

        // Handles a tens word optionally followed by a units word; single words are left to the
        // final loop.
        for (i = 0; i < EN_NUMBER_2.length - 1; i++) {
            int currIndex = 0;

            if (a.contains(EN_NUMBER_2[i])) {

                // The search restarts at currIndex after each rewrite. The replaced word is gone,
                // so the next indexOf finds the following occurrence of the same tens word.
                while ((currIndex = a.indexOf(EN_NUMBER_2[i], currIndex)) != -1) {

                    String s = "";
                    // The units word is expected one character (the space) after the tens word. It
                    // is read only when another space follows it, so it must not be the last word.
                    int lastIndex = currIndex + EN_NUMBER_2[i].length() + 1;
                    int spaceIndex = a.indexOf(" ", lastIndex);
                    boolean hasNextNum = false;
                    StringBuilder temp = new StringBuilder(a);
                    // Tens digit from the array position: i = 0 ("twenty") gives 2.
                    int value = i + 2;
                    if(spaceIndex != -1) {
                        s = a.substring(lastIndex, spaceIndex);
                    }

                    if (!s.equals("")) {
                        for (int j = 0; j < EN_NUMBER.length - 1; j++) {
                            if (s.equals(EN_NUMBER[j])) {
                                // "twenty five degrees": currIndex 0, lastIndex 7, s "five" (j =
                                // 5). The range 0 to 11 is replaced by "" + 2 + 5, which
                                // concatenates to "25", giving "25 degrees".
                                a = temp.replace(currIndex, currIndex + EN_NUMBER_2[i].length() + 1 + s.length(), "" + value + j).toString();
                                hasNextNum = true;
                                break;
                            }
                        }
                    }
                    if (!hasNextNum) {
                        // No usable units word, so only the tens word is replaced, with its digit
                        // and a zero: "thirty" becomes "30".
                        a = temp.replace(currIndex, currIndex + EN_NUMBER_2[i].length(), value + "0").toString();
                    }
                }
            }
        }

        // Runs from the highest value down, so "seventeen" is replaced before "seven" and
        // "eighteen" before "eight", and the shorter word cannot break the longer one.
        for (i = EN_NUMBER.length - 1; i > 0; i--) {
            a = a.replace(EN_NUMBER[i], "" + i);
        }

        return a;
    }

    /**
     * Chinese interface language gets one of six random greetings; any other language gets a fixed
     * English one.
     */
    private String[] helloResponse() {
        String[] response;
        String language = chatter.getActivity().getResources().getConfiguration().locale.getLanguage();
        if (language.equals(Locale.CHINESE.getLanguage())) {
            switch (new Random().nextInt(6)) {
                case 0:
                    response = new String[]{"你好呀。"};
                    break;
                case 1:
                    response = new String[]{"嗨！"};
                    break;
                case 2:
                    response = new String[]{"请问有什么可以帮到您？"};
                    break;
                case 3:
                    response = new String[]{"很高兴见到你。"};
                    break;
                case 4:
                    response = new String[]{"您好。"};
                    break;
                case 5:
                    response = new String[]{"请说。"};
                    break;
                default:
                    response = new String[]{"你好呀。"};
                    break;
            }
        } else {
            response = new String[]{"Hello"};
        }
        return response;
    }

    /**
     * Used only by the sweep branch when no direction was given; the question is always in
     * Chinese.
     */
    private String[] askAirSweep() {
        String[] response;
        switch (new Random().nextInt(3)) {
            case 0:
                response = new String[]{"上下还是左右，哪种姿势？"};
                break;
            case 1:
                response = new String[]{"请问是上下扫风还是左右扫风？"};
                break;
            case 2:
                response = new String[]{"上下还是左右？难到我了。"};
                break;
            default:
                response = new String[]{"上下还是左右，哪种姿势？"};
                break;
        }
        return response;
    }

    private String[] byeResponse() {
        String[] response;
        String language = chatter.getActivity().getResources().getConfiguration().locale.getLanguage();
        if (language.equals(Locale.CHINESE.getLanguage())) {
            switch (new Random().nextInt(5)) {
                case 0:
                    response = new String[]{"再见。"};
                    break;
                case 1:
                    response = new String[]{"拜拜！"};
                    break;
                case 2:
                    response = new String[]{"等你回来。"};
                    break;
                case 3:
                    response = new String[]{"一会见。"};
                    break;
                case 4:
                    response = new String[]{"期待下次与您相遇。"};
                    break;
                default:
                    response = new String[]{"再见。"};
                    break;
            }
        } else {
            response = new String[]{"Bye"};
        }
        return response;
    }

    /**
     * Reply pool is picked by the interface language, with twelve Chinese and four English
     * variants chosen at random.
     */
    private String[] positiveResponse() {
        String[] response;
        String language = chatter.getActivity().getResources().getConfiguration().locale.getLanguage();
        if (language.equals(Locale.CHINESE.getLanguage())) {
            switch (new Random().nextInt(12)) {
                case 0:
                    response = new String[]{"好的。"};
                    break;
                case 1:
                    response = new String[]{"没问题。"};
                    break;
                case 2:
                    response = new String[]{"如你所愿。"};
                    break;
                case 3:
                    response = new String[]{"简单。"};
                    break;
                case 4:
                    response = new String[]{"嗯！"};
                    break;
                case 5:
                    response = new String[]{"OK。"};
                    break;
                case 6:
                    response = new String[]{"这难不倒我。"};
                    break;
                case 7:
                    response = new String[]{"可以。"};
                    break;
                case 8:
                    response = new String[]{"这太简单了。"};
                    break;
                case 9:
                    response = new String[]{"明白。"};
                    break;
                case 10:
                    response = new String[]{"搞定。"};
                    break;
                case 11:
                    response = new String[]{"小意思。"};
                    break;
                default:
                    response = new String[]{"好的。"};
                    break;
            }
        } else {
            switch (new Random().nextInt(4)) {
                case 0:
                    response = new String[]{"OK"};
                    break;
                case 1:
                    response = new String[]{"No problem"};
                    break;
                case 2:
                    response = new String[]{"As you wish"};
                    break;
                case 3:
                    response = new String[]{"That's it"};
                    break;
                default:
                    response = new String[]{"OK"};
                    break;
            }
        }
        return response;
    }

    /**
     * Same language rule as positiveResponse, used whenever a sentence or a yes/no answer cannot
     * be understood.
     */
    private String[] negativeResponse() {
        String[] response;
        String language = chatter.getActivity().getResources().getConfiguration().locale.getLanguage();
        if (language.equals(Locale.CHINESE.getLanguage())) {
            switch (new Random().nextInt(12)) {
                case 0:
                    response = new String[]{"对不起，我不知道您在说什么。"};
                    break;
                case 1:
                    response = new String[]{"我好像不明白。"};
                    break;
                case 2:
                    response = new String[]{"不好意思能说得简单一些吗？"};
                    break;
                case 3:
                    response = new String[]{"我有些懵逼了。"};
                    break;
                case 4:
                    response = new String[]{"我没听明白。"};
                    break;
                case 5:
                    response = new String[]{"汉语的意思真是太难懂了。"};
                    break;
                case 6:
                    response = new String[]{"我不是很懂。"};
                    break;
                case 7:
                    response = new String[]{"能换一种说法吗？"};
                    break;
                case 8:
                    response = new String[]{"我在努力听懂您的意思。"};
                    break;
                case 9:
                    response = new String[]{"我不太懂您的意思。"};
                    break;
                case 10:
                    response = new String[]{"让我揣摩揣摩您的意思。"};
                    break;
                case 11:
                    response = new String[]{"抱歉，能再说一次吗？"};
                    break;
                default:
                    response = new String[]{"对不起，我不知道您在说什么。"};
                    break;
            }
        } else {
            switch (new Random().nextInt(4)) {
                case 0:
                    response = new String[]{"Sorry, I don't know what you are saying"};
                    break;
                case 1:
                    response = new String[]{"I don't understand you"};
                    break;
                case 2:
                    response = new String[]{"Pardon?"};
                    break;
                case 3:
                    response = new String[]{"I'm a little confused"};
                    break;
                default:
                    response = new String[]{"Sorry, I don't know what you are saying"};
                    break;
            }
        }
        return response;
    }

    private String[] getItResponse() {
        return new String[]{"好吧"};
    }

    private String[] descripResponse() {
        return new String[]{"我是星辰语音助手，我能帮助您随心所欲的控制家里的智能设备。"};
    }

    private String[] welcomeResponse() {
        String[] response;
        switch (new Random().nextInt(3)) {
            case 0:
                response = new String[]{"不客气。"};
                break;
            case 1:
                response = new String[]{"您太客气了。"};
                break;
            case 2:
                response = new String[]{"说得我不好意思了，请问还有什么可以帮到您。"};
                break;
            default:
                response = new String[]{"不客气。"};
                break;
        }
        return response;
    }

    /**
     * The Chinese text also asks the user to add the named item to a room; the English text only
     * says it was not found.
     */
    private String[] cantFindResponse(String content) {
        String[] response;
        String language = chatter.getActivity().getResources().getConfiguration().locale.getLanguage();
        if (language.equals(Locale.CHINESE.getLanguage())) {
            response = new String[]{"我找不到" + content + "，请把它添加到房间中"};
        } else {
            response = new String[]{"I can't find " + content};
        }
        return response;
    }

    /**
     * roomName and content (the matched name) fill most templates; source (what was heard) appears
     * only in template 7.
     */
    private String[] findSimilarNameInRoom(String roomName, String source, String content) {
        String[] response;
        switch (new Random().nextInt(8)) {
            case 0:
                response = new String[]{"我在" + roomName + "里找到了" + content + "，请问您说的是它吗？"};
                break;
            case 1:
                response = new String[]{"您说的是" + roomName + "里的" + content + "吗？"};
                break;
            case 2:
                response = new String[]{"不知道您说的是不是" + content + "？"};
                break;
            case 3:
                response = new String[]{"是" + content + "吗？它在" + roomName + "里。"};
                break;
            case 4:
                response = new String[]{"您应该指的是" + content + "，它在" + roomName + "里。"};
                break;
            case 5:
                response = new String[]{"您是说" + content + "吗？"};
                break;
            case 6:
                response = new String[]{"也许您说的是" + roomName + "里的" + content + "。"};
                break;
            case 7:
                response = new String[]{"没有找到" + source + "，您是说" + content + "吗？"};
                break;
            default:
                response = new String[]{"我在" + roomName + "里找到了" + content + "，请问您说的是它吗？"};
                break;
        }
        return response;
    }

    private String[] cantFindSceneResponse() {
        String[] response;
        String language = chatter.getActivity().getResources().getConfiguration().locale.getLanguage();
        if (language.equals(Locale.CHINESE.getLanguage())) {
            response = new String[]{"我没有找到这个情景，您确定说对名字了吗？"};
        } else {
            response = new String[]{"I can't find the scene"};
        }
        return response;
    }

    private String[] noSupportResponse(String atType) {
        return new String[]{"对不起，" + atType + "，不支持这个命令"};
    }

    private String[] exceptionResponse() {
        String[] response;
        String language = chatter.getActivity().getResources().getConfiguration().locale.getLanguage();
        if (language.equals(Locale.CHINESE.getLanguage())) {
            response = new String[]{"对不起，发生了一个小错误"};
        } else {
            response = new String[]{"Sorry, some error happened"};
        }
        return response;
    }

    private String[] mqttExceptionResponse() {
        String[] response;
        String language = chatter.getActivity().getResources().getConfiguration().locale.getLanguage();
        if (language.equals(Locale.CHINESE.getLanguage())) {
            response = new String[]{"网络重新连接中，请再说一次。"};
        } else {
            response = new String[]{"Reconnecting to the network, could i beg your pardon?"};
        }
        return response;
    }

    private String[] ykOfflineResponse() {
        return new String[]{"遥控中心已经离线"};
    }

    private String[] devOfflineResponse() {
        String[] response;
        String language = chatter.getActivity().getResources().getConfiguration().locale.getLanguage();
        if (language.equals(Locale.CHINESE.getLanguage())) {
            response = new String[]{"设备已离线，可能无法正常控制"};
        } else {
            response = new String[]{"The device is offline"};
        }
        return response;
    }

    private String[] gatewayOfflineResponse(String devName) {
        String[] response;
        String language = chatter.getActivity().getResources().getConfiguration().locale.getLanguage();
        if (language.equals(Locale.CHINESE.getLanguage())) {
            response = new String[]{devName + "的网关已经离线，可能无法正常控制"};
        } else {
            response = new String[]{"The gateway of " + devName + " is offline"};
        }
        return response;
    }

    private String[] ykOfflineResponse(String ykName) {
        String[] response;
        String language = chatter.getActivity().getResources().getConfiguration().locale.getLanguage();
        if (language.equals(Locale.CHINESE.getLanguage())) {
            response = new String[]{ykName + "的遥控中心已经离线"};
        } else {
            response = new String[]{"Device is offline"};
        }
        return response;
    }

    /**
     * Turns an operation result code into one chat reply; codes not listed here produce no reply
     * at all.
     */
    private void answerAfterOperateDev(int code, String devName) {
        if (code == OperateResult.SUCCESS) {
            chatter.chat(positiveResponse(), Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.OFFLINE) {//设备离线
            chatter.chat(devOfflineResponse(), Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.GATEWAY_OFFLINE) {//网关离线
            chatter.chat(gatewayOfflineResponse(devName), Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.EXCEPTION) {
            chatter.chat(exceptionResponse(), Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.MQTT_EXCEPTION) {//重连中
            chatter.chat(mqttExceptionResponse(), Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.ALREADY_CLOSE) {//判断设备开和关，若之前为关闭状态，则回复以前是关着的了
            chatter.chat(closedAnswer(devName), Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.ALREADY_OPEN) {//若之前为开启状态，则回复以前是开着的了
            chatter.chat(openedAnswer(devName), Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.CANT_CLOSE_FOR_SECURITY) {
            chatter.chat(cantClsoeAnswer(devName), Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.CANT_CLOSE_DOOR_LOCK) {
            chatter.chat(cantCloseDoorAnswer(), Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.YK_OFFLINE) {//遥控中心离线
            chatter.chat(ykOfflineResponse(devName), Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.ALREADY_CLOSE_VOICE) {
            chatter.chat(new String[]{devName + "的声音已经关闭了"}, Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.ALREADY_OPEN_VOICE) {
            chatter.chat(new String[]{devName + "的声音已经打开了"}, Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.GW_VERSION_LOW) {
            chatter.chat(gatewayTooLowAnswer(), Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.CANT_OPERATE_KEY_4) {
            chatter.chat(cantOperateKey4(), Chatter.SEND_FROM_OP);
        }
    }

    private String[] closedAnswer(String name) {
        String[] response;
        String language = chatter.getActivity().getResources().getConfiguration().locale.getLanguage();
        if (language.equals(Locale.CHINESE.getLanguage())) {
            response = new String[]{name + "已经是关着的了"};
        } else {
            response = new String[]{name + " is already closed"};
        }
        return response;
    }

    private String[] openedAnswer(String name) {
        String[] response;
        String language = chatter.getActivity().getResources().getConfiguration().locale.getLanguage();
        if (language.equals(Locale.CHINESE.getLanguage())) {
            response = new String[]{name + "已经是开着的了"};
        } else {
            response = new String[]{name + " is already opened"};
        }
        return response;
    }

    private String[] cantClsoeAnswer(String name) {
        String[] response;
        String language = chatter.getActivity().getResources().getConfiguration().locale.getLanguage();
        if (language.equals(Locale.CHINESE.getLanguage())) {
            response = new String[]{"为了您的安全，" + name + "这类设备不能关闭"};
        } else {
            response = new String[]{"For your security, I can't close " + name};
        }
        return response;
    }

    private String[] cantCloseDoorAnswer() {
        String[] response;
        String language = chatter.getActivity().getResources().getConfiguration().locale.getLanguage();
        if (language.equals(Locale.CHINESE.getLanguage())) {
            response = new String[]{"门锁只能打开，不能关闭"};
        } else {
            response = new String[]{"I can only open door lock"};
        }
        return response;
    }

    private String[] gatewayTooLowAnswer() {
        String[] response;
        String language = chatter.getActivity().getResources().getConfiguration().locale.getLanguage();
        if (language.equals(Locale.CHINESE.getLanguage())) {
            response = new String[]{"设备的网关版本太低了，请先升级网关"};
        } else {
            response = new String[]{"Please update gateway first"};
        }
        return response;
    }

    private String[] cantOperateKey4() {
        String[] response;
        String language = chatter.getActivity().getResources().getConfiguration().locale.getLanguage();
        if (language.equals(Locale.CHINESE.getLanguage())) {
            response = new String[]{"不能开关随意贴设备"};
        } else {
            response = new String[]{"I can't operate this device"};
        }
        return response;
    }

    /**
     * Says the device is not in the named room, picking one of two wordings at random.
     */
    private String[] cantFindDevInRoomResponse(String roomName, String devName) {
        String[] response;
        switch (new Random().nextInt(2)) {
            case 0:
                response = new String[]{"我在" + roomName + "里没有找到" + devName};
                break;
            case 1:
                response = new String[]{roomName + "里没有" + devName};
                break;
            default:
                response = new String[]{"我没有在" + roomName + "里找到" + devName};
                break;
        }
        return response;
    }

    private boolean operateVoice(String operateDev, int operate, String content) {
        for (RoomModel roomModel : FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
            List<DeviceModel> listDev = roomModel.findDevBySimilarName(operateDev);
            if (!listDev.isEmpty()) {
                String TTSText = content.replace(operateDev, listDev.get(0).name);
                chatter.chat(new String[]{TTSText}, Chatter.SEND_FROM_ME);
                OperateResult operateResult = MqttManager.getMqttManager().operate(listDev.get(0), operate);
                answerAfterOperateDev(operateResult.getCode(), listDev.get(0).name);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true once a target has been handled, including when a reply was an error, so callers
     * stop searching. False means nothing in any room matched, and nothing was posted.
     */
    private boolean operateDevOrYk(String operateDev, int operate, String content) {
        if ("安防系统".equals(operateDev) || "security".equals(operateDev.toLowerCase())) {
            chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
            FamilyModel family = FamilyManager.getFamilyManager().getCurrentFamily();
            if (family == null) {
                chatter.chat(noFamilySecurityResponse(), Chatter.SEND_FROM_OP);
            } else {
                // Element 0 is treated as the number of security devices and element 1 as how many
                // are open. Opening when all are open, or closing when none are, gets an "already"
                // reply.
                int[] result = FamilyManager.getFamilyManager().operateSecurity(operate);
                int total = result[0];
                int open = result[1];
                if (total == open && total != 0 && operate == 1) {
                    chatter.chat(new String[]{chatter.getActivity().getString(R.string.security_already_open)}, Chatter.SEND_FROM_OP);
                } else if (open == 0 && total != 0 && operate == 0) {
                    chatter.chat(new String[]{chatter.getActivity().getString(R.string.security_already_close)}, Chatter.SEND_FROM_OP);
                } else if (total == 0) {
                    chatter.chat(noFamilySecurityResponse(), Chatter.SEND_FROM_OP);
                } else {
                    chatter.chat(positiveResponse(), Chatter.SEND_FROM_OP);
                }
            }
            return true;
        } else {
            // Rooms are searched in list order and the first room with a match wins; within a
            // room, devices are tried before remotes.
            for (RoomModel roomModel : FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
                List<DeviceModel> listDev = roomModel.findDevBySimilarName(operateDev);
                if (!listDev.isEmpty()) {
                    // For this lock type, both open and close requests go to openFinger, which
                    // asks for a password instead of sending the command directly.
                    if (listDev.get(0).type.equals("door_lock_1")) {
                        chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                        openFinger(listDev.get(0));
                    } else {
                        // The user's sentence is echoed with the heard name replaced by the stored
                        // one, so "打开客厅等" matched to "客厅灯" shows "打开客厅灯".
                        String TTSText = content.replace(operateDev, listDev.get(0).name);
                        chatter.chat(new String[]{TTSText}, Chatter.SEND_FROM_ME);
                        OperateResult operateResult = MqttManager.getMqttManager().operate(listDev.get(0), operate);
                        answerAfterOperateDev(operateResult.getCode(), listDev.get(0).name);
                    }
                    return true;
                } else {
                    List<YKModel> listYK = roomModel.findYKBySimilarName(operateDev);
                    if (!listYK.isEmpty()) {
                        String TTSText = content.replace(operateDev, listYK.get(0).name);
                        chatter.chat(new String[]{TTSText}, Chatter.SEND_FROM_ME);
                        OperateResult operateResult = null;
                        // Remotes use the remote-control operator rather than MQTT; a null result
                        // is answered with the unsupported-model message.
                        if (operate == 1) {
                            operateResult = openYK(listYK.get(0));
                        } else {
                            operateResult = closeYK(listYK.get(0));
                        }

                        if (operateResult == null) {
                            chatter.chat(new String[]{"该设备不支持此命令，建议您删除此设备并重新更换该设备型号，保证设备与遥控中心匹配"}, Chatter.SEND_FROM_OP);
                        } else {
                            answerAfterOperateDev(operateResult.getCode(), listYK.get(0).name);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Room-limited variant used after a room prefix was stripped. Reply names carry the room
     * prefix, as in "客厅" + "灯".
     */
    private boolean operateDevOrYk(String operateDev, int operate, String content, RoomModel room) {
        List<DeviceModel> listDev = room.findDevBySimilarName(operateDev);
        if (!listDev.isEmpty()) {
            if (listDev.get(0).type.equals("door_lock_1")) {
                chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                openFinger(listDev.get(0));
            } else {
                String TTSText = content.replace(operateDev, listDev.get(0).name);
                chatter.chat(new String[]{TTSText}, Chatter.SEND_FROM_ME);
                OperateResult operateResult = MqttManager.getMqttManager().operate(listDev.get(0), operate);
                answerAfterOperateDev(operateResult.getCode(), room.name + listDev.get(0).name);
            }
            return true;
        } else {
            List<YKModel> listYK = room.findYKBySimilarName(operateDev);
            if (!listYK.isEmpty()) {
                String TTSText = content.replace(operateDev, listYK.get(0).name);
                chatter.chat(new String[]{TTSText}, Chatter.SEND_FROM_ME);
                OperateResult operateResult = null;
                if (operate == 1) {
                    operateResult = openYK(listYK.get(0));
                } else {
                    operateResult = closeYK(listYK.get(0));
                }

                if (operateResult == null) {
                    chatter.chat(new String[]{"该设备不支持此命令，建议您删除此设备并重新更换该设备型号，保证设备与遥控中心匹配"}, Chatter.SEND_FROM_OP);
                } else {
                    answerAfterOperateDev(operateResult.getCode(), room.name + listYK.get(0).name);
                }
                return true;
            }
        }
        // Unlike the all-rooms version, a miss here is answered directly, so the caller's ignored
        // return value loses nothing.
        chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
        chatter.chat(cantFindDevInRoomResponse(room.name, operateDev), Chatter.SEND_FROM_OP);
        return false;
    }

    /**
     * Loose match used only after the exact-ish one failed. Nothing is sent; the guess and the
     * command are stored for the next yes. Door locks skip the question and go straight to the
     * password dialog.
     */
    private boolean operateDevOrYkByPerhapsName(String operateDev, int operate, String content) {
        for (RoomModel roomModel : FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
            List<DeviceModel> list = roomModel.findDevByPerhapsName(operateDev);
            if (!list.isEmpty()) {
                if (list.get(0).type.equals("door_lock_1")) {
                    chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                    openFinger(list.get(0));
                } else {
                    chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                    chatter.chat(findSimilarNameInRoom(roomModel.name, operateDev, list.get(0).name), Chatter.SEND_FROM_OP);
                    similarDevice = list.get(0).name;
                    this.operate = operate;
                }
                return true;
            }
            List<YKModel> listYK = roomModel.findYKByPerhapsName(operateDev);
            if (!listYK.isEmpty()) {
                chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                chatter.chat(findSimilarNameInRoom(roomModel.name, operateDev, listYK.get(0).name), Chatter.SEND_FROM_OP);
                similarDevice = listYK.get(0).name;
                this.operate = operate;
                return true;
            }
        }
        return false;
    }

    /**
     * Only curtains can be stopped. The stop is sent as two operations, "touch" and "touch_1",
     * both with value 0, in one call.
     */
    private boolean stopDev(String stopDev, String content) {
        for (RoomModel roomModel : FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
            DeviceModel deviceModel = roomModel.findDev(stopDev);
            if (deviceModel != null && deviceModel.type.equals("curtain")) {
                String TTSText = content.replace(stopDev, deviceModel.name);
                chatter.chat(new String[]{TTSText}, Chatter.SEND_FROM_ME);
                MqttOperation mqttOperation1 = new MqttOperation("touch", 0);
                MqttOperation mqttOperation2 = new MqttOperation("touch_1", 0);
                OperateResult operateResult = MqttManager.getMqttManager().operate(deviceModel, mqttOperation1, mqttOperation2);
                answerAfterOperateDev(operateResult.getCode(), deviceModel.name);
                return true;
            }
        }

        // Second pass: a room whose findDev hit is a curtain and which also has a similar-name
        // match. The command goes to the findDev device, and the echo uses the similar-name
        // device's name.
        for (RoomModel roomModel : FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
            DeviceModel deviceModel = roomModel.findDev(stopDev);
            if (deviceModel != null && deviceModel.type.equals("curtain")) {
                List<DeviceModel> list = roomModel.findDevBySimilarName(stopDev);
                if (!list.isEmpty()) {
                    String TTSText = content.replace(stopDev, list.get(0).name);
                    chatter.chat(new String[]{TTSText}, Chatter.SEND_FROM_ME);
                    MqttOperation mqttOperation1 = new MqttOperation("touch", 0);
                    MqttOperation mqttOperation2 = new MqttOperation("touch_1", 0);
                    OperateResult operateResult = MqttManager.getMqttManager().operate(deviceModel, mqttOperation1, mqttOperation2);
                    answerAfterOperateDev(operateResult.getCode(), list.get(0).name);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Room-limited stop. It replies with the room-specific "not found" text itself when no curtain
     * matches.
     */
    private boolean stopDev(String stopDev, String content, RoomModel currentRoom) {
        DeviceModel deviceModel = currentRoom.findDev(stopDev);
        if (deviceModel != null && deviceModel.type.equals("curtain")) {
            String TTSText = content.replace(stopDev, deviceModel.name);
            chatter.chat(new String[]{TTSText}, Chatter.SEND_FROM_ME);
            MqttOperation mqttOperation1 = new MqttOperation("touch", 0);
            MqttOperation mqttOperation2 = new MqttOperation("touch_1", 0);
            OperateResult operateResult = MqttManager.getMqttManager().operate(deviceModel, mqttOperation1, mqttOperation2);
            answerAfterOperateDev(operateResult.getCode(), currentRoom.name + deviceModel.name);
            return true;
        } else {
            deviceModel = currentRoom.findDev(stopDev);
            if (deviceModel != null && deviceModel.type.equals("curtain")) {
                List<DeviceModel> list = currentRoom.findDevBySimilarName(stopDev);
                if (!list.isEmpty()) {
                    String TTSText = content.replace(stopDev, list.get(0).name);
                    chatter.chat(new String[]{TTSText}, Chatter.SEND_FROM_ME);
                    MqttOperation mqttOperation1 = new MqttOperation("touch", 0);
                    MqttOperation mqttOperation2 = new MqttOperation("touch_1", 0);
                    OperateResult operateResult = MqttManager.getMqttManager().operate(deviceModel, mqttOperation1, mqttOperation2);
                    answerAfterOperateDev(operateResult.getCode(), currentRoom.name + list.get(0).name);
                    return true;
                }
            }

            chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
            chatter.chat(cantFindDevInRoomResponse(currentRoom.name, stopDev), Chatter.SEND_FROM_OP);
            return false;
        }
    }

    /**
     * Takes the first loose match in each room and offers it only if it is a curtain; operate = 2
     * makes a later yes call stopDev with the confirmed name.
     */
    private boolean stopSimilarDev(String stopDev, String content) {
        for (RoomModel roomModel : FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
            DeviceModel deviceModel = roomModel.findDevByPerhapsName(stopDev).isEmpty() ? null : roomModel.findDevByPerhapsName(stopDev).get(0);
            if (deviceModel != null && deviceModel.type.equals("curtain")) {
                List<DeviceModel> list = roomModel.findDevByPerhapsName(stopDev);
                if (!list.isEmpty()) {
                    chatter.chat(new String[]{content}, Chatter.SEND_FROM_ME);
                    chatter.chat(findSimilarNameInRoom(roomModel.name, stopDev, list.get(0).name), Chatter.SEND_FROM_OP);
                    similarDevice = list.get(0).name;
                    operate = 2;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the "door_lock_1" type is handled; other types return silently. If the lock has a
     * password (pass == "true"), a password dialog is shown; otherwise a reminder leads to the
     * device screen.
     */
    public void openFinger(final DeviceModel deviceModel) {
        if ("door_lock_1".equals(deviceModel.type)) {
            if ("true".equals(deviceModel.pass)) {
                String[] info = {chatter.getActivity().getString(R.string.finger_pw)};
                chatter.chat(info, Chatter.SEND_FROM_OP);
                final EditText editText;
                View v = LayoutInflater.from(chatter.getActivity()).inflate(R.layout.layout_finger_pass, null);
                editText = (EditText) v.findViewById(R.id.etFingerPw);
                MAlertDialog.Builder builder = new MAlertDialog.Builder(chatter.getActivity())
                        .setTitle(R.string.finger_pw)
                        .setContentView(v)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // An empty entry shows a toast and starts no check; only non-empty
                                // input dismisses the dialog and starts the network check.
                                if (!"".equals(editText.getText().toString().trim())) {
                                    dialogInterface.dismiss();
                                    new checkDoorPass(deviceModel.mac, editText.getText().toString().trim(), deviceModel).execute();
                                } else {
                                    Toast.makeText(chatter.getActivity(), chatter.getActivity().getString(R.string.finger_pw_et), Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, null);
                builder.create().show();
            } else {
                String[] info = {chatter.getActivity().getString(R.string.finger_no_pw)};
                chatter.chat(info, Chatter.SEND_FROM_OP);
                MAlertDialog.Builder builder = new MAlertDialog.Builder(chatter.getActivity())
                        .setTitle(R.string.remind_msg)
                        .setMessage(R.string.finger_no_pw)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                Intent intent = new Intent(chatter.getActivity(), DeviceActivity.class);
                                // The lock's MAC is passed as "deviceMac" so the device screen can
                                // open on that lock.
                                intent.putExtra("deviceMac",deviceModel.mac);
                                chatter.getActivity().startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, null);
                builder.create().show();
            }
        }
    }

    /**
     * Checks the door password off the main thread, then sends the open command and replies on the
     * main thread.
     */
    private class checkDoorPass extends AsyncTask {

        private String mac;
        private String pass;
        private DeviceModel deviceModel;

        public checkDoorPass(String mac, String pass, DeviceModel deviceModel) {
            this.mac = mac;
            this.pass = pass;
            this.deviceModel = deviceModel;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The network call runs in the background, so the MQTT operation and the chat updates
            // happen only in onPostExecute.
            return NetManager.getNetManager().checkDoorPass(mac, pass);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The result may arrive after the activity is gone; in that case nothing is shown or
            // sent.
            if (chatter.getActivity() != null) {
                String result = o.toString();

                // This exact string marks a server failure; anything else is parsed as JSON with a
                // boolean "success" and, on failure, an "info" message shown to the user.
                if (result.equals("SERVER_EXCEPTION")) {
                    String[] info = {chatter.getActivity().getString(R.string.internet_exception)};
                    chatter.chat(info, Chatter.SEND_FROM_OP);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getBoolean("success")) {
                            // A confirmed password leads to an operate call with value 2 on the
                            // lock; its result code is answered like any other device.
                            OperateResult operateResult = MqttManager.getMqttManager().operate(deviceModel, 2);
                            if (operateResult.getCode() == OperateResult.SUCCESS) {
                            }
                            answerAfterOperateDev(operateResult.getCode(), deviceModel.name);
                        } else {
                            String[] info = {jsonObject.getString("info")};
                            chatter.chat(info, Chatter.SEND_FROM_OP);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        String[] info = {chatter.getActivity().getString(R.string.exception)};
                        chatter.chat(info, Chatter.SEND_FROM_OP);
                    }
                }
            }
        }
    }

    private String[] noFamilySecurityResponse() {
        return new String[]{"您还没有安防设备哦。"};
    }

    /**
     * Tries a mode-plus-temperature command first, then a replay of the saved sentence, then the
     * plain mode command. Returns false when no remote in any room matches airName by similar
     * name.
     */
    private boolean switchAirType(String airName, String atType, String content, boolean isSpeak) {
        int indexObj = content.indexOf(atType);
        // The temperature search starts two characters after the mode word: for "空调制冷26度",
        // indexObj is 2, content1 is "26度", and contains() gives "0_26", so the temperature is
        // "26".
        if (content.length() > 2 && indexObj + 2 < content.length()) {
            String content1 = content.substring(indexObj + 2, content.length());
            if (!"".equals(contains(content1))) {
                // mode command followed by a temperature
                for (RoomModel roomModel : FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
                    List<YKModel> listYK = roomModel.findYKBySimilarName(airName);
                    if (!listYK.isEmpty()) {
                        // Sends one command holding both mode and temperature; the mode is also
                        // stored as the voice air type.
                        OperateResult operateResult = ThermostatWithType(listYK.get(0), atType, contains(content1).split("_")[1]);
                        chatter.chat(new String[]{content.replace(airName, listYK.get(0).name)}, Chatter.SEND_FROM_ME);
                        if (operateResult == null) {
                            chatter.chat(new String[]{content.replace(airName, listYK.get(0).name)}, Chatter.SEND_FROM_ME);
                            chatter.chat(new String[]{"该设备不支持此命令，建议您删除此设备并重新更换该设备型号，保证设备与遥控中心匹配"}, Chatter.SEND_FROM_OP);
                        } else {
                            answerAfterOperateDev(operateResult.getCode(), listYK.get(0).name);
                            return true;
                        }
                    }
                }
                // When a temperature follows but no remote matches by similar name, the method
                // returns false without trying the plain mode path.
                return false;
            }
        }

        // The field is cleared before the nested call so the saved sentence is replayed only once.
        // When the replay is handled, the plain mode command below is not sent.
        if (airTypeTemp != null) {
            String tempContent = airTypeTemp;
            airTypeTemp = null;
            if (switchAirType(airName, atType, tempContent, false)) {
                return true;
            }
        }

        // Plain mode command without a temperature; the mode's fixed default command is sent.
        for (RoomModel roomModel : FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
            List<YKModel> listYK = roomModel.findYKBySimilarName(airName);
            if (!listYK.isEmpty()) {
                chatter.chat(new String[]{content.replace(airName, listYK.get(0).name)}, Chatter.SEND_FROM_ME);
                OperateResult operateResult = switchType(listYK.get(0), atType);
                if (operateResult == null) {
                    chatter.chat(new String[]{"该设备不支持此命令，建议您删除此设备并重新更换该设备型号，保证设备与遥控中心匹配"}, Chatter.SEND_FROM_OP);
                } else {
                    answerAfterOperateDev(operateResult.getCode(), listYK.get(0).name);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Fallback after switchAirType failed. A loose match stores the guess and the mode for a yes
     * reply; no match gives a "can't find" reply.
     */
    private void switchAirTypeByPerhapsName(String airName, String atType) {
        for (RoomModel roomModel : FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
            List<YKModel> listYK = roomModel.findYKByPerhapsName(airName);
            if (!listYK.isEmpty()) {
                chatter.chat(findSimilarNameInRoom(roomModel.name, airName, listYK.get(0).name), Chatter.SEND_FROM_OP);
                similarDevice = listYK.get(0).name;
                this.operateIr = atType;
                return;
            }
        }
        chatter.chat(cantFindResponse(airName), Chatter.SEND_FROM_OP);
    }

    /**
     * Finds a remote by similar name. Without a direction, it asks which one and stores the device
     * and "扫风" as pending; with a direction, it sends the sweep command.
     */
    private boolean windAir(String airName, String atType, String content) {
        for (RoomModel roomModel : FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
            List<YKModel> listYK = roomModel.findYKBySimilarName(airName);
            if (!listYK.isEmpty()) {
                chatter.chat(new String[]{content.replace(airName, listYK.get(0).name)}, Chatter.SEND_FROM_ME);
                if ("扫风".equals(atType)) {
                    chatter.chat(askAirSweep(), Chatter.SEND_FROM_OP);
                    similarDevice = listYK.get(0).name;
                    this.operateIr = "扫风";
                } else {
                    OperateResult operateResult = windAir(listYK.get(0), atType);
                    if (operateResult == null) {
                        chatter.chat(new String[]{"该设备不支持此命令，建议您删除此设备并重新更换该设备型号，保证设备与遥控中心匹配"}, Chatter.SEND_FROM_OP);
                    } else {
                        answerAfterOperateDev(operateResult.getCode(), listYK.get(0).name);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Loose fallback for sweep requests. The direction or "扫风" is stored so the confirm branch can
     * finish it.
     */
    private void windAirByPerhapsName(String airName, String atType) {
        for (RoomModel roomModel : FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
            List<YKModel> listYK = roomModel.findYKByPerhapsName(airName);
            if (!listYK.isEmpty()) {
                chatter.chat(findSimilarNameInRoom(roomModel.name, airName, listYK.get(0).name), Chatter.SEND_FROM_OP);
                similarDevice = listYK.get(0).name;
                this.operateIr = atType;
                return;
            }
        }
        chatter.chat(cantFindResponse(airName), Chatter.SEND_FROM_OP);
    }

    // returns "<index>_<number>" for the first two-digit number found, or "" if none
    public String contains(String airName) {
        String result = "";
        // Candidates are checked in increasing numeric order, so the result is the smallest
        // two-digit number present, not the leftmost one.
        for (int i = 10; i <= 99; i++) {
            if (airName.contains("" + i)) {
                result = (airName.indexOf("" + i) + "_" + i);
                break;
            }
        }
        return result;
    }

    /**
     * Temperatures outside 16 to 30 are refused with a message. The method still returns true,
     * because a remote was found and answered.
     */
    private boolean ThermostatAir(String airName, String atType, String content, boolean isSpeak) {
        for (RoomModel roomModel : FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
            List<YKModel> listYK = roomModel.findYKBySimilarName(airName);
            if (!listYK.isEmpty()) {
                if (isSpeak) {
                    chatter.chat(new String[]{content.replace(airName, listYK.get(0).name)}, Chatter.SEND_FROM_ME);
                }
                if (Integer.parseInt(atType) <= 30 && Integer.parseInt(atType) >= 16) {
                    OperateResult operateResult = ThermostatAir(listYK.get(0), atType);
                    if (operateResult == null) {
                        // A null result means the remembered mode is neither cooling nor heating,
                        // so the user is asked to set one of those first.
                        chatter.chat(new String[]{"请先让空调制冷或制热"}, Chatter.SEND_FROM_OP);
                    } else if (isSpeak) {
                        answerAfterOperateDev(operateResult.getCode(), listYK.get(0).name);
                    }
                } else {
                    chatter.chat(new String[]{"温度调节范围是16摄氏度到30摄氏度"}, Chatter.SEND_FROM_OP);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Loose fallback for temperature commands. The temperature string becomes operateIr, which the
     * confirm branch reads back through contains().
     */
    private void ThermostatAirByPerhapsName(String airName, String atType) {
        for (RoomModel roomModel : FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
            List<YKModel> listYK = roomModel.findYKByPerhapsName(airName);
            if (!listYK.isEmpty()) {
                chatter.chat(findSimilarNameInRoom(roomModel.name, airName, listYK.get(0).name), Chatter.SEND_FROM_OP);
                similarDevice = listYK.get(0).name;
                this.operateIr = atType;
                return;
            }
        }
        chatter.chat(cantFindResponse(airName), Chatter.SEND_FROM_OP);
    }

    /**
     * The power-on command is chosen from the remote's type name: types containing "空调" get "on",
     * all others "power".
     */
    private OperateResult openYK(YKModel yk) {
        String tOperate;
        if (YKManager.getykManager().getTypeByTid(yk.type).contains("空调")) {
            tOperate = "on";
        } else {
            tOperate = "power";
        }
        OperateResult operateResult = YKOperator.getYkOperator().OperateYK("" + yk.id, yk.code, tOperate);
        return operateResult;
    }

    /**
     * Air conditioners get "off"; set-top boxes and televisions get the same "power" command used
     * to open them; everything else gets "poweroff".
     */
    private OperateResult closeYK(YKModel yk) {
        String type = YKManager.getykManager().getTypeByTid(yk.type);
        String tOperate;
        if (YKManager.getykManager().getTypeByTid(yk.type).contains("空调")) {
            tOperate = "off";
        } else if (type.contains("互联网机顶盒") || type.contains("电视") || type.contains("电视机顶盒")) {
            tOperate = "power";
        } else {
            tOperate = "poweroff";
        }
        OperateResult operateResult = YKOperator.getYkOperator().OperateYK("" + yk.id, yk.code, tOperate);
        return operateResult;
    }

    /**
     * Builds the mode command for the remote's version and records the mode letter (r, d, w, h or
     * a) in the remote manager for later sweep and temperature commands. An unknown mode leaves
     * cmd empty, and it is still sent.
     */
    private OperateResult switchType(YKModel yk, String atType) {
        String cmd = "";
        // Version "1" remotes take the short form such as "ar16"; all other versions take the
        // underscore-separated form such as "r_s0_16_u0_l0_p0".
        if ("1".equals(yk.version)) {
            if (atType.contains("制冷")) {
                cmd = "ar16";
                YKManager.getykManager().setVoiceAirType("r");
            } else if (atType.contains("除湿")) {
                cmd = "ad";
                YKManager.getykManager().setVoiceAirType("d");
            } else if (atType.contains("送风")) {
                cmd = "aw";
                YKManager.getykManager().setVoiceAirType("w");
            } else if (atType.contains("制热")) {
                cmd = "ah26";
                YKManager.getykManager().setVoiceAirType("h");
            } else if (atType.contains("自动")) {
                cmd = "aa";
                YKManager.getykManager().setVoiceAirType("a");
            }
        } else {
            if (atType.contains("制冷")) {
                cmd = "r_s0_16_u0_l0_p0";
                YKManager.getykManager().setVoiceAirType("r");
            } else if (atType.contains("除湿")) {
                cmd = "d_s0__u0_l0_p0";
                YKManager.getykManager().setVoiceAirType("d");
            } else if (atType.contains("送风")) {
                cmd = "w_s0_16_u0_l0_p0";
                YKManager.getykManager().setVoiceAirType("w");
            } else if (atType.contains("制热")) {
                cmd = "h_s0_26_u0_l0_p0";
                YKManager.getykManager().setVoiceAirType("h");
            } else if (atType.contains("自动")) {
                cmd = "a_s0__u0_l0_p0";
                YKManager.getykManager().setVoiceAirType("a");
            }
        }
        OperateResult operateResult = YKOperator.getYkOperator().OperateYK("" + yk.id, yk.code, cmd);
        return operateResult;
    }

    /**
     * Builds the sweep command from the remembered mode. Either direction sets cooling first when
     * no mode is remembered. The two directions differ only in the l field.
     */
    private OperateResult windAir(YKModel yk, String atType) {
        String cmd;
        if ("".equals(YKManager.getykManager().getVoiceAirType())) {
            YKManager.getykManager().setVoiceAirType("r");
        }
        if (atType.contains("上下")) {
            // With remembered mode "h", up-down gives "h_s0_16_u1_l0_p0". The temperature field is
            // always 16, whatever was set before.
            cmd = YKManager.getykManager().getVoiceAirType() + "_s0_16_u1_l0_p0";
        } else {
            cmd = YKManager.getykManager().getVoiceAirType() + "_s0_16_u1_l1_p0";
        }
        OperateResult operateResult = YKOperator.getYkOperator().OperateYK("" + yk.id, yk.code, cmd);
        return operateResult;
    }

    private OperateResult ThermostatAir(YKModel yk, String atType) {
        // With no remembered mode, a temperature above 26 picks heating and 26 or below picks
        // cooling: 28 gives "h", 24 gives "r".
        if ("".equals(YKManager.getykManager().getVoiceAirType())) {
            if (Integer.parseInt(atType) > 26) {
                YKManager.getykManager().setVoiceAirType("h");
            } else {
                YKManager.getykManager().setVoiceAirType("r");
            }
        }
        if ("r".equals(YKManager.getykManager().getVoiceAirType()) ||
                "h".equals(YKManager.getykManager().getVoiceAirType())) {
            String cmd;
            // With remembered "r" and "24", version "1" sends "ar24" and other versions send
            // "r_s0_24_u0_l0_p0".
            if ("1".equals(yk.version)) {
                cmd = "a" + YKManager.getykManager().getVoiceAirType() + atType;
            } else {
                cmd = YKManager.getykManager().getVoiceAirType() + "_s0_" + atType + "_u0_l0_p0";
            }
            OperateResult operateResult = YKOperator.getYkOperator().OperateYK("" + yk.id, yk.code, cmd);
            return operateResult;
        } else {
            return null;
        }
    }

    /**
     * Same as switchType, except cooling and heating carry the spoken temperature: heating with
     * "28" gives "ah28" or "h_s0_28_u0_l0_p0". The other modes ignore atNum.
     */
    private OperateResult ThermostatWithType(YKModel yk, String atType, String atNum) {
        String cmd = "";
        if ("1".equals(yk.version)) {
            if (atType.contains("制冷")) {
                cmd = "ar" + atNum;
                YKManager.getykManager().setVoiceAirType("r");
            } else if (atType.contains("除湿")) {
                cmd = "ad";
                YKManager.getykManager().setVoiceAirType("d");
            } else if (atType.contains("送风")) {
                cmd = "aw";
                YKManager.getykManager().setVoiceAirType("w");
            } else if (atType.contains("制热")) {
                cmd = "ah" + atNum;
                YKManager.getykManager().setVoiceAirType("h");
            } else if (atType.contains("自动")) {
                cmd = "aa";
                YKManager.getykManager().setVoiceAirType("a");
            }
        } else {
            if (atType.contains("制冷")) {
                cmd = "r_s0_" + atNum + "_u0_l0_p0";
                YKManager.getykManager().setVoiceAirType("r");
            } else if (atType.contains("除湿")) {
                cmd = "d_s0__u0_l0_p0";
                YKManager.getykManager().setVoiceAirType("d");
            } else if (atType.contains("送风")) {
                cmd = "w_s0_16_u0_l0_p0";
                YKManager.getykManager().setVoiceAirType("w");
            } else if (atType.contains("制热")) {
                cmd = "h_s0_" + atNum + "_u0_l0_p0";
                YKManager.getykManager().setVoiceAirType("h");
            } else if (atType.contains("自动")) {
                cmd = "a_s0__u0_l0_p0";
                YKManager.getykManager().setVoiceAirType("a");
            }
        }
        OperateResult operateResult = YKOperator.getYkOperator().OperateYK("" + yk.id, yk.code, cmd);
        return operateResult;
    }

    /**
     * The codes 1, 2 and 3 select the open, close and stop keyword lists in getKeyWord.
     */
    private String isOpenOperation(String content) {
        return isOperation(content, 1);
    }

    private String isCloseOperation(String content) {
        return isOperation(content, 2);
    }

    private String isStopOperation(String content) {
        return isOperation(content, 3);
    }

    // returns the text after the first matching keyword, or null if none matches
    private String isOperation(String content, int operate) {
        // Matching is done on a lowercased copy, so the returned target is lowercase too.
        String strLow = content.toLowerCase();
        String[] KEYWORD = getKeyWord(operate);
        for (String keyword : KEYWORD) {
            if (strLow.contains(keyword)) {
                // The target is everything after the first match of the keyword, with filler
                // particles and punctuation removed: "打开客厅灯吧。" matches "开" and gives "客厅灯".
                String strRest = strLow.substring(strLow.indexOf(keyword) + keyword.length()).replaceAll("[吧呀啊呃额嗯吗。，]", "");
                // An empty target makes the loop try the next keyword. A single leading space is
                // dropped, so "open the lamp" gives "lamp" through "open the" before "open" is
                // reached.
                if (strRest.length() > 0) {
                    if (strRest.startsWith(" ")) {
                        strRest = strRest.substring(1);
                    }
                    return strRest;
                }
            }
        }
        return null;
    }

    /**
     * Unknown codes fall back to the open keywords.
     */
    private String[] getKeyWord(int operate) {
        String[] keyword;
        switch (operate) {
            case 1:
                keyword = OPEN_KEYWORD;
                break;
            case 2:
                keyword = CLOSE_KEYWORD;
                break;
            case 3:
                keyword = STOP_KEYWORD;
                break;
            default:
                keyword = OPEN_KEYWORD;
                break;
        }
        return keyword;
    }

    /**
     * Posts a random greeting as an assistant message; it is also called from the greeting branch
     * of onResult.
     */
    public void hello() {
        chatter.chat(helloResponse(), Chatter.SEND_FROM_OP);
    }
}

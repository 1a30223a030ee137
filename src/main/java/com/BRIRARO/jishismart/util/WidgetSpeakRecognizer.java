/*
 * Turns speech recognizer results into smart-home commands and spoken-style replies for a widget.
 * Partial results are buffered in sb until the final one arrives. The text then has Chinese
 * numerals converted to digits and is matched by keyword as a scene request, a close command, an
 * open command, a greeting or anything else. Scene and device names are looked up by pinyin in the
 * widget's current family, then run through WidgetMqttManager. Each outcome is answered through
 * the shared Chatter, which also gets its button and long-press state restored after each final
 * result or error.
 */
package com.BRIRARO.jishismart.util;

import android.os.Bundle;
import android.util.Log;

import com.BRIRARO.jishismart.model.BaseSceneModel;
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.model.SceneModel;
import com.BRIRARO.jishismart.model.WidgetFamilyModel;
import com.BRIRARO.jishismart.model.manager.WidgetFamilyManager;
import com.BRIRARO.jishismart.util.Manager.WidgetMqttManager;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class WidgetSpeakRecognizer implements RecognizerListener {

    private String airTypeTemp;
    private String operateIr;
    private Chatter chatter;
    /**
     * Each entry's index equals the digit it spells, so dehydrate can replace the entry at i with
     * the text of i.
     */
    private String[] CHN_NUMBER = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    /**
     * Holds the partial result strings of the current utterance; it is replaced with a fresh
     * builder after the final result and on error, so one utterance never leaks into the next.
     */
    private StringBuilder sb = new StringBuilder();
    private String similarDevice;
    private int operate;

    public WidgetSpeakRecognizer(Chatter chatter) {
        this.chatter = chatter;
    }


    @Override
    public void onVolumeChanged(int i, byte[] bytes) {

    }

    /**
     * The listening indicator is switched on only when the chatter reports itself enabled.
     */
    @Override
    public void onBeginOfSpeech() {
        if (chatter.isEnabled()) {
            chatter.toggleChatIndicator(Chatter.INDICATOR_ON);
        }
    }

    @Override
    public void onEndOfSpeech() {
    }

    /**
     * The boolean marks the last result of an utterance; every call, partial or last, first posts
     * the speak-over event.
     */
    @Override
    public void onResult(RecognizerResult recognizerResult, boolean b) {
        EventBus.getDefault().post(new EventMessage("JSWidget_Speak_Over"));
        if (!b) {
            // Partial result, so only buffer it and wait for the last one.
            sb.append(recognizerResult.getResultString());
        } else {
            String speak = sb.append(recognizerResult.getResultString()).toString();
            // Reset before parsing, so an exception below cannot leave stale text for the next
            // utterance.
            sb = new StringBuilder();
            speak = dehydrate(speak);
            Log.i("speak", "speak=" + speak + "init_result" + sb.toString());
            chatter.toggleChatButton(true);
            String target;
            try {
                // Keyword order decides the intent: a scene request wins over everything, and
                // close is tested before open, so text containing both 关 and 开 is treated as a
                // close command.
                if (speak.contains("情景")) {
                    operateIr = null;
                    // The scene name is everything after the first 情景, skipping its two
                    // characters.
                    target = speak.substring(speak.indexOf("情景") + 2);
                    target = target.replaceAll("[，。]", "");
                    SceneModel sceneModel = getSceneBySimilarName(target);
                    if (sceneModel != null) {
                        // A scene is run by executing each of its base scenes in list order, then
                        // giving one positive reply.
                        for (BaseSceneModel baseSceneModel : sceneModel.listBase) {
                            WidgetMqttManager.getWidgetMqttManager().executeScene(baseSceneModel.uuid, baseSceneModel.id);
                        }
                        chatter.chat(positiveResponse(), Chatter.SEND_FROM_OP);
                    } else {
                        chatter.chat(cantFindSceneResponse(), Chatter.SEND_FROM_OP);
                    }
                } else if (speak.contains("关") || speak.contains("关闭") || speak.contains("关掉")) {
                    String deviceName = "";
                    // The two-character verbs are tested before the single 关 so the whole verb is
                    // cut off: for 关闭客厅灯 this yields 客厅灯, whereas cutting after 关 alone would
                    // leave 闭客厅灯.
                    if (speak.contains("关闭")){
                        deviceName = speak.substring(speak.indexOf("关闭") + 2);
                    }else if (speak.contains("关掉")){
                        deviceName = speak.substring(speak.indexOf("关掉") + 2);
                    }else if (speak.contains("关")){
                        deviceName = speak.substring(speak.indexOf("关") + 1);
                    }
                    // Drops filler particles and punctuation anywhere in the name, so 关掉台灯吧 ends
                    // up as 台灯.
                    deviceName = deviceName.replaceAll("[吧呀啊呃额嗯吗。，]", "");
                    similarDevice=null;
                    // Operation code 0 means close; the open branch passes 1.
                    boolean isFind = operateDevOrYk(deviceName, 0,speak);
                    if (!isFind) {
                        chatter.chat(cantFindResponse(deviceName), Chatter.SEND_FROM_OP);
                    }
                } else if (speak.contains("开") || speak.contains("打开") || speak.contains("开启")) {
                    String deviceName = "";
                    if (speak.contains("打开")){
                        // Same ordering as the close branch: 打开 and 开启 are cut whole before the
                        // bare 开 is tried.
                        deviceName = speak.substring(speak.indexOf("打开") + 2);
                    }else if (speak.contains("开启")){
                        deviceName = speak.substring(speak.indexOf("开启") + 2);
                    }else if (speak.contains("开")){
                        deviceName = speak.substring(speak.indexOf("开") + 1);
                    }
                    deviceName = deviceName.replaceAll("[吧呀啊呃额嗯吗。，]", "");
                    similarDevice = null;
                    boolean isFind = operateDevOrYk(deviceName, 1, speak);
                    if (!isFind) {
                        chatter.chat(cantFindResponse(deviceName), Chatter.SEND_FROM_OP);
                    }
                } else if (speak.contains("你好") || speak.contains("您好") || speak.contains("hello") || speak.contains("哈喽") || speak.contains("喂")) {
                    chatter.chat(helloResponse(), Chatter.SEND_FROM_OP);
                } else {
                    chatter.chat(negativeResponse(), Chatter.SEND_FROM_OP);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on exception alike, so the chat view always gets its
                // long-press state back.
                chatter.toggleChatLong(true);
            }
        }
    }


    /**
     * 语音错误
     *
     * @param speechError
     */
    @Override
    public void onError(SpeechError speechError) {
        Log.e("speak", "speak=" + speechError.toString());
        // Discards buffered partial results from the failed session.
        sb = new StringBuilder();
        // The error's plain description is shown to the user as the reply.
        chatter.chat(new String[]{speechError.getPlainDescription(false)}, Chatter.SEND_FROM_OP);
        chatter.toggleChatButton(true);
        // Sends the same completion signals as a final result, so the widget leaves its listening
        // state.
        EventBus.getDefault().post(new EventMessage("JSWidget_Speak_Over"));
        chatter.toggleChatLong(true);
    }

    @Override
    public void onEvent(int i, int i1, int i2, Bundle bundle) {

    }

    /**
     * The first matching pattern decides how every 十 in the string is replaced. Traces: 二十五
     * becomes 2十5 and then 25; 二十 becomes 2十 and then 20; 十五 becomes 十5 and, through the last
     * pattern, 15; 十度 becomes 10度.
     */
    private String dehydrate(String src) {
        for (int i = 0; i <= 9; i++) {
            // 十 is not in the digit table, so it survives this loop and is handled by the patterns
            // below.
            src = src.replaceAll(CHN_NUMBER[i], i + "");
        }
        if (src.matches(".*\\d十\\d.*")) {
            src = src.replaceAll("十", "");
        } else if (src.matches(".*\\d十\\D*")) {
            src = src.replaceAll("十", "0");
        } else if (src.matches(".*\\D*十\\D*")) {
            src = src.replaceAll("十", "10");
        } else if (src.matches(".*\\D*十\\d.*")) {
            src = src.replaceAll("十", "1");
        }
        return src;
    }


    /**
     * 以拼音算法在当前家庭中查找情景,返回第一个拼音相同的情景
     */
    private SceneModel getSceneBySimilarName(String match) {
        // Returns null when there is no current family, and otherwise the first scene in the
        // family's list order whose name has the same pinyin as the spoken text.
        WidgetFamilyModel currentFamily = WidgetFamilyManager.getWidgetFamilyManager().getWidgetCurrentFamily();
        if (currentFamily != null) {
            Tools tools = new Tools();
            for (SceneModel sceneModel : currentFamily.scenes) {
                if (tools.isSamePinYin(sceneModel.name, match)) {
                    return sceneModel;
                }
            }
        }
        return null;
    }

    /**
     * 随机返回一句肯定的回复
     */
    private String[] positiveResponse() {
        // nextInt(11) yields 0 to 10, one value for each case below.
        int num = new Random().nextInt(11);
        String[] response;
        switch (num) {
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
            default:
                response = new String[]{"好的。"};
        }
        return response;
    }

    private String[] cantFindSceneResponse() {
        return new String[]{"我没有找到这个情景，您确定说对名字了吗？"};
    }

    private String[] helloResponse() {
        String[] response;
        // nextInt(6) yields 0 to 5, one value for each case.
        int num = new Random().nextInt(6);
        switch (num) {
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
        }
        return response;
    }

    private String[] negativeResponse() {
        String[] response;
        // nextInt(12) yields 0 to 11, one value for each case.
        int num = new Random().nextInt(12);
        switch (num) {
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
        }
        return response;
    }

    /**
     * 语音智能操作
     */
    private boolean operateDevOrYk(String match, int operate, String speak) {
        boolean isFind = false;
        // Only the first pinyin match is operated, even when several devices share the
        // pronunciation; its name, not the spoken text, is used in the reply.
        List<DeviceModel> listDevice = findDevBySimilarName(match);
        if (!listDevice.isEmpty()) {
            isFind = true;
            speak.replace(match, listDevice.get(0).name);
            // The result code from the manager picks the reply in answerAfterOperateDev.
            OperateResult result = WidgetMqttManager.getWidgetMqttManager().operate(listDevice.get(0), operate);
            answerAfterOperateDev(result.getCode(), listDevice.get(0).name);
        }
        return isFind;
    }

    /**
     * 通过语音获取的联想名称找到相应的设备所有信息
     *
     * @param similarName 联想名称
     */
    private List<DeviceModel> findDevBySimilarName(String similarName) {
        // Always returns a list, which is empty when there is no current family, no device list or
        // no match, so callers can test isEmpty without a null check.
        List<DeviceModel> listDevice = new ArrayList<>();
        Tools tools = new Tools();
        if (WidgetFamilyManager.getWidgetFamilyManager().getWidgetCurrentFamily() != null
                && WidgetFamilyManager.getWidgetFamilyManager().getWidgetCurrentFamily().allDevices != null) {
            for (DeviceModel familyDeviceModel : WidgetFamilyManager.getWidgetFamilyManager().getWidgetCurrentFamily().allDevices) {
                // Matching is by pinyin, so homophones of the spoken name, such as the same sound
                // written with other characters, still find the device.
                if (tools.isSamePinYin(familyDeviceModel.name, similarName)) {
                    listDevice.add(familyDeviceModel);
                }
            }
        }
        return listDevice;
    }


    /**
     * Each known result code maps to one reply; a code not listed here produces no reply at all.
     */
    private void answerAfterOperateDev(int code, String devName) {
        if (code == OperateResult.SUCCESS) {
            chatter.chat(positiveResponse(), Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.OFFLINE) {
            chatter.chat(devOfflineResponse(), Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.GATEWAY_OFFLINE) {
            chatter.chat(gatewayOfflineResponse(devName), Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.EXCEPTION) {
            chatter.chat(exceptionResponse(), Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.MQTT_EXCEPTION) {
            chatter.chat(mqttExceptionResponse(), Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.ALREADY_CLOSE) {
            // The already-open and already-closed replies include the device name so the user
            // knows which match was used.
            chatter.chat(new String[]{devName + "已经是关着的了"}, Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.ALREADY_OPEN) {
            chatter.chat(new String[]{devName + "已经是开着的了"}, Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.CANT_CLOSE_FOR_SECURITY) {
            chatter.chat(new String[]{"为了您的安全，" + devName + "这类设备不能关闭"}, Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.CANT_CLOSE_DOOR_LOCK) {
            chatter.chat(new String[]{"门锁只能打开，不能关闭"}, Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.ALREADY_CLOSE_VOICE) {
            chatter.chat(new String[]{devName + "的声音已经关闭了"}, Chatter.SEND_FROM_OP);
        } else if (code == OperateResult.ALREADY_OPEN_VOICE) {
            chatter.chat(new String[]{devName + "的声音已经打开了"}, Chatter.SEND_FROM_OP);
        }
    }

    private String[] exceptionResponse() {
        return new String[]{"对不起，发生了一个小错误"};
    }

    private String[] mqttExceptionResponse() {
        return new String[]{"网络重新连接中，请再说一次。"};
    }

    private String[] ykOfflineResponse() {
        return new String[]{"遥控中心已经离线"};
    }

    private String[] devOfflineResponse() {
        return new String[]{"设备已离线，可能无法正常控制"};
    }


    private String[] gatewayOfflineResponse(String similarName) {
        // The parameter receives the matched device name from answerAfterOperateDev.
        return new String[]{similarName + "的网关已经离线，可能无法正常控制"};
    }
    private String[] cantFindResponse(String match) {
        // Echoes the cleaned name so the user sees what was searched for.
        return new String[]{"在当前家庭中找不到" + match + "这个设备"};
    }

}

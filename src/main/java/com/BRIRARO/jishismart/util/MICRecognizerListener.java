/*
 * Turns iFlytek speech recognition callbacks into a voice chat that sets light colors, and drives
 * the screen only through the Chatter it was built with. Partial results are buffered until the
 * final one arrives. That final text is echoed as the user's message, the mic button and prompt
 * are restored, and the text is matched against color words, a goodbye or an exact greeting. Color
 * matches go through setLightColor, which asks LightManager for the RGB value and group id and
 * sends them to IotApplication. Every other outcome answers with a random reply from an English or
 * Chinese table, chosen by the locale read at that final result.
 */
package com.BRIRARO.jishismart.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.util.Manager.LightManager;
import com.gartalin.mesh.IotApplication;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

import java.util.Random;

public class MICRecognizerListener implements RecognizerListener {
    private Chatter chatter;
    private Vibrator vibrator;
    /**
     * Language code of the activity's locale, refreshed at each final result before any reply
     * method runs. The lowercasing test and the reply methods compare it with "en" exactly, so
     * every other language gets the Chinese tables.
     */
    private String language = "";
    /**
     * Accumulates the partial result strings of one utterance; onResult and onError both replace
     * it with a new builder, so pieces never carry over into the next utterance.
     */
    private StringBuilder sb = new StringBuilder();
    /**
     * Bound to the looper of the thread that constructs the listener, which then runs the delayed
     * finish after a goodbye.
     */
    private Handler handler = new Handler();

    public MICRecognizerListener(Chatter chatter) {
        this.chatter = chatter;
        // The Vibrator is looked up once here, so the chatter's activity must already be available
        // when the listener is constructed.
        vibrator = (Vibrator) chatter.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void onVolumeChanged(int i, byte[] bytes) {
    }

    @Override
    public void onBeginOfSpeech() {
        // Only an enabled chatter gets the indicator, the 50 ms vibration and the speak prompt at
        // speech start; the end-of-speech prompt, results and errors reach the chatter whether or
        // not it is enabled.
        if (chatter.isEnabled()) {
            chatter.toggleChatIndicator(Chatter.INDICATOR_ON);
            vibrator.vibrate(50);
            chatter.instruct(chatter.getActivity().getResources().getString(R.string.mic_speak_please));
        }
    }

    @Override
    public void onEndOfSpeech() {
        // Shown between the end of speech and the final result, which replaces it with the button
        // prompt.
        chatter.instruct(chatter.getActivity().getResources().getString(R.string.mic_speak_distinguish));
    }

    @Override
    public void onResult(RecognizerResult recognizerResult, boolean isLast) {
        // Partial results are only buffered; the last result adds its own text, makes cmd and
        // triggers handling.
        if (!isLast) {
            sb.append(recognizerResult.getResultString());
            return;
        }

        // Appending the final piece before toString makes cmd the whole utterance: buffered "turn
        // " plus final "red" gives "turn red".
        String cmd = sb.append(recognizerResult.getResultString()).toString();
        language = chatter.getActivity().getResources().getConfiguration().locale.getLanguage();
        // English text is lowercased so the lowercase keywords below match however the recognizer
        // capitalized it, e.g. "Red" becomes "red" and reaches the red branch. Chinese-locale text
        // is left as is, so there an English word matches only if it is already lowercase.
        if ("en".equals(language))
            cmd = cmd.toLowerCase();
        // The buffer is reset before the command is handled, so the next utterance always starts
        // empty.
        sb = new StringBuilder();
        // The user's text is shown first and the button re-enabled, so each reply added below
        // appears after the echoed command.
        chatter.chat(new String[]{cmd}, Chatter.SEND_FROM_ME);
        chatter.instruct(chatter.getActivity().getResources().getString(R.string.mic_speak_butn));
        chatter.toggleChatButton(true);

        // Branches are tried top to bottom with substring tests, and the first match wins, so a
        // phrase naming two colors takes the earlier branch: "red and blue" sets red. Shade words
        // contain their base word ("深红" contains "红"), so the base branch catches them and its
        // inner test picks the shade. Goodbye phrases are only seen when no color word matched.
        // Greetings must equal cmd exactly: "hello" gets a greeting, while "hello there" gets a
        // negative reply.
        if (cmd.contains("粉") || cmd.contains("pink"))
            setLightColor("深粉色");
        else if (cmd.contains("红") || cmd.contains("red"))
            setLightColor(cmd.contains("深红") || cmd.contains("deep red") ? "深红色" : "红色");
        else if (cmd.contains("紫") || cmd.contains("purple") || cmd.contains("violet"))
            setLightColor(cmd.contains("紫罗兰") || cmd.contains("violet") ? "紫罗兰色" : "紫色");
        else if (cmd.contains("青") || cmd.contains("cyan") || cmd.contains("darkcyan"))
            setLightColor(cmd.contains("深青") || cmd.contains("darkcyan") ? "深青色" : "青色");
        else if (cmd.contains("蓝") || cmd.contains("blue")) {
            // Within blue, deep is checked before light: "light blue" has neither "深蓝" nor "navy
            // blue", so it yields "淡蓝色", and plain "blue" falls through to "蓝色".
            if (cmd.contains("深蓝") || cmd.contains("navy blue"))
                setLightColor("深蓝色");
            else if (cmd.contains("淡蓝") || cmd.contains("浅蓝") || cmd.contains("light blue"))
                setLightColor("淡蓝色");
            else
                setLightColor("蓝色");
        } else if (cmd.contains("绿") || cmd.contains("green"))
            setLightColor(cmd.contains("深绿") || cmd.contains("dark green") ? "深绿色" : "绿色");
        else if (cmd.contains("棕") || cmd.contains("brown"))
            setLightColor("棕色");
        else if (cmd.contains("白") || cmd.contains("white"))
            setLightColor("白色");
        else if (cmd.contains("灰") || cmd.contains("gray"))
            setLightColor("灰色");
        else if (cmd.contains("黑") || cmd.contains("black"))
            setLightColor("黑色");
        else if (cmd.contains("再见") || cmd.contains("拜拜") || cmd.contains("bye bye")) {
            // The goodbye reply is sent first and the activity is finished 1500 ms later through
            // the handler, so the reply is on screen for 1.5 s before the screen closes.
            chatter.chat(byeResponse(), Chatter.SEND_FROM_OP);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    chatter.getActivity().finish();
                }
            }, 1500);
        } else if ("你好".equals(cmd) || "您好".equals(cmd) || "hello".equals(cmd) || "哈喽".equals(cmd) || "hi".equals(cmd))
            chatter.chat(helloResponse(), Chatter.SEND_FROM_OP);
        else
            chatter.chat(negativeResponse(), Chatter.SEND_FROM_OP);
    }

    @Override
    public void onError(SpeechError speechError) {
        // Shows the error text, then restores the chat button and the prompt, as a final result
        // does. The buffer is emptied, so the next utterance starts without this one's pieces.
        sb = new StringBuilder();
        chatter.chat(new String[]{speechError.getPlainDescription(false)}, Chatter.SEND_FROM_OP);
        chatter.toggleChatButton(true);
        chatter.instruct(chatter.getActivity().getResources().getString(R.string.mic_speak_butn));
    }

    @Override
    public void onEvent(int i, int i1, int i2, Bundle bundle) {
    }

    public void setLightColor(String color) {
        // A zero from getRGB is treated as a color LightManager cannot supply: nothing is sent and
        // a negative reply is given. Otherwise the value is looked up again and sent, with a
        // positive reply, to LightManager's current group id.
        if (LightManager.getLightManager().getRGB(color) != 0) {
            IotApplication.getInstance().setColor(LightManager.getLightManager().getGroupId(), LightManager.getLightManager().getRGB(color), null);
            chatter.chat(positiveResponse(), Chatter.SEND_FROM_OP);
        } else {
            chatter.chat(negativeResponse(), Chatter.SEND_FROM_OP);
        }
    }

    /**
     * Each call builds both tables and a new Random. nextInt(6) returns 0 to 5, one case per
     * entry, and the chosen string is wrapped in a one-element array because Chatter.chat takes
     * String[].
     */
    private String[] helloResponse() {
        Random random = new Random();

        String[] responseCN = {"你好呀。",
                "嗨！",
                "请问有什么可以帮到您？",
                "很高兴见到你。",
                "您好。",
                "请说。",
        };

        String[] responseEN = {"Hello！",
                "Hi！",
                "What can I do to help you？",
                "Nice to meet you。",
                "Hello！",
                "Please。",
        };

        // Only the exact code "en" selects English; every other language code, such as "zh", gets
        // the Chinese table.
        if ("en".equals(language)) {
            switch (random.nextInt(6)) {
                case 0:
                    return new String[]{responseEN[0]};
                case 1:
                    return new String[]{responseEN[1]};
                case 2:
                    return new String[]{responseEN[2]};
                case 3:
                    return new String[]{responseEN[3]};
                case 4:
                    return new String[]{responseEN[4]};
                case 5:
                    return new String[]{responseEN[5]};
                default:
                    return new String[]{responseEN[0]};
            }
        } else {
            switch (random.nextInt(6)) {
                case 0:
                    return new String[]{responseCN[0]};
                case 1:
                    return new String[]{responseCN[1]};
                case 2:
                    return new String[]{responseCN[2]};
                case 3:
                    return new String[]{responseCN[3]};
                case 4:
                    return new String[]{responseCN[4]};
                case 5:
                    return new String[]{responseCN[5]};
                default:
                    return new String[]{responseCN[0]};
            }
        }
    }

    /**
     * Same scheme as helloResponse with five entries: nextInt(5) returns 0 to 4, e.g. 1 gives
     * "拜拜！" under a Chinese locale.
     */
    private String[] byeResponse() {
        Random random = new Random();

        String[] responseCN = {"再见。",
                "拜拜！",
                "等你回来。",
                "一会见。",
                "期待下次与您相遇。",
        };

        String[] responseEN = {"See you again!",
                "Bye-bye！",
                "Waiting for you to come back。",
                "See you later。",
                "Look forward to meeting you next time。",
        };

        if ("en".equals(language)) {
            switch (random.nextInt(5)) {
                case 0:
                    return new String[]{responseEN[0]};
                case 1:
                    return new String[]{responseEN[1]};
                case 2:
                    return new String[]{responseEN[2]};
                case 3:
                    return new String[]{responseEN[3]};
                case 4:
                    return new String[]{responseEN[4]};
                default:
                    return new String[]{"bye！"};
            }
        } else {
            switch (random.nextInt(5)) {
                case 0:
                    return new String[]{responseCN[0]};
                case 1:
                    return new String[]{responseCN[1]};
                case 2:
                    return new String[]{responseCN[2]};
                case 3:
                    return new String[]{responseCN[3]};
                case 4:
                    return new String[]{responseCN[4]};
                default:
                    return new String[]{responseCN[0]};
            }
        }
    }

    /**
     * Sent after a color was passed to IotApplication; nextInt(7) picks one of seven entries, e.g.
     * 3 gives responseEN[3] when language is "en".
     */
    private String[] positiveResponse() {
        Random random = new Random();

        String[] responseCN = {"好的。",
                "没问题。",
                "如你所愿。",
                "为您服务，倍感荣幸。",
                "我马上就变。",
                "已经变好了。",
                "这难不倒我。",
        };

        String[] responseEN = {"OK。",
                "That's all right。",
                "As you wish。",
                "It is a great pleasure to serve you。",
                "I'm going to change right away。",
                "It has changed。",
                "It's hard not to knock me down。",
        };

        if ("en".equals(language)) {
            switch (random.nextInt(7)) {
                case 0:
                    return new String[]{responseEN[0]};
                case 1:
                    return new String[]{responseEN[1]};
                case 2:
                    return new String[]{responseEN[2]};
                case 3:
                    return new String[]{responseEN[3]};
                case 4:
                    return new String[]{responseEN[4]};
                case 5:
                    return new String[]{responseEN[5]};
                case 6:
                    return new String[]{responseEN[6]};
                default:
                    return new String[]{responseEN[0]};
            }
        } else {
            switch (random.nextInt(7)) {
                case 0:
                    return new String[]{responseCN[0]};
                case 1:
                    return new String[]{responseCN[1]};
                case 2:
                    return new String[]{responseCN[2]};
                case 3:
                    return new String[]{responseCN[3]};
                case 4:
                    return new String[]{responseCN[4]};
                case 5:
                    return new String[]{responseCN[5]};
                case 6:
                    return new String[]{responseCN[6]};
                default:
                    return new String[]{responseCN[0]};
            }
        }
    }

    /**
     * Answers both unmatched commands and colors LightManager has no RGB value for; nextInt(7)
     * covers the seven entries, e.g. 6 gives responseCN[6] under a Chinese locale.
     */
    private String[] negativeResponse() {
        Random random = new Random();

        String[] responseCN = {"对不起，我不知道您在说什么。",
                "我好像不明白。",
                "不好意思能说得简单一些吗？",
                "我有些懵逼了。",
                "你说什么？我听不清。",
                "汉语的意思真是太难懂了。",
                "你说的这个颜色我可能没有，换个颜色试试。",
        };

        String[] responseEN = {"Sorry, I don't know what you're talking about。",
                "I don't seem to understand。",
                "Excuse me, is it easy to say？",
                "I made some ignorant。",
                "I beg your pardon? I can't hear it clearly。",
                "The meaning of Chinese is too difficult to understand。",
                "I may not have the color you say, try a change of color。",
        };

        if ("en".equals(language)) {
            switch (random.nextInt(7)) {
                case 0:
                    return new String[]{responseEN[0]};
                case 1:
                    return new String[]{responseEN[1]};
                case 2:
                    return new String[]{responseEN[2]};
                case 3:
                    return new String[]{responseEN[3]};
                case 4:
                    return new String[]{responseEN[4]};
                case 5:
                    return new String[]{responseEN[5]};
                case 6:
                    return new String[]{responseEN[6]};
                default:
                    return new String[]{responseEN[0]};
            }
        } else {
            switch (random.nextInt(7)) {
                case 0:
                    return new String[]{responseCN[0]};
                case 1:
                    return new String[]{responseCN[1]};
                case 2:
                    return new String[]{responseCN[2]};
                case 3:
                    return new String[]{responseCN[3]};
                case 4:
                    return new String[]{responseCN[4]};
                case 5:
                    return new String[]{responseCN[5]};
                case 6:
                    return new String[]{responseCN[6]};
                default:
                    return new String[]{responseCN[0]};
            }
        }
    }
}

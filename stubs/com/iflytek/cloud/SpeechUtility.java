// Stand-in for com.iflytek.cloud.SpeechUtility (the speech cloud SDK's start-up): only what the app calls.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private static SpeechUtility utility;

    /** What the app started the SDK with, such as "appid=...". */
    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    /** Starts the SDK with params and keeps it for the whole app. */
    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }
}

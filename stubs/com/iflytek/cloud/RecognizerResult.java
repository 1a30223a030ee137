// Stand-in for com.iflytek.cloud.RecognizerResult (one piece of recognised text): only what the app calls.
package com.iflytek.cloud;

public class RecognizerResult {

    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    /** The recognised text, in the "result_type" the recognizer was set to ("plain": the text itself). */
    public String getResultString() {
        return resultString;
    }
}

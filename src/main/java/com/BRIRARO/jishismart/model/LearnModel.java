/*
 * Holds the state of one learn step: the text view involved, the learned key code and the learn
 * type.
 */
package com.BRIRARO.jishismart.model;

import android.widget.TextView;

public class LearnModel {

    /**
     * While this object holds the view, the view and its screen stay reachable.
     */
    private TextView textView; /*学习的时候哪个textview*/
    private String KeyCode; /*学习下来的码*/
    private int learnType; /*学习类型*/

    public String getKeyCode() {
        return KeyCode;
    }

    public void setKeyCode(String keyCode) {
        KeyCode = keyCode;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public int getLearnType() {
        return learnType;
    }

    public void setLearnType(int learnType) {
        this.learnType = learnType;
    }
}

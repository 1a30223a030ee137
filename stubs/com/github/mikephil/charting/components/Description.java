// Stand-in for com.github.mikephil.charting.components.Description (MPAndroidChart's chart caption): only what the app calls.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    private String text = "Description Label";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

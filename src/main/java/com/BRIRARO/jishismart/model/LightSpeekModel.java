/*
 * Pairs a color name string with an int color value. Both are set in the constructor and can be
 * changed through setters.
 */
package com.BRIRARO.jishismart.model;

public class LightSpeekModel {
    private String color;
    /**
     * How this int encodes the color is left to the callers.
     */
    private int colorvalue;

    public LightSpeekModel(String color, int colorvalue) {
        this.color = color;
        this.colorvalue = colorvalue;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getColorvalue() {
        return colorvalue;
    }

    public void setColorvalue(int colorvalue) {
        this.colorvalue = colorvalue;
    }

}

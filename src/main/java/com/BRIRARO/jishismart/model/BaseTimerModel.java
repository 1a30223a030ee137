/*
 * Holds one timer's ID with its execute time and repeat setting, both kept as strings in whatever
 * format the caller passes in.
 */
package com.BRIRARO.jishismart.model;

public class BaseTimerModel {
    public int timerID;
    public String executeTime;
    public String repeat;

    public BaseTimerModel(int timerID, String executeTime, String repeat) {
        this.timerID = timerID;
        this.executeTime = executeTime;
        this.repeat = repeat;
    }
}

/*
 * Turns a timer's repeat string into readable weekday text.
 */
package com.BRIRARO.jishismart.model.manager;

public class TimerManager {
    private static TimerManager timerManager = null;

    public TimerManager() {
    }

    private final String[] DAYS = {"周日,", "周一,", "周二,", "周三,", "周四,", "周五,", "周六,"};//7长度

    public static TimerManager getTimerManager() {
        if (timerManager == null) {
            synchronized (TimerManager.class) {
                if (timerManager == null) {
                    timerManager = new TimerManager();
                }
            }
        }
        return timerManager;
    }

    /**
     * Character i equal to "1" selects DAYS[i], so repeat may have at most seven characters.
     * "1000001" gives the Sunday and Saturday names joined by a comma; all seven selected (21
     * characters) gives the every-day text, none gives the no-repeat text.
     */
    public String getDays(String repeat) {
        String dayString = "";
        for (int i = 0; i < repeat.length(); i++) {
            if ("1".equals(String.valueOf(repeat.charAt(i)))) {
                dayString += DAYS[i];
            }
        }
        if (dayString.length() == DAYS[0].length() + DAYS[1].length() + DAYS[2].length() + DAYS[3].length() + DAYS[4].length() + DAYS[5].length() + DAYS[6].length()) {
            dayString = "每日";
        } else if (dayString.length() > 0) {
            // Drops the trailing comma left after the last selected day.
            dayString = dayString.substring(0, dayString.lastIndexOf(","));
        } else {
            dayString = "不重复";
        }
        return dayString;
    }
}

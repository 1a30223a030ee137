/*
 * Checks how TimerManager.getDays turns a seven-character repeat mask into a timer's repeat-day
 * text.
 */
package com.BRIRARO.jishismart.model.manager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerManagerTest {

    @Test
    public void repeatDaysReadAsWeekdayNames() {
        TimerManager timers = TimerManager.getTimerManager();
        // Five set middle positions give five day names; all ones and all zeros each expect one
        // label instead of a list.
        assertEquals("周一,周二,周三,周四,周五", timers.getDays("0111110"));
        assertEquals("每日", timers.getDays("1111111"));
        assertEquals("不重复", timers.getDays("0000000"));
    }
}

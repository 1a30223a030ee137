/*
 * The view yields time and repeat text and sets a title. The presenter reads the intent and adds a
 * timer from those two strings.
 */
package com.BRIRARO.jishismart.contract;

public interface AddTimerContract {

    interface View {

        String getTime();

        String getRepeat();

        void setTimerTitle(String title);
    }

    interface Presenter {
        void getIntent();

        void addTimer(String time, String repate);


    }
}

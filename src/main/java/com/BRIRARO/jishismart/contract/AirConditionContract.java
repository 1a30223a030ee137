/*
 * The view shows an online or offline state. The presenter refreshes that state and sends command
 * strings, and sendOpenCMD returns an int.
 */
package com.BRIRARO.jishismart.contract;

public interface AirConditionContract {

    interface View {

        void setOnline();

        void setOffline();
    }

    interface Presenter {
        void refreshYKOnline();

        int sendOpenCMD(String cmd);

        void sendCMD(String cmd);

        void sendAirCMD(String cmd);
    }
}

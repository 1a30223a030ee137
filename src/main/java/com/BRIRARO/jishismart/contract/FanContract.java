/*
 * The view shows online or offline. The presenter refreshes that state, sends command strings, and
 * registers and unregisters with the event bus in pairs.
 */
package com.BRIRARO.jishismart.contract;

public interface FanContract {

    interface View {
        void setOnline();

        void setOffline();
    }

    interface Presenter {
        void refreshYKOnline();

        void sendCMD(String cmd);

        void sendAirCMD(String cmd);

        void registerEventBus();

        void unregisterEventBus();
    }
}

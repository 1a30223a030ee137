/*
 * The presenter registers with the event bus, loads timers, starts device or scene linkage
 * creation and reports emptiness. The view toggles its empty state.
 */
package com.BRIRARO.jishismart.contract;

public interface LinkageContract {

    interface View {

        void showEmpty();

        void hideEmpty();

    }

    interface Presenter {
        void registerEventBus();

        void unregisterEventBus();

        void initTimer();

        void addDeviceLinkage();

        void notifyEmpty();

        void addSceneLinkage();
    }
}

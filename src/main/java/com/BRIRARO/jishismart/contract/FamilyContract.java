/*
 * The presenter loads families, wires item clicks and refresh, and registers and unregisters with
 * the event bus in pairs. The view only toggles emptiness and ends the refresh.
 */
package com.BRIRARO.jishismart.contract;

public interface FamilyContract {

    interface View {
        void showEmpty();

        void hideEmpty();

        void refreshDone();
    }

    interface Presenter {
        void initFamily();

        void initRefreshListener();

        void registerEventBus();

        void unregisterEventBus();

        void refresh();

        void notifyEmpty();

        void initOnItemClickListener();
    }
}

/*
 * The presenter fetches music from a URL. The view initialises music, calls getOTT and toggles its
 * empty state.
 */
package com.BRIRARO.jishismart.contract;

public interface BGMContract {

    interface View {
        void notifyEmpty();

        void initMusic();

        void getOTT();
    }

    interface Presenter {
        void getMusic(String musicUrl);
    }
}

/*
 * Pairs a screen that displays a version string with a presenter asked to fetch it.
 */
package com.BRIRARO.jishismart.contract;

public interface AboutContract {

    interface View {

        void setVersion(String version);
    }

    interface Presenter {

        void getVersion();

    }
}

/*
 * The presenter's only method is sendWave. The view declares nothing.
 */
package com.BRIRARO.jishismart.contract;

public interface CameraConnectContract {

    interface View {

    }

    interface Presenter {
        void sendWave();
    }
}

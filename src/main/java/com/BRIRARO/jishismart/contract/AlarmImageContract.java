/*
 * Only the view declares a method, which sets up its image. The presenter is empty.
 */
package com.BRIRARO.jishismart.contract;

public interface AlarmImageContract {

    interface View {

        void initImage();
    }

    interface Presenter {

    }
}

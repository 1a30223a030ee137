/*
 * The presenter reads the intent, and the view supplies the repeat setting as text.
 */
package com.BRIRARO.jishismart.contract;

public interface AddLinkageTimeContract {

    interface View{
        String getRepeat();
    }

    interface Presenter{
        void getIntent();
    }
}

/*
 * Only the view declares methods: it reads an Intent, and registers and unregisters a broadcast,
 * which callers pair.
 */
package com.BRIRARO.jishismart.contract;

import android.content.Intent;

public interface ImageContract {
    interface Presenter {

    }

    interface View {
        void getData(Intent intent);

        void registerBroadcast();

        void unregisterBroadcast();
    }
}

// Stand-in for com.iflytek.cloud.InitListener (the speech cloud SDK's engine-ready callback).
package com.iflytek.cloud;

public interface InitListener {

    /** code 0: the engine is ready. */
    void onInit(int code);
}

// Stand-in for com.espressif.iot.esptouch.IEsptouchListener: told of each ESP-TOUCH result as it comes.
package com.espressif.iot.esptouch;

public interface IEsptouchListener {

    /** Called on the thread running executeForResults. */
    void onEsptouchResultAdded(IEsptouchResult result);
}

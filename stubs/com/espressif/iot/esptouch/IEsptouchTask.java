// Stand-in for com.espressif.iot.esptouch.IEsptouchTask: an ESP-TOUCH Wi-Fi set-up run.
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {

    void setEsptouchListener(IEsptouchListener listener);

    /**
     * Blocks until expectCount devices answered or the run timed out (then one failed result).
     */
    List<IEsptouchResult> executeForResults(int expectCount);
}

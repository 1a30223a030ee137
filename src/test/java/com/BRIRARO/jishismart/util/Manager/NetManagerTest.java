/*
 * Checks that NetManager.getFamily reports SERVER_EXCEPTION when the jishismart.api property
 * points at a local port with nothing listening.
 */
package com.BRIRARO.jishismart.util.Manager;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetManagerTest {

    @Test
    public void unreachableServerGivesServerException() throws Exception {
        int port;
        // Port 0 makes the system pick a free port; the socket closes at once, leaving nothing to
        // accept connections there.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("jishismart.api", "http://127.0.0.1:" + port + "/");
        assertEquals(NetManager.SERVER_EXCEPTION, NetManager.getNetManager().getFamily(1));
    }
}

// Stand-in for com.p2p.core.P2PSpecial (HttpSend), the camera P2P SDK's sign-in to the camera cloud; the cloud is the com.cydara stand-in.
package com.p2p.core;

import com.cydara.entity.ThirdPartyLoginResult;
import com.cydara.http.HttpMethods;
import com.cydara.subscribers.SubscriberListener;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class P2PSpecial {

    public static class HttpSend {

        private static HttpSend instance;

        public static synchronized HttpSend getInstance() {
            if (instance == null) {
                instance = new HttpSend();
            }
            return instance;
        }

        /**
         * Signs in with an account of the app's own (a name); the camera cloud keeps it under the
         * MD5 of the name and creates it on first use. The answer reaches listener.
         */
        public void SpecialEmailLogin(String name, SubscriberListener<ThirdPartyLoginResult> listener)
                throws UnsupportedEncodingException, NoSuchAlgorithmException {
            byte[] digest = MessageDigest.getInstance("MD5").digest(name.getBytes("UTF-8"));
            StringBuilder key = new StringBuilder();
            for (byte b : digest) {
                key.append(String.format("%02x", b & 0xff));
            }
            HttpMethods.getInstance().thirdPartyLogin(key.toString(), listener);
        }
    }
}

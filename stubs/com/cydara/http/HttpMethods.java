// Stand-in for com.cydara.http.HttpMethods, the camera cloud's API: its accounts are kept in memory.
package com.cydara.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cydara.entity.ThirdPartyLoginResult;
import com.cydara.subscribers.SubscriberListener;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * The cloud's P2P accounts, by the key an app signs in with. Each sign-in opens new sessions;
 * the account id and verify codes stay.
 */
public class HttpMethods {

    private static HttpMethods instance;

    private final Map<String, String[]> accounts = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 10000001;
    private Context context;

    public static synchronized HttpMethods getInstance() {
        if (instance == null) {
            instance = new HttpMethods();
        }
        return instance;
    }

    public void initContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Signs in the account kept under key, creating it on first use. Fails with "998" when the
     * phone has no network.
     */
    public void thirdPartyLogin(String key, SubscriberListener<ThirdPartyLoginResult> listener) {
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                HttpSender.getInstance().send(listener, null, "998", new IOException("no network"));
                return;
            }
        }
        ThirdPartyLoginResult result;
        synchronized (accounts) {
            String[] account = accounts.get(key);
            if (account == null) {
                account = new String[]{String.valueOf(nextUserId++), String.valueOf(random.nextInt(Integer.MAX_VALUE)),
                        String.valueOf(random.nextInt(Integer.MAX_VALUE))};
                accounts.put(key, account);
            }
            result = new ThirdPartyLoginResult("0", account[0], String.valueOf(random.nextInt(Integer.MAX_VALUE)),
                    String.valueOf(random.nextInt(Integer.MAX_VALUE)), account[1], account[2]);
        }
        HttpSender.getInstance().send(listener, result, null, null);
    }
}

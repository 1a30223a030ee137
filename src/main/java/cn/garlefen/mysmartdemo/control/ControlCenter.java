/*
 * Resets the app's login session through a lazily created singleton and static flags. release logs
 * out of and releases the AnyChat SDK, turns off the saved-account preference, and clears both
 * login flags.
 */
package cn.garlefen.mysmartdemo.control;

import android.content.Context;

import cn.garlefen.mysmartdemo.util.SharePreUtil;

import com.bairuitech.anychat.AnyChatCoreSDK;

public class ControlCenter {
    private static ControlCenter instance;

    public static ControlCenter getInstance() {
        if (instance == null) {
            instance = new ControlCenter();
        }
        return instance;
    }



    public static boolean mIsHomeBack =false;
    public static boolean sIsLogin=false;
    /**
     * If the SDK calls throw, the exception is only printed, so the preference and flag resets
     * below still run.
     */
    public static void release(Context context) {
        try {
            if (AnyChatCoreSDK.getInstance(null) != null) {
                AnyChatCoreSDK.getInstance(null).Logout();
                AnyChatCoreSDK.getInstance(null).Release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Turning this flag off stops the saved account and password from being reused on the next
        // launch.
        SharePreUtil.getInstance(context).setBoolean("save_account_pwd", false);
        sIsLogin =false;
        DoorBellControlCenter.sIsAnychatLogin = false;
    }
}

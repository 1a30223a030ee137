/*
 * Splash screen that logs in automatically with the account and password saved in preferences.
 * When both are present it calls the doorbell login. On success it marks the app as logged in and
 * hands the returned user to DoorBellHomeActivity. On failure, or when either credential is
 * missing, it stays on this screen.
 */
package cn.garlefen.mysmartdemo.doorbell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.bean.DoorBellUser;
import cn.garlefen.mysmartdemo.control.ControlCenter;
import cn.garlefen.mysmartdemo.http.action.DoorBellAction;
import cn.garlefen.mysmartdemo.http.interfaces.HttpCallBackListener;
import cn.garlefen.mysmartdemo.util.SharePreUtil;
import cn.garlefen.mysmartdemo.util.ToastUtil;

/*
    Splash页 -》用保存的账号密码登录 -》成功进入首页
*/

public class PrepareActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepare);
        init();
    }

    public void init() {
        final SharePreUtil mSharePreUtil = SharePreUtil.getInstance(this);
        String account = mSharePreUtil.getString("account", "");
        String pwd = mSharePreUtil.getString("pwd", "");
        Log.d("intoMaindoor", "intoMain:account: " + account);
        // Both values must be non-empty. Otherwise no request is made and the splash layout simply
        // remains.
        if (!"".equals(account) && !"".equals(pwd)) {
            DoorBellAction.getInstance(this).loginDoorBell(account, pwd, new HttpCallBackListener<DoorBellUser>() {
                @Override
                public void onSuccess(DoorBellUser doorBellUser) {
                    ControlCenter.sIsLogin = true;
                    Intent intent = new Intent(PrepareActivity.this, DoorBellHomeActivity.class);
                    Bundle bundle = new Bundle();
                    // The user travels as a Serializable extra under the key doorbellUser, which
                    // is the key to read it back with.
                    bundle.putSerializable("doorbellUser", doorBellUser);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // Finishing removes the splash from the back stack, so Back from the home
                    // screen does not return here.
                    PrepareActivity.this.finish();
                }

                @Override
                public void onFailure(String errorCode) {
                    Log.d("intoMaindoor", "onFailure: " + errorCode);
                    // The raw error code is appended directly after the localized message.
                    ToastUtil.showToast(PrepareActivity.this, getString(R.string.login_error) + errorCode);
                }
            });
        }
    }
}

/*
 * Activity with no layout that takes two scene lists from the launching intent and forwards them
 * to ShortCutService when a network is available. It finishes in every branch. A toast appears
 * when either list is missing, and isNetworkAvailable shows its own toast when there is no active
 * network.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.ShortCutService;

import java.util.ArrayList;

/**
 * 快捷情景：将情景数据交给 ShortCutService 执行
 */
public class ShortcutActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same extra keys are read here and reused on the service intent.
        ArrayList<String> sceneUuidList = getIntent().getStringArrayListExtra("scence_uuid");
        ArrayList<Integer> sceneIdList = getIntent().getIntegerArrayListExtra("scence_id");
        // If either list is missing, only the toast is shown and the activity finishes.
        if (sceneUuidList == null || sceneIdList == null) {
            Toast.makeText(this, "快捷情景暂不支持当前手机", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // With no network the service is not started, but the activity still finishes.
            if(isNetworkAvailable(ShortcutActivity.this)) {
                Intent intent = new Intent(ShortcutActivity.this, ShortCutService.class);
                // The lists are passed on under the same keys they arrived with.
                intent.putStringArrayListExtra("scence_uuid", sceneUuidList);
                intent.putIntegerArrayListExtra("scence_id", sceneIdList);
                startService(intent);
            }
            finish();
        }

    }

    /**
     * 检查当前网络状态是否可用 <br>
     */
    public boolean isNetworkAvailable(Context context) {
        // The result defaults to false, so a null context reports no network.
        boolean result = false;
        if (context != null) {
            // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.
                    CONNECTIVITY_SERVICE);

            // 获取NetworkInfo对象
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            // With no active network, a toast is shown and false is returned; otherwise the result
            // is the network's isAvailable().
            if (networkInfo != null) {
                result = networkInfo.isAvailable();
            } else {
                Toast.makeText(context,context.getString(R.string.no_internet),Toast.LENGTH_SHORT).show();
            }
        }
        return result;
    }
}

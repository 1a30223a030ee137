/*
 * Shows the list of security devices and how many of them are switched on, with SecurityPresenter
 * doing the work and calling back through the SecurityContract.View methods. onCreate installs the
 * presenter, inflates the layout and binds the views. It then asks the presenter to register its
 * broadcast, build the list and attach a device-status listener. The presenter pushes results back
 * through setAdapter, setSecurityPercent, showEmpty and hideEmpty. onDestroy releases the listener
 * and the broadcast before the base class tears down. The menu icon opens a dialog whose button
 * leads to the alarm image page.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.ListAdapter;
import com.BRIRARO.jishismart.contract.SecurityContract;
import com.BRIRARO.jishismart.presenter.SecurityPresenter;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.widget.MAlertDialog;

/**
 * 安防设备列表页面
 */
public class SecurityActivity extends BaseActivity implements SecurityContract.View, View.OnClickListener {


    private ImageView iv_security_Desc;
    private ListView lvSecurity;
    private ProgressBar pbSecurity;
    private TextView tvEmpty;
    private TextView tvSecurityPercent;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter must be set first, because every getPresenter() call below depends on it.
        setPresenter(new SecurityPresenter());
        setContentView(R.layout.activity_security);
        // setAdapter writes to lvSecurity, so the views are bound before the presenter is asked to
        // build the list.
        initUI();
        getPresenter().registerBroadcast();
        getPresenter().initListView();
        getPresenter().initOnGetDevStatusListener();
    }

    @Override
    public SecurityPresenter getPresenter() {
        // This narrowing cast holds because onCreate installs a SecurityPresenter before any other
        // call to this method.
        return (SecurityPresenter) super.getPresenter();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //返回上一页
            case R.id.ivBack:
                finish();
                break;
            case R.id.ivSecurityOff:
                getPresenter().closeAllSecurity();
                break;
            case R.id.ivSecurityOn:
                getPresenter().openAllSecurity();
                break;
            //显示安防菜单
            case R.id.iv_security_Desc:
                // The menu layout is inflated with no parent, since the dialog hosts it as its
                // content view.
                final View viewMenu = LayoutInflater.from(this).inflate(R.layout
                        .layout_security_menu, null);
                MAlertDialog.Builder builder = new MAlertDialog.Builder(this)
                        .setTitle(R.string.security_menu)
                        .setContentView(viewMenu)
                        .setCanceledOnTouchOutside(true);
                // The dialog is built before the button listener is attached and is declared
                // final, so the inner listener can capture it and dismiss it.
                final MAlertDialog dialog = builder.create();
                Button btnAlarmImage = (Button) viewMenu.findViewById(R.id.btnAlarmImage);
                btnAlarmImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The menu is dismissed before the new page starts, so it is not left open
                        // behind AlarmImageActivity.
                        dialog.dismiss();
                        //跳转到 报警图片页
                        Intent intent = new Intent(SecurityActivity.this,AlarmImageActivity.class);
                        startActivity(intent);
                    }
                });
                dialog.show();
                break;
        }
    }

    /**
     * 初始化UI
     */
    private void initUI() {
        lvSecurity = (ListView) findViewById(R.id.lvSecurity);
        pbSecurity = (ProgressBar) findViewById(R.id.pbSecurity);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        tvSecurityPercent = (TextView) findViewById(R.id.tvSecurityPercent);
        iv_security_Desc = (ImageView) findViewById(R.id.iv_security_Desc);
        iv_security_Desc.setOnClickListener(this);
    }

    @Override
    public void setAdapter(ListAdapter listAdapter) {
        lvSecurity.setAdapter(listAdapter);
    }

    @Override
    public void setSecurityPercent(int total, int open) {
        // The bar's range is the device count and its progress is the number switched on; for
        // example, total 4 and open 3 fills three quarters of the bar.
        pbSecurity.setMax(total);
        pbSecurity.setProgress(open);
        Tools tools = new Tools();

        tvSecurityPercent.setText("已打开:" + tools.getPercent(total, open));
        // The label turns holo green only when is100Percent reports every device open; otherwise
        // it is white.
        tvSecurityPercent.setTextColor(getResources().getColor(
                tools.is100Percent(total, open) ? android.R.color.holo_green_light :
                        android.R.color.white
        ));
    }

    @Override
    public void showEmpty() {
        // The empty hint is only toggled here; the list itself is left as it is.
        tvEmpty.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmpty() {
        tvEmpty.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // The presenter's listener and broadcast are released before super.onDestroy, while the
        // activity is still intact.
        getPresenter().clearListener();
        getPresenter().unregisterBroadcast();
        super.onDestroy();
    }

}

/*
 * Shows the details of a single gateway and offers maintenance actions on it: renaming, updating,
 * refreshing, restarting, deleting, connecting it to Wi-Fi and removing it. The activity is a view
 * for GatewayInfoPresenter. In onCreate the presenter loads the gateway, registers its
 * network-change and delete listeners and runs an automatic update check. onResume asks it to
 * re-check the network state, and onDestroy clears its listener. Ten taps on the gateway name open
 * a password prompt that leads to a developer dialog. showGuide highlights the update button and
 * blocks the back key through enableBack until the user taps the highlight.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.GatewayInfoContract;
import com.BRIRARO.jishismart.presenter.GatewayInfoPresenter;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.util.guide.HighLight;
import com.BRIRARO.jishismart.widget.MAlertDialog;

public class GatewayInfoActivity extends BaseActivity implements
        GatewayInfoContract.View,
        View.OnClickListener {

    private TextView tvGatewayName;

    private TextView tvGatewayOnline;

    private TextView tvHardwareVer;

    private TextView tvSoftwareName;

    private TextView tvGatewayMac;

    private TextView tvGatewayRouterMac;

    private TextView tvGatewayUuid;

    private ImageView ivEditGatewayName;

    private ProgressBar pbRefresh;

    private ImageView ivArrow;

    private TextView tvBindIp;

    /**
     * Number of taps on the gateway name since the last reset. Taps on other views never reset it,
     * so the taps can be spread over any length of time.
     */
    private int count;

    /**
     * Cleared while the guide overlay is showing. onKeyDown then swallows the back key.
     */
    private boolean enableBack = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new GatewayInfoPresenter());
        setContentView(R.layout.activity_gateway_info);
        initUI();
        // The gateway is loaded before any listener is set up or an update check starts.
        getPresenter().getGateway();
        getPresenter().setOnGatewayNetChangeListener();
        getPresenter().autoCheckUpdate();
        getPresenter().setDeleteListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one, so the network state shown is refreshed
        // after returning from another screen.
        getPresenter().notifyGatewayNetChanged();
    }

    @Override
    public GatewayInfoPresenter getPresenter() {
        return (GatewayInfoPresenter) super.getPresenter();
    }

    private void initUI() {
        tvGatewayName = (TextView) findViewById(R.id.tvGatewayName);
        tvGatewayOnline = (TextView) findViewById(R.id.tvGatewayOnline);
        tvHardwareVer = (TextView) findViewById(R.id.tvHardwareVer);
        tvSoftwareName = (TextView) findViewById(R.id.tvSoftwareVer);
        tvGatewayMac = (TextView) findViewById(R.id.tvGatewayMac);
        tvGatewayRouterMac = (TextView) findViewById(R.id.tvGatewayRouterMac);
        tvGatewayUuid = (TextView) findViewById(R.id.tvGatewayUuid);
        ivEditGatewayName = (ImageView) findViewById(R.id.ivEditGatewayName);
        pbRefresh = (ProgressBar) findViewById(R.id.pbRefresh);
        ivArrow = (ImageView) findViewById(R.id.ivArrow);
        tvBindIp = (TextView) findViewById(R.id.tvBindIp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.tvGatewayName:
                // Ten taps on the gateway name open the developer password prompt
                count++;
                // Fires on the tenth tap, when count reaches 10. Resetting it to 0 means another
                // ten taps are needed to open the prompt again.
                if (count > 9) {
                    count = 0;
                    // The dialog content is inflated without a parent. MAlertDialog hosts it
                    // through setContentView.
                    View v1 = LayoutInflater.from(this).inflate(R.layout.layout_developer_pass, null);
                    final EditText etPass = (EditText) v1.findViewById(R.id.etPassword);
                    MAlertDialog.Builder builder = new MAlertDialog.Builder(this)
                            .setContentView(v1)
                            .setCanceledOnTouchOutside(true)
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    // Compares the trimmed input with a fixed string. On a
                                    // mismatch a toast is shown and no developer dialog opens.
                                    if (etPass.getText().toString().trim().equals("<DEVELOPER_PASSWORD>")) {
                                        View v1 = LayoutInflater.from(GatewayInfoActivity.this).inflate(R.layout.layout_gateway_developer, null);
                                        MAlertDialog.Builder builder = new MAlertDialog.Builder(GatewayInfoActivity.this)
                                                .setContentView(v1)
                                                .setCanceledOnTouchOutside(true);
                                        // The dialog is created before the button listeners are
                                        // attached, so each final reference can dismiss it before
                                        // it acts.
                                        final MAlertDialog dialog = builder.create();
                                        Button btnGatewayNoIP = (Button) v1.findViewById(R.id.btnGatewayNoIP);
                                        btnGatewayNoIP.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                // The developer buttons and the regular update
                                                // button all call getGatewaySoftware, each with a
                                                // different argument (2, 1 and 0).
                                                getPresenter().getGatewaySoftware(2);
                                            }
                                        });
                                        Button btnGatewayIP = (Button) v1.findViewById(R.id.btnGatewayIP);
                                        btnGatewayIP.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                getPresenter().getGatewaySoftware(1);
                                            }
                                        });
                                        Button btnGatewayRemove = (Button) v1.findViewById(R.id.btnGatewayRemove);
                                        btnGatewayRemove.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                // Removing the gateway asks for a second
                                                // confirmation. Only the positive button reaches
                                                // btnRemoveGateway, and cancel just closes the
                                                // dialog.
                                                MAlertDialog.Builder builder = new MAlertDialog.Builder(GatewayInfoActivity.this)
                                                        .setTitle(R.string.btn_remove_gateway)
                                                        .setMessage(R.string.remove_gateway_desc)
                                                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                                getPresenter().btnRemoveGateway();
                                                            }
                                                        })
                                                        .setNegativeButton(R.string.btn_cancel, null);
                                                builder.create().show();
                                            }
                                        });
                                        dialog.show();
                                    } else {
                                        showToast("密码不正确");
                                    }
                                }
                            })
                            .setNegativeButton(R.string.btn_cancel, null);
                    builder.create().show();
                }
                break;
            case R.id.ivEditGatewayName:
                getPresenter().editName();
                break;
            case R.id.btnUpdateGateway:
                getPresenter().getGatewaySoftware(0);
                break;
            case R.id.btnRefreshGateway:
                startRefresh();
                // The spinner is shown before the refresh request, and endRefresh later restores
                // the arrow.
                getPresenter().refreshGatewayInfo();
                break;
            case R.id.btnDeleteGateway:
                getPresenter().deleteGateway();
                break;
            case R.id.btnRestartGateway:
                getPresenter().restartGateway();
                break;
            case R.id.btnGatewayConnetWifi:
                MAlertDialog.Builder builder = new MAlertDialog.Builder(this)
                        .setTitle(R.string.remind_msg)
                        .setMessage(R.string.gateway_connect_wifi)
                        .setPositiveButton(com.BRIRARO.jishismart.R.string.btn_connect_wifi, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // Runs only after the user confirms the Wi-Fi prompt. The cancel
                                // button has no listener and just closes the dialog.
                                getPresenter().gatewayLoginForCookie();
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, null);
                builder.create().show();
                break;
            default:
                break;
        }
    }

    @Override
    public void gatewayOnline() {
        tvGatewayOnline.setText(getString(R.string.tv_gateway_online));
    }

    @Override
    public void gatewayOffline() {
        tvGatewayOnline.setText(getString(R.string.tv_gateway_offline));
    }

    /**
     * An informational dialog: both buttons only close it.
     */
    public void showdisconnect() {
        MAlertDialog.Builder builder1 = new MAlertDialog.Builder(this)
                .setTitle(R.string.remind_msg)
                .setMessage(R.string.gateway_disconnect_wifi)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null);
        builder1.create().show();

    }

    /**
     * Same shape as showdisconnect, but with the connection-timeout message.
     */
    public void showConnectTimeout() {
        MAlertDialog.Builder builder1 = new MAlertDialog.Builder(this)
                .setTitle(R.string.remind_msg)
                .setMessage(R.string.connect_timeout_wifi)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null);
        builder1.create().show();

    }

    @Override
    public void setGatewayName(String name) {
        tvGatewayName.setText(name);
    }

    @Override
    public void setGatewayHardwareVer(String hardwareVer) {
        tvHardwareVer.setText(hardwareVer);
    }

    @Override
    public void setGatewaySoftwareVer(String softwareVer) {
        tvSoftwareName.setText(softwareVer);
    }

    @Override
    public void setGatewayMac(String mac) {
        tvGatewayMac.setText(mac);
    }

    @Override
    public void setGatewayRouterMac(String routerMac) {
        tvGatewayRouterMac.setText(routerMac);
    }

    @Override
    public void setGatewayUuid(String uuid) {
        tvGatewayUuid.setText(uuid);
    }

    @Override
    public void showEditName() {
        ivEditGatewayName.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEditName() {
        ivEditGatewayName.setVisibility(View.GONE);
    }

    @Override
    public void startRefresh() {
        // The checks skip a visibility change when the view already has the target state.
        // endRefresh mirrors this in reverse.
        if (ivArrow.getVisibility() != View.GONE) {
            ivArrow.setVisibility(View.GONE);
        }
        if (pbRefresh.getVisibility() != View.VISIBLE) {
            pbRefresh.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setBindIp(int bindIp) {
        // The int returned by Tools is passed to TextView.setText(int), which treats it as a
        // string resource id.
        tvBindIp.setText(new Tools().getBindIpStrId(bindIp));
    }

    @Override
    public void endRefresh() {
        if (ivArrow.getVisibility() != View.VISIBLE) {
            ivArrow.setVisibility(View.VISIBLE);
        }
        if (pbRefresh.getVisibility() != View.GONE) {
            pbRefresh.setVisibility(View.GONE);
        }
        // Shows the success toast every time endRefresh runs.
        showToast(R.string.gateway_refresh_succeed);
    }

    @Override
    public void showGuide() {
        // The overlay intercepts touches and draws a dashed border around the update button.
        // Because setIsClickAll is false, only the highlighted area triggers the callback.
        HighLight highLight = new HighLight(this)
                .setIntercept(true)
                .setShadow(false)
                .setIsNeedBorder(true)
                .setIsClickAll(false)
                .setMyBroderType(HighLight.MyType.DASH_LINE)
                .setOnClickCallback(new HighLight.OnClickCallback() {
                    @Override
                    public void onClick() {
                        // Tapping the highlight does the same as the update button, with argument
                        // 0, and then allows back again.
                        getPresenter().getGatewaySoftware(0);
                        setEnableBack(true);
                    }
                })
                .addHighLight(R.id.btnUpdateGateway, R.layout.info_down2, new HighLight.OnPosCallback() {
                    @Override
                    public void getPos(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo) {
                        marginInfo.rightMargin = rightMargin;
                        // Puts the tip layout just below the button's bottom edge and keeps the
                        // right margin it was given.
                        marginInfo.topMargin = rectF.bottom;
                    }
                }, HighLight.MyShape.CIRCULAR);
        highLight.show();
        // Back is disabled only after the overlay is shown, and only the overlay's click callback
        // enables it again.
        setEnableBack(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !enableBack) {
            // Returning true consumes the event, so the activity does not finish while the guide
            // is up.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The presenter's listener is cleared before the base class is destroyed, so no callbacks
        // reach this activity afterwards.
        getPresenter().clearListener();
        super.onDestroy();
    }

    public void setEnableBack(boolean enableBack) {
        this.enableBack = enableBack;
    }
}

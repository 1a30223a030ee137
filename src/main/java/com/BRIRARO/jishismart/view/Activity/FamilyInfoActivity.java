/*
 * Shows the current family's name, owner details, member list and role-dependent buttons, and
 * turns taps into dialogs whose confirmed input is passed to FamilyInfoPresenter. The presenter
 * fills the screen through the View setters below, so onCreate binds the widgets before starting
 * any presenter work. A hidden gesture (ten taps on the family header, then the management
 * password) sets a flag that the family menu reads each time it is opened, revealing the
 * transfer-family action. Renaming, transferring, inviting and leaving are all delegated to the
 * presenter once the dialog input passes its local checks.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.FamilyInfoContract;
import com.BRIRARO.jishismart.presenter.FamilyInfoPresenter;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

public class FamilyInfoActivity extends BaseActivity implements FamilyInfoContract.View, View.OnClickListener {

    private TextView tvFamilyName;
    private TextView tvName;
    private TextView tvUsername;
    private CircleImageView ivHead;
    public ListView lvChild;
    private Button btnExitFamily;
    private Button btnInvite;
    private TextView tvEmpty;
    private ImageView ivFamilyMenu;


    /**
     * 连续点击十次后输入管理密码，可显示隐藏的转让家庭菜单。
     */
    private LinearLayout family_ll;
    /**
     * Tap counter for family_ll; it climbs from 0 to 9, and a tap made while it is 9 opens the
     * password dialog instead of incrementing.
     */
    private int number = 0;
    /**
     * Compared with the trimmed text from the password dialog; only an exact match sets isshow.
     */
    private String manager_pass = "1008611";
    /**
     * Read each time the family menu is built; once set to true it is never cleared in this class,
     * so the transfer button stays available for the rest of this activity's life.
     */
    private boolean isshow = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter must be attached before any getPresenter() call below.
        setPresenter(new FamilyInfoPresenter());
        setContentView(R.layout.activity_family_info);
        // Widgets are bound before the presenter calls, so View setters such as setFamilyName find
        // non-null fields when the presenter uses them.
        initUI();
        getPresenter().getFamily();
        getPresenter().initOnItemClickListener();
        getPresenter().initFamilyMember();
        getPresenter().getFamilyMember();
    }


    @Override
    public void onClick(View v) {
        // The ivBack, ivFamilyMenu, btnInvite and btnExitFamily cases get no listener in initUI,
        // so they depend on this activity being attached as their click handler elsewhere; only
        // family_ll is registered in code.
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.ivFamilyMenu:
                // 显示菜单

                View menuView = LayoutInflater.from(this).inflate(R.layout.layout_family_menu, null);
                // The menu layout is inflated fresh on every open, so the transfer button's
                // visibility is decided again from isshow each time.
                MAlertDialog.Builder builder = new MAlertDialog.Builder(this)
                        .setContentView(menuView)
                        .setCanceledOnTouchOutside(true);
                // Final so the nested button listeners can dismiss the menu before opening their
                // own dialogs.
                final MAlertDialog dialog = builder.create();

                Button btnEditName = (Button) menuView.findViewById(R.id.btnEditFamilyName);
                btnEditName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // 修改家庭名称
                        View view = getLayoutInflater().inflate(R.layout.layout_gateway_name, null);
                        final EditText etName = (EditText) view.findViewById(R.id.etGatewayName);
                        etName.setText(getPresenter().getFamilyName());
                        // Puts the cursor after the prefilled current name so typing appends to
                        // it.
                        etName.setSelection(getPresenter().getFamilyName().length());
                        etName.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Any edit clears an error set by a rejected submit.
                                etName.setError(null);
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });
                        Tools tools = new Tools();
                        tools.setEditTextInhibitInputSpeChat(FamilyInfoActivity.this, etName);
                        MAlertDialog.Builder builder = new MAlertDialog.Builder(FamilyInfoActivity.this)
                                .setTitle(R.string.input_family_name)
                                .setContentView(view)
                                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The name is trimmed before both checks, so "  Home " is
                                        // treated as "Home" and an all-space entry counts as
                                        // empty.
                                        String name = etName.getText().toString().trim();
                                        if("".equals(name)){
                                            etName.setError(getString(R.string.family_name_empty));
                                        }else {
                                            dialog.dismiss();
                                            // A name equal to the current one closes the dialog
                                            // without a presenter call; for example, with family
                                            // "Home", entering "Home " sends no request.
                                            if(!name.equals(getPresenter().getFamilyName())){
                                                getPresenter().editFamilyName(name);
                                            }
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.btn_cancel, null);
                        builder.create().show();
                    }
                });

                // 转让家庭
                Button btnTransfer = (Button) menuView.findViewById(R.id.btnTransferFamily);
                // Hidden rather than removed, so the listener below is still attached but cannot
                // be reached while isshow is false.
                if (!isshow){
                    btnTransfer.setVisibility(View.GONE);
                }
                btnTransfer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // 输入新管理员账号并确认
                        View transferView = LayoutInflater.from(FamilyInfoActivity.this).inflate(R.layout.layou_transfer_family, null);
                        final EditText etPhone = (EditText) transferView.findViewById(R.id.etPhone);
                        final EditText etEnsurePhone = (EditText) transferView.findViewById(R.id.etEnsurePhone);
                        MAlertDialog.Builder transferBuilder = new MAlertDialog.Builder(FamilyInfoActivity.this)
                                .setTitle(R.string.btn_change_master)
                                .setContentView(transferView)
                                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Checks run in order (first field empty, second field
                                        // empty, then mismatch), and only the first failure is
                                        // marked on its field.
                                        final String phone = etPhone.getText().toString().trim();
                                        if("".equals(phone)){
                                            etPhone.setError(getString(R.string.username_empty));
                                        }else {
                                            final String ensurePhone = etEnsurePhone.getText().toString().trim();
                                            if("".equals(ensurePhone)){
                                                etEnsurePhone.setError(getString(R.string.username_empty));
                                            }else {
                                                if(!phone.equals(ensurePhone)){
                                                    etEnsurePhone.setError(getString(R.string.username_not_same));
                                                }else {
                                                    dialog.dismiss();
                                                    // A second confirmation follows the matching input,
                                                    // and only its OK button sends the transfer; phone
                                                    // is final so this nested listener can read it.
                                                    MAlertDialog.Builder builder = new MAlertDialog.Builder(FamilyInfoActivity.this)
                                                            .setTitle(R.string.btn_change_master)
                                                            .setMessage(R.string.ensure_transfer_family)
                                                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                    getPresenter().transferFamily(phone);
                                                                }
                                                            })
                                                            .setNegativeButton(R.string.btn_cancel, null)
                                                            .setCountDown(true);
                                                    builder.create().show();
                                                }
                                            }
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.btn_cancel, null);
                        transferBuilder.create().show();
                    }
                });


                dialog.show();


                break;

            // 连续点击十次后弹出管理密码输入框，验证通过后显示转让家庭菜单。

            case R.id.family_ll:
                // Trace: starting from 0, the first nine taps raise number to 9, and the tenth tap
                // opens this dialog; number stays 9 until OK with the right password, Cancel or
                // the back-key listener resets it.
                if (number == 9) {
                    View view = LayoutInflater.from(this).inflate(R.layout.layout_manager_pass, null);
                    final EditText editText = (EditText) view.findViewById(R.id.etManagerPw);
                    MAlertDialog.Builder builder1 = new MAlertDialog.Builder(this)
                            .setTitle(R.string.manager_pw)
                            .setContentView(view)
                            .setCanceledOnTouchOutside(false)
                            .setOnKeyBackListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    // Resetting here means that after backing out another ten taps
                                    // are needed; returning false leaves the key event to the
                                    // dialog's normal handling.
                                    number = 0;
                                    return false;
                                }
                            })
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    String inputPass = editText.getText().toString().trim();
                                    if (!"".equals(inputPass)) {
                                        // Only a non-empty exact match reveals the transfer
                                        // action; a wrong or empty entry shows a toast and leaves
                                        // number at 9.
                                        if (inputPass.equals(manager_pass)) {
                                            isshow = true;
                                            number = 0;
                                            dialogInterface.dismiss();
                                        } else {
                                            showToast(getString(R.string.pass_error));
                                        }
                                    } else {
                                        showToast(getString(R.string.finger_pw_et));
                                    }
                                }
                            })
                            .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Resetting on cancel makes the next attempt require the full
                                    // ten taps again.
                                    number = 0;
                                }
                            });
                    builder1.create().show();
                } else {
                    number++;
                }
                break;


            case R.id.btnInvite:
                getPresenter().invite();
                break;
            case R.id.btnExitFamily: {
                // The confirmation text embeds the current family name read from the presenter at
                // the moment the dialog is built.
                MAlertDialog.Builder exitBuilder = new MAlertDialog.Builder(this)
                        .setTitle(R.string.exit_family)
                        .setMessage("确定退出家庭[" + getPresenter().getFamilyName() + "]吗？")
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getPresenter().exit();
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, null);
                exitBuilder.create().show();
                break;
            }
        }
    }

    private void initUI() {
        tvFamilyName = (TextView) findViewById(R.id.tvFamilyName);
        tvName = (TextView) findViewById(R.id.tvName);
        tvUsername = (TextView) findViewById(R.id.tvUsername);
        ivHead = (CircleImageView) findViewById(R.id.ivHead);
        lvChild = (ListView) findViewById(R.id.lvChild);
        btnExitFamily = (Button) findViewById(R.id.btnExitFamily);
        btnInvite = (Button) findViewById(R.id.btnInvite);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        ivFamilyMenu = (ImageView) findViewById(R.id.ivFamilyMenu);
        family_ll = (LinearLayout) findViewById(R.id.family_ll);
        // The only listener registered here; it receives the taps counted in the family_ll case.
        family_ll.setOnClickListener(this);
    }

    @Override
    public FamilyInfoPresenter getPresenter() {
        // Narrows the base presenter to FamilyInfoPresenter; it assumes setPresenter received that
        // type in onCreate.
        return (FamilyInfoPresenter) super.getPresenter();
    }

    @Override
    public void setFamilyName(String name) {
        tvFamilyName.setText(name);
    }

    @Override
    public void setUsername(String username) {
        tvUsername.setText(username);
    }

    @Override
    public void setName(String name) {
        tvName.setText(name);
    }

    @Override
    public void setHead(String head) {
        // Memory and disk caching are both switched off, so every call reloads the avatar from its
        // source; if the load fails, avatar_1 is shown.
        Glide.with(this)
                .load(head)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .error(R.mipmap.avatar_1)
                .into(ivHead);
    }

    @Override
    public void sethead(int s) {
        // The argument is ignored; this always shows the avatar_1 image.
        ivHead.setImageResource(R.mipmap.avatar_1);

    }


    @Override
    public void setIsMyFamily(boolean myFamily) {
        // Only a false value changes anything: invite and menu are hidden and exit is shown, while
        // true leaves the layout's default visibility.
        if (!myFamily) {
            btnInvite.setVisibility(View.GONE);
            btnExitFamily.setVisibility(View.VISIBLE);
            ivFamilyMenu.setVisibility(View.GONE);
        }
    }

    @Override
    public void showEmpty() {
        // showEmpty and hideEmpty only toggle tvEmpty; the member list itself is handled by
        // whoever sets up lvChild.
        tvEmpty.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmpty() {
        tvEmpty.setVisibility(View.GONE);
    }
}

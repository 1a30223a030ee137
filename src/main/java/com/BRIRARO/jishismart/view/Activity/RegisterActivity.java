/*
 * Registration form acting as the view half of RegisterContract. RegisterPresenter reads the phone
 * number, the two passwords and the validation code through the getters, and it drives the
 * send-code button's disabled, countdown and enabled states. It also puts error messages on
 * individual fields. Button taps only forward to the presenter, which performs the checks and
 * requests.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.RegisterContract;
import com.BRIRARO.jishismart.presenter.RegisterPresenter;
import com.BRIRARO.jishismart.util.Tools;

/**
 * 注册页面
 */
public class RegisterActivity extends BaseActivity implements RegisterContract.View, View.OnClickListener {
    private EditText etTel;
    private EditText etPassword;
    private EditText etConfirmPass;
    private EditText etValidationCode;
    private Button btnSendValidationCode;
    private Button btnRegister;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPresenter(new RegisterPresenter());
        setContentView(R.layout.activity_register);
        initUI();
    }

    @Override
    public RegisterPresenter getPresenter() {
        return (RegisterPresenter) super.getPresenter();
    }

    private void initUI() {
        etTel = (EditText) findViewById(R.id.etPhone);
        etPassword= (EditText) findViewById(R.id.etPassword);
        // Both password fields get the Tools input restriction on special characters. The phone
        // and code fields are left unrestricted.
        new Tools().setEditTextInhibitInputSpeChat(this,etPassword);
        etConfirmPass= (EditText) findViewById(R.id.etConfirmPass);
        new Tools().setEditTextInhibitInputSpeChat(this,etConfirmPass);
        etValidationCode = (EditText) findViewById(R.id.etValidationCode);
        btnSendValidationCode = (Button) findViewById(R.id.btnSendValidationCode);
        btnSendValidationCode.setOnClickListener(this);
        btnRegister = (Button) findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBack:
                this.finish();
                break;
            case R.id.btnSendValidationCode:
                // The send-code button delegates entirely to the presenter, which is expected to
                // call disableValidation, setValidateTime and enableValidation as its countdown
                // runs.
                getPresenter().sendValidationCode();
                break;
            case R.id.btnRegister:
                getPresenter().submitValidationCode();
                break;
            default:
                break;
        }
    }

    @Override
    public String getTel() {
        // Every getter trims leading and trailing whitespace, so " 13800000000 " reaches the
        // presenter as "13800000000". Inner spaces are kept.
        return etTel.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        return etPassword.getText().toString().trim();
    }

    @Override
    public String getConfirmPassword() {
        return etConfirmPass.getText().toString().trim();
    }

    @Override
    public String getValidationCode() {
        return etValidationCode.getText().toString().trim();
    }

    @Override
    public void disableValidation() {
        // Disabling also greys the text, so the button looks inactive while a code request is
        // pending.
        btnSendValidationCode.setEnabled(false);
        btnSendValidationCode.setTextColor(getResources().getColor(R.color.light_gray));
    }

    @Override
    public void setValidateTime(int time) {
        // The count is placed directly before the validation_time string resource; for time 59 the
        // button shows "59" followed by that text.
        btnSendValidationCode.setText(time + getString(R.string.validation_time));
    }

    @Override
    public void enableValidation() {
        btnSendValidationCode.setEnabled(true);
        btnSendValidationCode.setTextColor(getResources().getColor(R.color.btn_send_validation_tx));
        // Restores the original colour and label, undoing both disableValidation and any countdown
        // text.
        btnSendValidationCode.setText(getString(R.string.btn_send_validation_code));
    }

    @Override
    public void setTelError(String error) {
        // The error is shown on the field itself; the presenter chooses the message.
        etTel.setError(error);
    }

    @Override
    public void setPasswordError(String error) {
        etPassword.setError(error);
    }

    @Override
    public void setConfirmPassError(String error) {
        etConfirmPass.setError(error);
    }

    @Override
    public void setValidationCodeError(String error) {
        etValidationCode.setError(error);
    }
}

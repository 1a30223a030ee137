package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.LoginContract;
import com.BRIRARO.jishismart.presenter.LoginPresenter;
import com.BRIRARO.jishismart.util.Manager.SPManager;

/**
 * Login form view. The username field offers drop-down suggestions from SPManager's saved
 * usernames and the password field is plain. Typing in either field clears its error. Login,
 * register and forgot-password taps go to LoginPresenter, which reads the trimmed values through
 * getUsername and getPassword and reports problems through the show and hide error methods.
 */
public class LoginActivity extends BaseActivity implements LoginContract.View, View.OnClickListener{
    private AutoCompleteTextView etUsername;
    private EditText etPassword;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is set before the layout and views, and checkLogin runs last so it can use
        // a fully bound view.
        setPresenter(new LoginPresenter());
        setContentView(R.layout.activity_login);
        initUI();
        getPresenter().checkLogin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so register info is shown again on each return
        // to this screen.
        getPresenter().showRegisterInfo();
    }

    @Override
    public LoginPresenter getPresenter() {
        return (LoginPresenter) super.getPresenter();
    }

    /**
     * 初始化UI
     */
    private void initUI() {
        etUsername = (AutoCompleteTextView) findViewById(R.id.etTel);
        // Any edit clears the username error, so a stale message never stays beside corrected
        // text.
        etUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                hideUsernameError();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Suggestions are loaded once at creation; usernames saved later appear only after the
        // activity is recreated.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,R.layout.spinner_item,SPManager.getSPManager().getUsernames(this));
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        etUsername.setAdapter(arrayAdapter);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                hidePasswordError();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public String getUsername() {
        // Leading and trailing spaces are trimmed, so "  abc " is returned as "abc"; the password
        // is trimmed the same way.
        return etUsername.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        return etPassword.getText().toString().trim();
    }

    @Override
    public void setUsername(String username) {
        etUsername.setText(username);
        // Puts the cursor after the inserted text; username must not be null or length() throws.
        etUsername.setSelection(username.length());
    }

    @Override
    public void onClick(View view) {
        // Ids other than the three buttons are ignored.
        switch (view.getId()){
            case R.id.btnForgetPass:
                getPresenter().forgetPass();
                break;
            case R.id.btnLogin:
                getPresenter().login();
                break;
            case R.id.btnRegister:
                getPresenter().register();
                break;
        }
    }

    /**
     * 显示用户名输入错误
     */
    @Override
    public void showUsernameError(String error) {
        // Passing null, as hideUsernameError does, removes the error indicator.
        etUsername.setError(error);
    }

    /**
     * 隐藏用户名输入错误
     */
    @Override
    public void hideUsernameError() {
        etUsername.setError(null);
    }

    /**
     * 显示密码输入错误
     */
    @Override
    public void showPasswordError(String error) {
        etPassword.setError(error);
    }

    /**
     * 隐藏密码输入错误
     */
    @Override
    public void hidePasswordError() {
        etPassword.setError(null);
    }
}

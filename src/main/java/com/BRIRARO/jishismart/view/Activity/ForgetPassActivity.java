/*
 * Runs a two-step password recovery screen: the first step takes the phone number and a validation
 * code, and the second takes the new password twice. The activity is a passive view for
 * ForgetPassPresenter. It hands over trimmed field text through getters and shows or clears inline
 * errors on each field, while the presenter receives the clicks and calls nextStep to swap the
 * layouts. A TextWatcher on each input clears that field's error on every edit, so an error the
 * presenter set goes away as soon as the user types. Three public methods switch the send-code
 * button between an enabled state and a disabled, timed state.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.ForgetPassContract;
import com.BRIRARO.jishismart.presenter.ForgetPassPresenter;

public class ForgetPassActivity extends BaseActivity implements
        ForgetPassContract.View,
        View.OnClickListener {

    /**
     * Phone-number input. getUsername reads it, and the 11-character check in onClick uses that
     * value.
     */
    private EditText etAccount;

    private EditText etNewPass;

    private EditText etConfirmNewPass;

    /**
     * Typed as TextView but bound to an EditText. Its watcher and getValidationCode only use
     * methods that TextView already has.
     */
    private TextView etValidationCode;

    private TextView getTvForgetPassInfo;

    private TextView tvForgetPassTitle;

    private Button btnGetPass;

    private Button btnSendValidationCode;

    /**
     * Container for the phone and code inputs. nextStep hides it.
     */
    private View layoutStep1;

    /**
     * Container for the new-password inputs. nextStep shows it.
     */
    private View layoutStep2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is installed before the layout is inflated. getPresenter casts whatever
        // was stored here, so it must be a ForgetPassPresenter.
        setPresenter(new ForgetPassPresenter());
        setContentView(R.layout.activity_forget_pass);
        initUI();
    }

    @Override
    public ForgetPassPresenter getPresenter() {
        return (ForgetPassPresenter) super.getPresenter();
    }

    private void initUI() {
        etAccount = (EditText) findViewById(R.id.etAccount);
        etAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the error as soon as the text changes, so a stale message never stays
                // next to corrected input.
                clearTelError();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etNewPass = (EditText) findViewById(R.id.etNewPass);
        etNewPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearNewPassErorr();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etConfirmNewPass = (EditText) findViewById(R.id.etConfirmNewPass);
        etConfirmNewPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearConfirmPassError();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etValidationCode = (EditText) findViewById(R.id.etValidationCode);
        etValidationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                etValidationCode.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        btnGetPass = (Button) findViewById(R.id.btnGetPass);
        layoutStep1 = findViewById(R.id.layoutStep1);
        layoutStep2 = findViewById(R.id.layoutStep2);
        tvForgetPassTitle = (TextView) findViewById(R.id.tvForgetPassTitle);
        getTvForgetPassInfo = (TextView) findViewById(R.id.tvForgetPassInfo);
        btnSendValidationCode = (Button) findViewById(R.id.btnSendValidationCode);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. Ids that are not listed fall through to the default case and do
        // nothing.
        switch (view.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.btnSendValidationCode:
                String tel = getUsername();
                // Only the length is checked, after trimming. For example, eleven characters pass
                // and a request is sent, while ten characters set an error and send no request.
                if (tel.length() == 11) {
                    getPresenter().sendValidationCode();
                } else {
                    setTelError(getString(R.string.tel_number_incorrect));
                }
                break;
            case R.id.btnGetPass:
                // One button serves both steps. Every click goes to forgetPass, and nextStep only
                // changes the button's label to OK.
                getPresenter().forgetPass();
                break;
            default:
                break;
        }
    }

    @Override
    public String getUsername() {
        // Trims leading and trailing whitespace, so "  123 " comes back as "123". The other
        // getters trim the same way.
        return etAccount.getText().toString().trim();
    }

    @Override
    public String getNewPassword() {
        return etNewPass.getText().toString().trim();
    }

    @Override
    public String getConfirmNewPassword() {
        return etConfirmNewPass.getText().toString().trim();
    }

    @Override
    public void nextStep() {
        tvForgetPassTitle.setText(getString(R.string.tv_reset_password));
        getTvForgetPassInfo.setText(getString(R.string.tv_input_new_password));
        // INVISIBLE rather than GONE, so step 1 still takes up its space in the layout while step
        // 2 is shown.
        layoutStep1.setVisibility(View.INVISIBLE);
        layoutStep2.setVisibility(View.VISIBLE);
        btnGetPass.setText(getString(R.string.btn_ok));
    }

    @Override
    public void setTelError(String error) {
        etAccount.setError(error);
    }

    @Override
    public void clearTelError() {
        etAccount.setError(null);
    }

    @Override
    public void setNewPassError(String error) {
        etNewPass.setError(error);
    }

    @Override
    public void clearNewPassErorr() {
        etNewPass.setError(null);
    }

    @Override
    public void setConfirmPassError(String error) {
        etConfirmNewPass.setError(error);
    }

    @Override
    public void clearConfirmPassError() {
        etConfirmNewPass.setError(null);
    }

    @Override
    public void setValidationError(String error) {
        etValidationCode.setError(error);
    }

    @Override
    public void clearValidationCodeError() {
        etValidationCode.setError(null);
    }

    /**
     * Disables the send button and greys its text. enableValidation restores both.
     */
    public void disableValidation() {
        btnSendValidationCode.setEnabled(false);
        btnSendValidationCode.setTextColor(getResources().getColor(R.color.light_gray));
    }

    public void setValidateTime(int time) {
        // Puts the number in front of the suffix string. For example, 60 gives "60" followed by
        // the validation_time text.
        btnSendValidationCode.setText(time + getString(R.string.validation_time));
    }

    /**
     * Restores the enabled state, colour and original label that the timed state replaced.
     */
    public void enableValidation() {
        btnSendValidationCode.setEnabled(true);
        btnSendValidationCode.setTextColor(getResources().getColor(R.color.btn_send_validation_tx));
        btnSendValidationCode.setText(getString(R.string.btn_send_validation_code));
    }

    @Override
    public String getValidationCode() {
        return etValidationCode.getText().toString().trim();
    }

}

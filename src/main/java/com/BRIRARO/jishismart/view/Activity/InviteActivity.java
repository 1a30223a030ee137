/*
 * Lets the user invite a member by phone number while a contact list filters as they type.
 * onCreate asks the presenter for the family id and then for the contacts. The presenter then
 * drives the list, the tvEmpty label and the input text through showEmpty, hideEmpty and
 * setPhoneNumber.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.InviteContract;
import com.BRIRARO.jishismart.presenter.InvitePresenter;

/**
 *
 *邀请成员
 */
public class InviteActivity extends BaseActivity implements InviteContract.View, View.OnClickListener {

    private EditText etInviteUsername;

    public ListView lvContact;

    private TextView tvEmpty;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPresenter(new InvitePresenter());
        setContentView(R.layout.activity_invite);
        initUI();
        getPresenter().getFamilyId();
        getPresenter().initContact();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.btnInvite:
                String phone = etInviteUsername.getText().toString().trim();
                // Only a trimmed number of exactly 11 characters is sent. For example, "
                // 12345678901 " passes after trimming, while 10 or 12 characters put an error on
                // the field instead.
                if(phone.length() == 11)
                    getPresenter().invite(phone);
                else
                    etInviteUsername.setError(getString(R.string.tel_number_incorrect));
                break;
        }
    }

    private void initUI() {
        this.lvContact = (ListView)findViewById(R.id.lvContact);
        this.tvEmpty = (TextView)findViewById(R.id.tvEmpty);
        this.etInviteUsername = (EditText)findViewById(R.id.etInviteUsername);
        etInviteUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the error left by a rejected invite. The empty check uses the
                // untrimmed text, so input made only of spaces goes to selectPhone as an empty
                // string rather than to resetList.
                etInviteUsername.setError(null);
                if("".equals(s.toString()))
                    getPresenter().resetList();
                else {
                    String phoneNumber = s.toString().trim();
                    getPresenter().selectPhone(phoneNumber);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public InvitePresenter getPresenter() {
        // The cast holds only because onCreate installs an InvitePresenter before the presenter is
        // first used.
        return (InvitePresenter) super.getPresenter();
    }

    @Override
    public void showEmpty() {
        tvEmpty.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmpty() {
        tvEmpty.setVisibility(View.GONE);
    }

    @Override
    public void setPhoneNumber(String phoneNumber) {
        // setText fires onTextChanged, so selectPhone runs again with this number; the cursor is
        // then moved to the end of the text.
        etInviteUsername.setText(phoneNumber);
        etInviteUsername.setSelection(phoneNumber.length());
    }
}

package com.BRIRARO.jishismart.view.Fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.util.Tools;

/**
 * Page of the add-gateway screen for a new family: the name of the family to create.
 */
public class InputFamilyFragment extends Fragment {

    private EditText etFamilyName;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_input_family, container, false);
        etFamilyName = (EditText) view.findViewById(R.id.etInputFamilyName);
        // 禁止输入特殊字符
        new Tools().setEditTextInhibitInputSpeChat((BaseActivity) getActivity(), etFamilyName);
        return view;
    }

    /**
     * The trimmed name typed, "" when none (or before the page is shown).
     */
    public String getFamilyName() {
        if (etFamilyName == null) {
            return "";
        }
        return etFamilyName.getText().toString().trim();
    }

    public void setError(int resId) {
        if (etFamilyName != null) {
            etFamilyName.setError(getString(resId));
            etFamilyName.requestFocus();
        }
    }
}

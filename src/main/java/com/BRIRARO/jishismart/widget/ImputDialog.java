/*
 * The constructor inflates dialog_imput and wires both buttons, so the setters work right after
 * construction, before show(). The listener is looked up on each click, so it may be set or
 * replaced at any time.
 */
package com.BRIRARO.jishismart.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;

/**
 * Dialog with a title, one text field and Yes/No buttons. Yes hands the trimmed text to the
 * listener, No tells the listener; both close the dialog.
 */
public class ImputDialog extends Dialog {

    private TextView tvTitle;
    private EditText etInput;
    private Button btnYes;
    private Button btnNo;
    /**
     * Null until set; the buttons then only close the dialog.
     */
    private MyInputClickListner listner;

    public interface MyInputClickListner {
        void onYesClick(Dialog dialog, View v, String input);

        void onNoClick(View v);
    }

    public ImputDialog(Context context) {
        super(context);
        // Requested before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_imput);
        tvTitle = (TextView) findViewById(R.id.tvImputTitle);
        etInput = (EditText) findViewById(R.id.etImput);
        btnYes = (Button) findViewById(R.id.btnImputYes);
        btnNo = (Button) findViewById(R.id.btnImputNo);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listner != null) {
                    // The listener runs before dismiss(), so it can still use the dialog it is
                    // handed; an empty field gives "".
                    listner.onYesClick(ImputDialog.this, v, etInput.getText().toString().trim());
                }
                dismiss();
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listner != null) {
                    listner.onNoClick(v);
                }
                dismiss();
            }
        });
    }

    public void setInputTitle(String title) {
        tvTitle.setText(title);
    }

    public void setEditextHint(String hint) {
        etInput.setHint(hint);
    }

    public void setEdtextText(String text) {
        etInput.setText(text);
        // Puts the cursor after the text; skipped for null, which would fail on length().
        if (text != null) {
            etInput.setSelection(text.length());
        }
    }

    public void setYes(String yes) {
        btnYes.setText(yes);
    }

    public void setNo(String no) {
        btnNo.setText(no);
    }

    public void setOnMyinputClickListner(MyInputClickListner listner) {
        this.listner = listner;
    }
}

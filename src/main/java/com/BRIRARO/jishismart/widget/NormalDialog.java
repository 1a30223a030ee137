/*
 * Shows a one-button prompt. setTitle and setContentStr only resolve a string resource and store
 * the text. showPromptDialog sets the layout, copies the stored texts into it, makes the button
 * dismiss the dialog and then shows it. So both setters must be called before showPromptDialog, or
 * their text is missing from the shown prompt.
 */
package com.BRIRARO.jishismart.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;

/**
 * One-button prompt: a title, a line of content and an "I know" button that closes it.
 */
public class NormalDialog extends Dialog {

    private String title;
    private String content;

    public NormalDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Overrides Dialog.setTitle(int) only to store the text for the prompt layout; the window has
     * no title bar, because FEATURE_NO_TITLE was requested.
     */
    @Override
    public void setTitle(int titleId) {
        this.title = getContext().getString(titleId);
    }

    public void setContentStr(int contentId) {
        this.content = getContext().getString(contentId);
    }

    public void showPromptDialog() {
        // The layout is set here, not in the constructor, so each call sets it again and shows the
        // texts as they are now.
        setContentView(R.layout.dialog_normal_prompt);
        ((TextView) findViewById(R.id.tvNormalTitle)).setText(title);
        ((TextView) findViewById(R.id.tvNormalContent)).setText(content);
        Button btnOk = (Button) findViewById(R.id.btnNormalOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        show();
    }
}

/*
 * Collects a title, a list adapter and up to two button texts with listeners, then builds one
 * Dialog from them. The first create() builds that Dialog and finds its title view; every create()
 * call, that one included, re-applies the title, the adapter and both buttons to the same
 * instance. So changing a setting after the dialog is shown takes effect only on the next
 * create(), except the title, which changeTitle also pushes straight onto the shown view. A button
 * with null text is hidden.
 */
package com.BRIRARO.jishismart.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;

/**
 * Dialog showing a list (the BLE scan results) under a title that can change while it is shown,
 * with up to two buttons. A button's listener is called with the dialog; it decides whether to
 * dismiss.
 */
public class MListDialog {

    public static class Builder {
        private Context context;
        private String title;
        private BaseAdapter adapter;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        /**
         * Button texts are null until set, and a null text makes create() hide that button.
         */
        private DialogInterface.OnClickListener negativeListener;
        // create() builds the dialog once and re-applies the settings on each later call.
        private Dialog dialog;
        /**
         * Stays null until the first create(), so changeTitle called earlier only stores the title
         * for create() to apply.
         */
        private TextView tvTitle;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setAdapter(BaseAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Changes the title, on the dialog too when it was already created.
         */
        public void changeTitle(String title) {
            this.title = title;
            if (tvTitle != null) {
                tvTitle.setText(title);
            }
        }

        /**
         * Later calls return the same Dialog instance and do not build a new one, so calling
         * create() again to refresh the settings never stacks dialogs.
         */
        public Dialog create() {
            if (dialog == null) {
                dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_m_list);
                dialog.setCanceledOnTouchOutside(false);
                tvTitle = (TextView) dialog.findViewById(R.id.tvMListTitle);
            }
            tvTitle.setText(title);
            ListView lvList = (ListView) dialog.findViewById(R.id.lvMList);
            // The adapter is replaced only when a different one was set, so calling create() again
            // while the scan list is shown leaves the list's current adapter in place.
            if (lvList.getAdapter() != adapter) {
                lvList.setAdapter(adapter);
            }
            bindButton((Button) dialog.findViewById(R.id.btnMListPositive), positiveText, positiveListener,
                    DialogInterface.BUTTON_POSITIVE);
            bindButton((Button) dialog.findViewById(R.id.btnMListNegative), negativeText, negativeListener,
                    DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        /**
         * Runs on every create(), so a button's visibility, text and click handler always match
         * the latest setter call.
         */
        private void bindButton(Button button, String text, final DialogInterface.OnClickListener listener,
                                final int which) {
            // GONE instead of INVISIBLE, so a missing button takes no room in the layout.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setVisibility(View.VISIBLE);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener gets this Builder's dialog and the DialogInterface constant for
                    // the button, so one listener can serve both buttons.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        // With no listener, a click simply closes the dialog.
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}

/*
 * A Builder collects texts, buttons, listeners and options. create() inflates dialog_m_alert into
 * one MAlertDialog the first time, then applies the current settings on every call: title, message
 * and content appear only when present, bindButton wires each button, and startCountDown runs the
 * optional countdown on a main-looper Handler. Because the same dialog is reconfigured, create()
 * undoes what an earlier call left behind: the old content view, the back-key hook and a pending
 * tick. setTitle on the dialog updates the shown title after it is built.
 */
package com.BRIRARO.jishismart.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;

/**
 * The app's alert dialog: a title, a message or a custom content view, and up to two buttons.
 * A positive button with a listener only calls it (the listener dismisses when it is done); the
 * negative button calls its listener, then dismisses; a button set with a null listener just
 * dismisses. With setCountDown(true) the positive button stays disabled
 * for COUNT_DOWN_SECONDS seconds and shows the seconds left, for confirmations that must be read.
 */
public class MAlertDialog extends Dialog {

    private static final int COUNT_DOWN_SECONDS = 5;

    public MAlertDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Changes the title shown, also after create().
     */
    @Override
    public void setTitle(CharSequence title) {
        // Before the content view is set, findViewById finds no title view, so only the window
        // title is stored.
        super.setTitle(title);
        TextView tvTitle = (TextView) findViewById(R.id.tvMAlertTitle);
        if (tvTitle != null) {
            tvTitle.setText(title);
            tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
    }

    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private View contentView;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private boolean canceledOnTouchOutside = true;
        private boolean countDown;
        private DialogInterface.OnKeyListener keyBackListener;
        // create() builds the dialog once; later calls re-apply the settings and return it, so a
        // caller holding the builder can reach the dialog it showed.
        private MAlertDialog dialog;
        /**
         * Bound to the main looper so every tick runs on the UI thread, where the button may be
         * changed.
         */
        private final Handler countDownHandler = new Handler(Looper.getMainLooper());
        /**
         * The tick last posted; create() removes it so that a count started by an earlier create
         * stops.
         */
        private Runnable countDownTick;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * The int overloads turn a string resource into text with the builder's context.
         */
        public Builder setTitle(int title) {
            return setTitle(context.getString(title));
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int message) {
            return setMessage(context.getString(message));
        }

        public Builder setContentView(View view) {
            this.contentView = view;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getString(text), listener);
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getString(text), listener);
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            this.canceledOnTouchOutside = cancel;
            return this;
        }

        public Builder setCountDown(boolean countDown) {
            this.countDown = countDown;
            return this;
        }

        public Builder setOnKeyBackListener(DialogInterface.OnKeyListener listener) {
            this.keyBackListener = listener;
            return this;
        }

        public MAlertDialog create() {
            // Only the first call inflates; the later lookups then always resolve in this one
            // layout.
            if (dialog == null) {
                dialog = new MAlertDialog(context);
                dialog.setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_m_alert, null));
            }
            final MAlertDialog d = dialog;
            d.setCanceledOnTouchOutside(canceledOnTouchOutside);
            final DialogInterface.OnKeyListener backListener = keyBackListener;
            // A null back listener clears a hook left by an earlier create. Otherwise only the
            // back key reaches the listener; other keys return false and keep their default
            // handling.
            d.setOnKeyListener(backListener == null ? null : new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_BACK && backListener.onKey(dialog, keyCode, event);
                }
            });

            TextView tvTitle = (TextView) d.findViewById(R.id.tvMAlertTitle);
            tvTitle.setText(title);
            // Null or empty text hides the view, so the dialog shrinks around what is set.
            tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

            TextView tvMessage = (TextView) d.findViewById(R.id.tvMAlertMessage);
            tvMessage.setText(message);
            tvMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);

            FrameLayout layoutContent = (FrameLayout) d.findViewById(R.id.layoutMAlertContent);
            // Clears a content view left by an earlier create before the current one is added.
            layoutContent.removeAllViews();
            if (contentView != null) {
                // A view can have only one parent, and addView throws if it already has one, so
                // the view is taken out of its old parent first.
                if (contentView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                }
                layoutContent.addView(contentView);
                layoutContent.setVisibility(View.VISIBLE);
            } else {
                layoutContent.setVisibility(View.GONE);
            }

            countDownHandler.removeCallbacks(countDownTick);
            final Button btnPositive = (Button) d.findViewById(R.id.btnMAlertPositive);
            bindButton(d, btnPositive, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            Button btnNegative = (Button) d.findViewById(R.id.btnMAlertNegative);
            bindButton(d, btnNegative, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);

            // The countdown runs only when a positive button is shown.
            if (countDown && positiveText != null) {
                startCountDown(d, btnPositive, positiveText);
            }
            return d;
        }

        private void bindButton(final MAlertDialog d, Button button, String text,
                                final DialogInterface.OnClickListener listener, final int which) {
            // Null text hides the button; an empty string still shows it.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setVisibility(View.VISIBLE);
            // Re-enabled because a countdown from an earlier create may have left it disabled.
            button.setEnabled(true);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // which is also passed to the listener, so one listener can serve both
                        // buttons.
                        listener.onClick(d, which);
                    }
                    if (listener == null || which == DialogInterface.BUTTON_NEGATIVE) {
                        d.dismiss();
                    }
                }
            });
        }

        /**
         * Counts down once a second from COUNT_DOWN_SECONDS; the button shows "text (n)" and is
         * enabled with its plain text at zero. Dismissing the dialog stops the count.
         */
        private void startCountDown(final MAlertDialog d, final Button button, final String text) {
            // A one-element array, so the anonymous Runnable can change the count; captured locals
            // cannot be reassigned.
            final int[] left = {COUNT_DOWN_SECONDS};
            button.setEnabled(false);
            button.setText(context.getString(R.string.m_alert_count_down, text, left[0]));
            final Runnable tick = new Runnable() {
                @Override
                public void run() {
                    // Trace: the button first shows 5, then 4, 3, 2 and 1 after each second. On
                    // the fifth tick left reaches 0 and the plain, enabled text returns, five
                    // seconds in all.
                    left[0]--;
                    if (left[0] <= 0) {
                        button.setText(text);
                        button.setEnabled(true);
                    } else {
                        button.setText(context.getString(R.string.m_alert_count_down, text, left[0]));
                        countDownHandler.postDelayed(this, 1000);
                    }
                }
            };
            countDownTick = tick;
            // The first tick comes a second after the starting number is shown.
            countDownHandler.postDelayed(tick, 1000);
            // This replaces any dismiss listener set on the dialog before, since a Dialog keeps
            // only one.
            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    countDownHandler.removeCallbacks(tick);
                }
            });
        }
    }
}

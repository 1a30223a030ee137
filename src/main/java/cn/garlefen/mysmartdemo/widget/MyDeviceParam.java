/*
 * Builds a horizontal row in code: a label that takes the leftover width, filled from the
 * android:text attribute, and a check box beside it that ignores touches itself. Clicks land on
 * the row, and performClick drops them while the row is not checkable. The check state is set and
 * read only through setCheck and isChecked.
 */
package cn.garlefen.mysmartdemo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 参数对话框里的一行：左边是名称(android:text)，右边是勾选框。
 * 不可勾选(setCheckable(false))时该行点击无效。
 */
public class MyDeviceParam extends LinearLayout {
    private TextView mTextView;
    private CheckBox mCheckBox;
    private boolean mCheckable = true;

    public MyDeviceParam(Context context) {
        this(context, null);
    }

    public MyDeviceParam(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyDeviceParam(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Only one attribute is requested, so index 0 is android:text. It is null when the
        // attribute is absent, which leaves the label empty.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence text = typedArray.getText(0);
        typedArray.recycle();
        mTextView = new TextView(context);
        mTextView.setText(text);
        // Width 0 with weight 1 gives the label all the space the check box leaves.
        addView(mTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mCheckBox = new CheckBox(context);
        // 勾选只通过整行点击改变
        mCheckBox.setClickable(false);
        mCheckBox.setFocusable(false);
        addView(mCheckBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setClickable(true);
    }

    public void setCheck(boolean check) {
        mCheckBox.setChecked(check);
    }

    public boolean isChecked() {
        return mCheckBox.isChecked();
    }

    public void setCheckable(boolean checkable) {
        mCheckable = checkable;
        mCheckBox.setEnabled(checkable);
    }

    public void setCheckBoxVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the box's space, so labels line up whether or not the
        // box shows.
        mCheckBox.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    @Override
    public boolean performClick() {
        if (!mCheckable) {
            // Returning false skips any click listener, so a tap on a non-checkable row does
            // nothing.
            return false;
        }
        return super.performClick();
    }
}

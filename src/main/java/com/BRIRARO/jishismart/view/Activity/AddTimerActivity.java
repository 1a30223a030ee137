package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.AddTimerContract;
import com.BRIRARO.jishismart.presenter.AddTimerPresenter;

/**
 * 添加定时: picks the time of day and the days of the week for a scene timer (extra "name") or a
 * device timer (extras "mac", "lightIndex", "value"); saving hands them to the presenter, which
 * sends the timer and closes the screen.
 */
public class AddTimerActivity extends BaseActivity implements AddTimerContract.View, View.OnClickListener {

    private CheckBox cbSun, cbMon, cbTus, cbWed, cbThu, cbFri, cbSat;
    private TimePicker tpTimer;
    private TextView tvTimerTitle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new AddTimerPresenter());
        setContentView(R.layout.activity_add_timer);
        initUI();
        // Runs after initUI, so the title view is bound when the presenter sets it.
        getPresenter().getIntent();
    }

    @Override
    public AddTimerPresenter getPresenter() {
        return (AddTimerPresenter) super.getPresenter();
    }

    private void initUI() {
        tvTimerTitle = (TextView) findViewById(R.id.tvTimerTitle);
        tpTimer = (TimePicker) findViewById(R.id.tpTimer);
        tpTimer.setIs24HourView(true);
        cbSun = (CheckBox) findViewById(R.id.cbSun);
        cbMon = (CheckBox) findViewById(R.id.cbMon);
        cbTus = (CheckBox) findViewById(R.id.cbTus);
        cbWed = (CheckBox) findViewById(R.id.cbWed);
        cbThu = (CheckBox) findViewById(R.id.cbThu);
        cbFri = (CheckBox) findViewById(R.id.cbFri);
        cbSat = (CheckBox) findViewById(R.id.cbSat);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.btnSave:
                // No day checked means a timer that runs once.
                getPresenter().addTimer(getTime(), getRepeat());
                break;
        }
    }

    /**
     * The picked time as zero-padded "HH:mm", e.g. 9 and 5 give "09:05".
     */
    @Override
    public String getTime() {
        int hour = tpTimer.getCurrentHour();
        int minute = tpTimer.getCurrentMinute();
        String hourString = hour < 10 ? "0" + hour : "" + hour;
        String minuteString = minute < 10 ? "0" + minute : "" + minute;
        return hourString + ":" + minuteString;
    }

    /**
     * Appends one digit for a day: "1" if checked, "0" if not.
     */
    private String constractDays(String days, boolean b) {
        return b ? days + "1" : days + "0";
    }

    /**
     * Builds a 7-character day mask, Sunday first. For example, Monday and Friday checked gives
     * "0100010".
     */
    @Override
    public String getRepeat() {
        String days = "";
        days = constractDays(days, cbSun.isChecked());
        days = constractDays(days, cbMon.isChecked());
        days = constractDays(days, cbTus.isChecked());
        days = constractDays(days, cbWed.isChecked());
        days = constractDays(days, cbThu.isChecked());
        days = constractDays(days, cbFri.isChecked());
        return constractDays(days, cbSat.isChecked());
    }

    @Override
    public void setTimerTitle(String title) {
        tvTimerTitle.setText(title);
    }
}

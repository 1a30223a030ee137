/*
 * Collects a linkage's schedule, which is a name, a start and end time or an all-day flag, and a
 * seven-day repeat mask, and writes it into the current family's pending linkage before opening
 * TimerDevActivity. The two time-picker callbacks store zero-padded "HH:mm" strings in startTime
 * and endTime. The all-day checkbox switches the labels and edit buttons between full-day and the
 * picked values. On save, all-day overrides both times with 00:00–23:59. In onCreate the presenter
 * is set before the layout, and initUI runs before the presenter's getIntent, so the view fields
 * are bound by then.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.AddLinkageTimeContract;
import com.BRIRARO.jishismart.model.LinkageModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.presenter.AddLinkageTimePresenter;
import com.BRIRARO.jishismart.util.Tools;
import com.borax12.materialdaterangepicker.time.RadialPickerLayout;
import com.borax12.materialdaterangepicker.time.TimePickerDialog;

import java.util.Calendar;

public class AddLinkageTimeActivity extends BaseActivity implements AddLinkageTimeContract.View, View.OnClickListener {

    private CheckBox cbSun, cbMon, cbTus, cbWed, cbThu, cbFri, cbSat, all_day;
    private EditText name_linkage_edt;
    private TextView time_linkage_tv, end_time_linkage_tv;
    private Button linkage_edit, end_linkage_edit;
    /**
     * Both hold "--" until a dialog callback replaces them with "HH:mm". Zero-padding makes plain
     * string comparison follow clock order, so "09:05" sorts before "10:00".
     */
    private String startTime = "--",endTime = "--";
    

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new AddLinkageTimePresenter());
        setContentView(R.layout.activity_add_linkage);
        addLinkageActivity(this);//注册当前Activity
        initUI();
        getPresenter().getIntent();

    }

    @Override
    public AddLinkageTimePresenter getPresenter() {
        return (AddLinkageTimePresenter)super.getPresenter();
    }

    private void initUI(){
        cbSun = (CheckBox) findViewById(R.id.cbSun);
        cbMon = (CheckBox) findViewById(R.id.cbMon);
        cbTus = (CheckBox) findViewById(R.id.cbTus);
        cbWed = (CheckBox) findViewById(R.id.cbWed);
        cbThu = (CheckBox) findViewById(R.id.cbThu);
        cbFri = (CheckBox) findViewById(R.id.cbFri);
        cbSat = (CheckBox) findViewById(R.id.cbSat);
        all_day = (CheckBox) findViewById(R.id.all_day);
        name_linkage_edt = (EditText) findViewById(R.id.name_linkage_edt);
        new Tools().setEditTextInhibitInputSpeChat(this, name_linkage_edt);
        time_linkage_tv = (TextView) findViewById(R.id.time_linkage_tv);
        linkage_edit = (Button) findViewById(R.id.linkage_edit);
        end_time_linkage_tv = (TextView) findViewById(R.id.end_time_linkage_tv);
        end_linkage_edit = (Button) findViewById(R.id.end_linkage_edit);

        // Unchecking restores the last picked values, or "--" if none was picked, because checking
        // all-day never clears startTime or endTime.
        all_day.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    linkage_edit.setEnabled(false);
                    end_linkage_edit.setEnabled(false);
                    time_linkage_tv.setText("开始时间：全天");
                    end_time_linkage_tv.setText("结束时间：全天");
                }else {
                    linkage_edit.setEnabled(true);
                    end_linkage_edit.setEnabled(true);
                    time_linkage_tv.setText("开始时间："+startTime);
                    end_time_linkage_tv.setText("结束时间："+endTime);
                }
            }
        });
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivBack:
                finish();
                break;
            case R.id.btnSave:
                // The checks run in order: times (only when not all-day), then the name, then at
                // least one weekday. Each failed check shows a toast and breaks out of the switch,
                // so nothing is stored and no screen opens.
                if (!all_day.isChecked()) {
                    // "--" is the placeholder shown until a time has been picked
                    if (startTime == null || "--".equals(startTime)) {
                        showToast("请设置开始时间");
                        break;
                    } else if (endTime == null || "--".equals(endTime)) {
                        showToast("请设置结束时间");
                        break;
                    } else if (startTime.compareTo(endTime) >= 0) {
                        showToast("开始时间需小于结束时间");
                        break;
                    }
                }
                String name = name_linkage_edt.getText().toString();
                if (TextUtils.isEmpty(name)){
                    showToast("名称不能为空");
                    break;
                }
                String week = getRepeat();
                // week is seven '0'/'1' characters from getRepeat, so having no '1' means no day
                // is ticked.
                if (!week.contains("1")) {
                    showToast("请选择生效日期");
                    break;
                }
                // The pending linkage object is filled in place and then set back on the current
                // family, and TimerDevActivity is opened with extra "linkage" = 2.
                LinkageModel lm = FamilyManager.getFamilyManager().getCurrentFamily().getToaddLinkage();
                if(!all_day.isChecked()){
                    lm.setStart_time(startTime);
                    lm.setEnd_time(endTime);
                    lm.setIs_allday(0);
                }else {
                    // All-day saves fixed bounds and is_allday 1, ignoring any times picked
                    // earlier.
                    lm.setStart_time("00:00");
                    lm.setEnd_time("23:59");
                    lm.setIs_allday(1);
                }
                lm.setLinkage_name(name);
                lm.setLinkage_day(week);
                FamilyManager.getFamilyManager().getCurrentFamily().setToaddLinkage(lm);
                Intent intent = new Intent(this, TimerDevActivity.class);
                intent.putExtra("linkage", 2);
                startActivity(intent);
                break;
            case R.id.linkage_edit:
                showDailogStarTime();
                break;
            case R.id.end_linkage_edit:
                showDailogEndTime();
                break;
        }
    }

    /**
     * Appends one flag character per call: "1" when checked, "0" otherwise.
     */
    private String constractDays(String days, boolean b) {
        return b ? days + "1" : days + "0";
    }

    /**
     * Opens a picker preset to the current hour and minute. The callback uses only hourOfDay and
     * minute and ignores the range-end values.
     */
    public void showDailogStarTime(){
        Calendar now = Calendar.getInstance();
        TimePickerDialog tpd = TimePickerDialog.newInstance(
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd) {
                        // Pads single digits, e.g. 7 and 5 become "07" and "05", giving "07:05".
                        String hourString = hourOfDay < 10 ? "0"+hourOfDay : ""+hourOfDay;
                        String minuteString = minute < 10 ? "0"+minute : ""+minute;
                        startTime = hourString+":"+minuteString;
                        time_linkage_tv.setText("开始时间："+hourString+":"+minuteString);
                        // After the first pick the button label changes from "设置" to "修改", and
                        // later picks leave it as is.
                        if ("设置".equals(linkage_edit.getText().toString())){
                            linkage_edit.setText("修改");
                        }
                    }
                },
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                false
        );
        tpd.setTitle("设置联动开始时间");
        tpd.vibrate(false);
        tpd.show(getFragmentManager(), "Timepickerdialog");
    }

    /**
     * Mirrors showDailogStarTime but writes endTime, the end label and the end button.
     */
    public void showDailogEndTime(){
        Calendar now = Calendar.getInstance();
        TimePickerDialog tpd = TimePickerDialog.newInstance(
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd) {
                        String hourString = hourOfDay < 10 ? "0"+hourOfDay : ""+hourOfDay;
                        String minuteString = minute < 10 ? "0"+minute : ""+minute;
                        endTime = hourString+":"+minuteString;
                        end_time_linkage_tv.setText("结束时间："+hourString+":"+minuteString);
                        if ("设置".equals(end_linkage_edit.getText().toString())){
                            end_linkage_edit.setText("修改");
                        }
                    }
                },
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                false
        );
        tpd.setTitle("设置联动结束时间");
        tpd.vibrate(false);
        tpd.show(getFragmentManager(), "Timepickerdialog");

    }

    /**
     * Builds the mask Sunday first, one character per checkbox. For example, Monday and Friday
     * ticked gives "0100010".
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
}

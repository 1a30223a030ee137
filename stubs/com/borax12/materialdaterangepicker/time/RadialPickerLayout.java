// Stand-in for com.borax12.materialdaterangepicker.time.RadialPickerLayout (the material date-range picker's clock face view): here a plain TimePicker in a frame.
package com.borax12.materialdaterangepicker.time;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.widget.FrameLayout;
import android.widget.TimePicker;

/**
 * Picks one time of day (hours and minutes).
 */
public class RadialPickerLayout extends FrameLayout {

    private final TimePicker picker;
    private boolean vibrate = true;

    public RadialPickerLayout(Context context) {
        this(context, null);
    }

    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unlike the library's own drawn clock face, this stub wraps the platform TimePicker, so
        // look and touch handling are Android's.
        picker = new TimePicker(context);
        picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                if (vibrate) {
                    performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                }
            }
        });
        addView(picker);
    }

    void setTime(int hourOfDay, int minute, boolean is24HourMode) {
        picker.setIs24HourView(is24HourMode);
        picker.setHour(hourOfDay);
        picker.setMinute(minute);
    }

    void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    int getHours() {
        return picker.getHour();
    }

    int getMinutes() {
        return picker.getMinute();
    }
}

// Stand-in for com.borax12.materialdaterangepicker.time.TimePickerDialog (the material date-range picker's start/end time dialog): only what the app calls.
package com.borax12.materialdaterangepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A dialog that picks a start and an end time (both starting at the given time) and hands both to
 * the listener when the user confirms.
 */
public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd);
    }

    private OnTimeSetListener callback;
    private int initialHour;
    private int initialMinute;
    private boolean is24HourMode;
    private String title;
    private boolean vibrate = true;

    public static TimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.callback = callback;
        dialog.initialHour = hourOfDay;
        dialog.initialMinute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Whether turning the pickers gives haptic feedback. */
    public void vibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The stub stacks two plain pickers in one scrolling AlertDialog with OK and Cancel, where
        // the library draws its own start and end time layout.
        final RadialPickerLayout start = new RadialPickerLayout(getActivity());
        final RadialPickerLayout end = new RadialPickerLayout(getActivity());
        start.setTime(initialHour, initialMinute, is24HourMode);
        end.setTime(initialHour, initialMinute, is24HourMode);
        start.setVibrate(vibrate);
        end.setVibrate(vibrate);
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(start);
        content.addView(end);
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(content);
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onTimeSet(start, start.getHours(), start.getMinutes(), end.getHours(), end.getMinutes());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}

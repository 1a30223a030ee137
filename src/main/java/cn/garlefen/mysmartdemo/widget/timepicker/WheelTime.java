/*
 * Drives two wheel views found in the given view, hours 0–23 and minutes 0–59, and keeps the last
 * picked values in hour and minute. setPicker must run before the styling setters and getTime,
 * since it looks up and assigns the wheel fields they use.
 */
package cn.garlefen.mysmartdemo.widget.timepicker;

import android.content.Context;
import android.view.View;

import cn.garlefen.mysmartdemo.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * 类描述：time Picker
 */
public class WheelTime {
	public static DateFormat dateFormat = new SimpleDateFormat("HH:mm");

	private int hour, minute;
	private WheelView wv_hours;
	private WheelView wv_mins;
	private android.content.Context mContext;
	private View view;
	private boolean labelVisiable = true ;

	public WheelTime(Context context, View view) {
		super();
		this.view = view;
		this.mContext = context;
		setView(view);
	}

	/**
	 * Labels are applied only here, so setLabelVisiable must be called before setPicker to take
	 * effect.
	 */
	public void setPicker(int h, int m) {
		this.hour = h;
		this.minute = m;

		// 时
		wv_hours = (WheelView) view.findViewById(R.id.hour);
		// The adapter starts at 0, so index equals value: setCurrentItem(h) selects hour h and
		// listener indexes are stored as they come.
		wv_hours.setAdapter(new NumericWheelAdapter(0, 23) {});
		wv_hours.setCurrentItem(h);
		wv_hours.setOnItemSelectedListener(new WheelView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index) {
				hour = index;
			}
		});

		// 分
		wv_mins = (WheelView) view.findViewById(R.id.min);
		wv_mins.setAdapter(new NumericWheelAdapter(0, 59));
		wv_mins.setCurrentItem(m);
		wv_mins.setOnItemSelectedListener(new WheelView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index) {
				minute = index;
			}
		});
		if (labelVisiable) {
			wv_hours.setLabel(mContext.getString(R.string.hour));
			wv_mins.setLabel(mContext.getString(R.string.min));
		}else{
			wv_hours.setLabel(null);
			wv_mins.setLabel(null);
		}
	}
	public void setTextSize(int textSize){
		wv_hours.setTextSize(textSize);
		wv_mins.setTextSize(textSize);
	}
	public void setOutTextColor(int color){
		wv_hours.setOutTextColor(color);
		wv_mins.setOutTextColor(color);
	}
	public void setCyclic(boolean cyclic) {
		wv_hours.setCyclic(cyclic);
		wv_mins.setCyclic(cyclic);
	}

	public String getTime() {
		// Reads the wheels directly and pads nothing, so 9 hours 5 minutes gives "9:5", not
		// "09:05".
		return wv_hours.getCurrentItem() + ":" + wv_mins.getCurrentItem();
	}

	public void setItemsVisible(int itemsVisible) {
		wv_hours.setItemsVisible(itemsVisible);
		wv_mins.setItemsVisible(itemsVisible);
	}

	/**
	 * @return the hour
	 */
	public int getHour() {
		// Changed only by setPicker and the hour wheel's selection listener.
		return hour;
	}

	/**
	 * @return the minute
	 */
	public int getMinute() {
		return minute;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}
	public void setLabelVisiable(boolean labelVisiable) {
		this.labelVisiable = labelVisiable;
	}
	public void show3D(boolean isShow3D) {
		this.wv_hours.show3D(isShow3D);
		this.wv_mins.show3D(isShow3D);
	}
	public void setLineCenterColor(int color){
		this.wv_hours.setLineCenterColor(color);
		this.wv_mins.setLineCenterColor(color);
	}
}

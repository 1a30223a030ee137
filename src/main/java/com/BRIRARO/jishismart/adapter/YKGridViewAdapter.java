/*
 * Shows a fixed grid of remote-control entries from a YKViewModel that the constructor creates.
 * The model's parallel arrays are read by position: names gives the count and labels, imgs the
 * backgrounds, and tids the items. Cell views are reused through a ViewHolder kept in the view's
 * tag.
 */
package com.BRIRARO.jishismart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.YKViewModel;

public class YKGridViewAdapter extends BaseAdapter{
	
	private YKViewModel model;
	private Context context;

	public YKGridViewAdapter(Context context) {
		super();
		this.context = context;
		model=new YKViewModel();
	}

	@Override
	public int getCount() {
		// The count comes from names alone, so imgs and tids must be at least as long, or getView
		// and getItem index past their ends.
		return model.getNames().length;
	}

	@Override
	public Object getItem(int position) {
		// The item is the tid at that position, not a model object.
		return model.getTids()[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView==null) {
			holder=new ViewHolder();
			// The null parent means the XML root layout params are not applied by inflate.
			convertView=LayoutInflater.from(this.context).inflate(R.layout.act_code_api_item, null);
			holder.yk_img = (ImageView) convertView.findViewById(R.id.yk_img);
			holder.yk_name = (TextView) convertView.findViewById(R.id.yk_name);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		holder.yk_img.setBackgroundResource(model.getImgs()[position]);
		holder.yk_name.setText(model.getNames()[position]);
		return convertView;
	}

	class ViewHolder{
		private ImageView yk_img;
		private TextView yk_name;
	}
}

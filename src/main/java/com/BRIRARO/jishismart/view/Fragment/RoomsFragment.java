/*
 * Shows the rooms screen: a ViewPager of rooms with page-indicator dots, a draggable grid of
 * devices, a monitor area and a title bar with connection status and an unread marker.
 * onCreateView inflates the layout and initUI looks up every view, while the host MainActivity's
 * presenter fills the plus popup menu and the camera click handler. Other code then drives the
 * fragment only through its public setters and show/hide methods. Saving a new device order writes
 * each item's grid index into its model and hands the list to the presenter. The static
 * monitorHeight, captured after the first layout, is what FullScreen(false) uses to give the
 * monitor back its normal height.
 */
package com.BRIRARO.jishismart.view.Fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.DeviceAdapter;
import com.BRIRARO.jishismart.adapter.RoomAdapter;
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.model.YKModel;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.MainActivity;
import com.BRIRARO.jishismart.widget.DragGridView;

import java.util.List;

@SuppressWarnings("deprecation")
public class RoomsFragment extends Fragment {
	public RelativeLayout roomContainer;
	public RelativeLayout DeviceInfo;
	public LinearLayout layoutDots;
	public ImageView ivMenu;

	private ImageView ivCamera;
	private ImageView ivUnreadDot;
	public ImageView ivPlus;
	private TextView tvEmpty;
	private TextView tvTitle;
	public TextView ivPlus_cancel_text;
	public TextView ivPlus_text;
	private RelativeLayout layoutSubTitle;
	private ProgressBar pbReconnect;
	private ImageView  ivLogo;
	/**
	 * Static, so it is shared by every instance; it stays 0 until the monitor's first global
	 * layout has run.
	 */
	public static int monitorHeight;
	private int dotIndex;
	private PopupMenu menuPlus;
	/**
	 * Unread flag for type 1 (messages) in showDot and hideDot; hasUnreadAlert is the same for
	 * type 2, and the unread marker is visible while either flag is true.
	 */
	private boolean hasUnraedMessage;
	private boolean hasUnreadAlert;
	private ScrollView device_scr;

	public ViewPager vpRooms;
	public TextView tvRoomTitle;
	public DragGridView gvDevices;
	public RelativeLayout monitor;

	public RelativeLayout title,device_rl;



	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_rooms, container, false);
		initUI(view);


		return view;
	}

	/**
	 * Casts getActivity() to MainActivity, so the host activity must be a MainActivity or this
	 * throws ClassCastException.
	 */
	private void initUI(View v){
		monitor = (RelativeLayout) v.findViewById(R.id.monitor);
		roomContainer = (RelativeLayout) v.findViewById(R.id.roomContainer);
		vpRooms = (ViewPager) v.findViewById(R.id.vpRooms);
		tvRoomTitle = (TextView) v.findViewById(R.id.tvRoomTitle);
		layoutDots = (LinearLayout) v.findViewById(R.id.layoutDots);
		gvDevices = (DragGridView) v.findViewById(R.id.gvDevices);
		tvEmpty = (TextView) v.findViewById(R.id.tvEmpty);
		ivCamera = (ImageView) v.findViewById(R.id.ivCamera);
		ivPlus = (ImageView) v.findViewById(R.id.ivPlus);
		ivMenu = (ImageView) v.findViewById(R.id.ivMenu);
		// The popup is anchored to ivPlus and gets its items from the presenter; showMenuPlus only
		// displays it.
		menuPlus = new PopupMenu(getActivity(), ivPlus);
		((MainActivity) getActivity()).getPresenter().initPopupMenu(menuPlus);
		((MainActivity) getActivity()).getPresenter().initCameraClickListener(ivCamera);
		title = (RelativeLayout) v.findViewById(R.id.room_main_title);
		DeviceInfo = (RelativeLayout) v.findViewById(R.id.deviceInfo);
		device_rl = (RelativeLayout) v.findViewById(R.id.device_rl);
		layoutSubTitle = (RelativeLayout) v.findViewById(R.id.layoutSubTitle);
		ivUnreadDot = (ImageView) v.findViewById(R.id.ivUnreadDot);
		tvTitle = (TextView) v.findViewById(R.id.tvTitle);
		pbReconnect = (ProgressBar)v. findViewById(R.id.pbReconnect);
		ivLogo = (ImageView) v.findViewById(R.id.ivLogo);
		ivPlus_text = (TextView) v.findViewById(R.id.ivPlus_text);
		ivPlus_cancel_text = (TextView) v.findViewById(R.id.ivPlus_cancel_text);
		device_scr = (ScrollView) v.findViewById(R.id.device_scr);

		// Save handler: each item's current index becomes its stored position, so a list of
		// DeviceModel, YKModel, DeviceModel gets positions 0, 1 and 2. Any item that is not a
		// DeviceModel is cast to YKModel, so the list may hold only these two types. It then
		// leaves drag mode, swaps the header back from the save/cancel texts to the menu and plus
		// icons, and passes the list to the presenter.
		ivPlus_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Needs the adapter from setGridViewDevices to be a DeviceAdapter; with no adapter
				// set, getAdapter() returns null and this throws.
				List<Object> deviceList=((DeviceAdapter)gvDevices.getAdapter()).getData();
				for (int i = 0; i < deviceList.size(); i++){
					if(deviceList.get(i) instanceof DeviceModel){
						DeviceModel deviceModel=(DeviceModel) deviceList.get(i);
						deviceModel.setDevPosition(i);
					}else{
						YKModel ykModel=(YKModel) deviceList.get(i);
						ykModel.setYKPosition(i);
					}
				}
				gvDevices.changeDrage(false);
				ivPlus_text.setVisibility(View.GONE);
				ivMenu.setVisibility(View.VISIBLE);
				ivPlus_cancel_text.setVisibility(View.GONE);
				ivPlus.setVisibility(View.VISIBLE);
				((MainActivity) getActivity()).getPresenter().EditDevicePosition(deviceList);
			}
		});
		// Cancel handler: restores the drag state through restoreDrage and resets the header like
		// the save handler, but writes no positions and does not call the presenter.
		ivPlus_cancel_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gvDevices.changeDrage(false);
				gvDevices.restoreDrage();
				ivPlus_text.setVisibility(View.GONE);
				ivMenu.setVisibility(View.VISIBLE);
				ivPlus_cancel_text.setVisibility(View.GONE);
				ivPlus.setVisibility(View.VISIBLE);
			}
		});

		// UNSPECIFIED specs let the monitor measure without parent limits before any layout pass;
		// the height that is kept comes from the layout listener below.
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		monitor.measure(w, h);
		ViewTreeObserver vto = monitor.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first so it fires only once. Later layout passes,
				// such as one after FullScreen(true) stretches the monitor, then cannot overwrite
				// monitorHeight.
				monitor.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
				monitorHeight = monitor.getHeight();
			}
		});

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getActivity() is null when the fragment is detached; casting null gives null, so the
		// guide starts only while attached.
		if (((MainActivity) getActivity()) != null) {
			((MainActivity) getActivity()).startGuide();
		}
	}

	/**
	 * true hides the title and device info and stretches the monitor over its parent; false shows
	 * them again and resets sizes. Parent layouts cast their children's LayoutParams, so the
	 * params class used for each view here has to follow its parent's type if the layout changes.
	 */
	public void FullScreen(boolean isFull) {
		if (isFull) {
			title.setVisibility(View.GONE);
			DeviceInfo.setVisibility(View.GONE);
			LinearLayout.LayoutParams rlp= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			monitor.setLayoutParams(rlp);
		} else {

			title.setVisibility(View.VISIBLE);
			FrameLayout.LayoutParams rlpfram = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);

			DeviceInfo.setVisibility(View.VISIBLE);

			DeviceInfo.setLayoutParams(rlpfram);

		LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		device_rl.setLayoutParams(rlp);
		// If no layout has happened yet, monitorHeight is 0 and the monitor collapses to zero
		// height.
		LinearLayout.LayoutParams rlp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, monitorHeight
				);
		monitor.setLayoutParams(rlp1);

			if (roomContainer != null) {
				LinearLayout.LayoutParams rlp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
				);

				roomContainer.setLayoutParams(rlp2);
			}
		}
	}

	// set room data
	public void setRoomAdapter(RoomAdapter roomAdapter) {
		vpRooms.setAdapter(roomAdapter);
	}

	public void setRoomPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
		vpRooms.setOnPageChangeListener(onPageChangeListener);
	}

	public void setRoomName(String name) {
		tvRoomTitle.setText(name);
	}

	/**
	 * Rebuilds the indicator from scratch and highlights the first dot. Each dot is 6dp square
	 * with an 8dp left margin except the first; for a count of 3 this gives dot_now, dot, dot with
	 * margins 0, 8 and 8 dp.
	 */
	public void initViewPagerDots(int count) {
		layoutDots.removeAllViews();
		dotIndex = 0;
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(getActivity());
			if (i == dotIndex) {
				dot.setImageResource(R.mipmap.dot_now);
			} else {
				dot.setImageResource(R.mipmap.dot);
			}
			Tools t = new Tools();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(t.dp2px(
                    getActivity(), 6), t.dp2px(
                    getActivity(), 6));
			if (i > 0) {
				params.leftMargin = t.dp2px(getActivity(), 8);
			}
			dot.setLayoutParams(params);
			layoutDots.addView(dot);
		}
	}

	/**
	 * Every child of layoutDots must be an ImageView. A position outside 0..count-1 leaves every
	 * dot unhighlighted.
	 */
	public void moveDot(int position) {
		dotIndex = position;
		for (int i = 0; i < layoutDots.getChildCount(); i++) {
			ImageView imageView = (ImageView) layoutDots.getChildAt(i);
			if (i == position) {
				imageView.setImageResource(R.mipmap.dot_now);
			} else {
				imageView.setImageResource(R.mipmap.dot);
			}
		}
	}

	/**
	 * Always adds the 8dp left margin, as a dot appended after at least one existing dot; the new
	 * dot starts unhighlighted.
	 */
	public void addDot() {
		ImageView dot = new ImageView(getActivity());
		dot.setImageResource(R.mipmap.dot);
		Tools t = new Tools();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(t.dp2px(
                getActivity(), 6), t.dp2px(
                getActivity(), 6));
		params.leftMargin = t.dp2px(getActivity(), 8);
		dot.setLayoutParams(params);
		layoutDots.addView(dot);
	}

	public void removeDot() {
		// Removes only the last dot, so dots track pages added or removed at the end.
		layoutDots.removeView(layoutDots.getChildAt(layoutDots.getChildCount() - 1));
	}

	public void setCurrentPage(int position) {
		vpRooms.setCurrentItem(position);
	}

	// set device data
	public void setGridViewDevices(DeviceAdapter deviceAdapter) {
		gvDevices.setAdapter(deviceAdapter);
	}

	public void setOnDeviceClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		gvDevices.setOnItemClickListener(onItemClickListener);
	}

	public void showEmpty() {
		tvEmpty.setVisibility(View.VISIBLE);
	}

	public void hideEmpty() {
		tvEmpty.setVisibility(View.GONE);
	}

	public void showCamera() {
		ivCamera.setVisibility(View.VISIBLE);
	}

	public void hideCamera() {
		ivCamera.setVisibility(View.GONE);
	}

	public void showMenuPlus() {
		menuPlus.show();
	}

	public void showSubTitle() {
		layoutSubTitle.setVisibility(View.VISIBLE);
	}

	public void hideSubTitle() {
		layoutSubTitle.setVisibility(View.GONE);
	}
	public void setOnDeviceLongClickListener(DragGridView.DrageOnItemLongClickListener onDeviceLongClickListener){
		gvDevices.setDrageOnItemLongClickListener(onDeviceLongClickListener);
	}
	/**
	 * type 1 marks an unread message and type 2 an unread alert; any other type only re-checks the
	 * marker. After showDot(1), showDot(2) and hideDot(1) the marker stays visible because the
	 * alert flag is still set, and hideDot(2) hides it.
	 */
	public void showDot(int type) {
		if (type == 1 && !hasUnraedMessage) {
			hasUnraedMessage = true;
		}
		if (type == 2 && !hasUnreadAlert) {
			hasUnreadAlert = true;
		}
		if (ivUnreadDot.getVisibility() != View.VISIBLE
				&& (hasUnraedMessage || hasUnreadAlert)) {
			ivUnreadDot.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears the flag for the given type and hides the marker only once both flags are false.
	 */
	public void hideDot(int type) {
		if (type == 1 && hasUnraedMessage) {
			hasUnraedMessage = false;
		}
		if (type == 2 && hasUnreadAlert) {
			hasUnreadAlert = false;
		}
		if (ivUnreadDot.getVisibility() != View.GONE
				&& !hasUnraedMessage
				&& !hasUnreadAlert) {
			ivUnreadDot.setVisibility(View.GONE);
		}
	}

	/**
	 * status 0 shows the app name in white with the logo, 1 shows the reconnecting text with the
	 * progress bar, and 2 shows the no-internet text in red with the logo. Other values change
	 * nothing, and the tvTitle null check skips calls made before initUI has run.
	 */
	public void setTitle(int status) {
		if (tvTitle != null) {
			switch (status) {
			case 0:
				tvTitle.setText(R.string.app_name);
				tvTitle.setTextColor(getResources().getColor(R.color.bg_white));
				ivLogo.setVisibility(View.VISIBLE);
				pbReconnect.setVisibility(View.GONE);
				break;
			case 1:
				tvTitle.setText(R.string.tv_reconnecting);
				tvTitle.setTextColor(getResources().getColor(R.color.bg_white));
				ivLogo.setVisibility(View.GONE);
				pbReconnect.setVisibility(View.VISIBLE);
				break;
			case 2:
				tvTitle.setText(R.string.no_internet);
				tvTitle.setTextColor(getResources().getColor(R.color.red_ee4239));
				ivLogo.setVisibility(View.VISIBLE);
				pbReconnect.setVisibility(View.GONE);
				break;
			}
		}
	}

}

/*
 * Lists the current family's gateways in one category and opens a gateway's detail screen when one
 * is tapped. Pull-to-refresh posts a refresh event when a family is selected. The GET_DEV_COMPLETE
 * event then rebuilds the category from the family, may open the detail screen for a gateway whose
 * uuid matches the one held in SettingsManager, and ends the refresh. initGateway must run first,
 * because the event handler and notifyEmpty use the category it creates.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.ListAdapter;
import com.BRIRARO.jishismart.adapter.ViewHolder;
import com.BRIRARO.jishismart.contract.GatewayContract;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.GatewayModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.util.Category;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.SettingsManager;
import com.BRIRARO.jishismart.view.Activity.GatewayActivity;
import com.BRIRARO.jishismart.view.Activity.GatewayInfoActivity;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GatewayPresenter extends BasePresenter implements
		GatewayContract.Presenter {

	private ListAdapter listAdapter;

	/**
	 * The single category shown by the adapter. Its items are cleared and refilled on each
	 * completed device fetch.
	 */
	private Category<GatewayModel> categoryMine;
	
	/**
	 * Lets the automatic jump ask the detail screen to check for updates only once per presenter.
	 */
	private boolean needJump2GatewayInfo = true;

	@Override
	public GatewayActivity getView() {
		return (GatewayActivity) super.getView();
	}

	@Override
	public void initGateway() {
		categoryMine = new Category<GatewayModel>(getView().getString(
				R.string.all));
		FamilyModel currentFamily = FamilyManager.getFamilyManager()
				.getCurrentFamily();
		// With no current family, no adapter or click listener is set, yet the empty check below
		// still runs on the bare category.
		if (currentFamily != null) {
			categoryMine.name = currentFamily.name;
			for (GatewayModel gatewayModel : currentFamily.gateways) {
				categoryMine.addItem(gatewayModel);
			}
			List<Category> listGateways = new ArrayList<Category>();
			listGateways.add(categoryMine);
			listAdapter = new ListAdapter(getView(), listGateways,
					R.layout.lv_item) {

				@SuppressWarnings({ "unchecked", "rawtypes" })
				@Override
				public void convert(ViewHolder helper, Object item) {
					TextView tvName = (TextView) helper.getView(R.id.tvItem);
					GatewayModel gatewayModel = (GatewayModel) item;
					tvName.setText(gatewayModel.name);
				}
			};

			getView().setListAdapter(listAdapter);

			AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The adapter position maps directly to a GatewayModel, whose id is passed to
					// the detail screen.
					GatewayModel gatewayModel = (GatewayModel) listAdapter
							.getItem(position);
					Intent intent = new Intent(getView(),
							GatewayInfoActivity.class);
					intent.putExtra("gatewayId", gatewayModel.id);
					getView().startActivity(intent);
				}
			};
			getView().setOnItemClickListener(onItemClickListener);
		}

		notifyEmpty();
	}

	@Override
	public void refreshGateway() {
		EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_GATEWAY"));
	}

	@Override
	public void initRefreshLayout() {
		PullToRefreshLayout.OnRefreshListener onRefreshListener = new PullToRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				FamilyModel familyModel = FamilyManager.getFamilyManager()
						.getCurrentFamily();
				if (familyModel != null) {
					// With no family there is nothing to fetch, so the refresh is ended right away
					// instead of waiting for a completion event.
					refreshGateway();
				} else {
					getView().refreshDone();
				}
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			}
		};

		getView().setOnRefreshListener(onRefreshListener);
	}

	@Override
	public void registerEventBus() {
		EventBus.getDefault().register(this);
	}

	/**
	 * With no thread mode given, EventBus delivers the event on the thread that posted it.
	 */
	@Subscribe
	public void onEventMainThread(EventMessage eventMessage) {
		if (eventMessage.getAction().equals("com.BRIRARO.jishismartGET_DEV_COMPLETE")) {
			categoryMine.clearItem();
			FamilyModel currentFamily = FamilyManager.getFamilyManager()
					.getCurrentFamily();
			for (GatewayModel gatewayModel : currentFamily.gateways) {
				categoryMine.addItem(gatewayModel);
				// A gateway matching the stored uuid opens its detail screen. Clearing the uuid
				// afterwards keeps later refreshes from reopening it.
				if (gatewayModel.uuid.equals(SettingsManager.gatewayUuid)) {
					Intent intent = new Intent(getView(),
							GatewayInfoActivity.class);
					intent.putExtra("gatewayId", gatewayModel.id);
					if(needJump2GatewayInfo){
						intent.putExtra("checkUpdate", true);
						needJump2GatewayInfo = false;
					}
					getView().startActivity(intent);
					SettingsManager.gatewayUuid = null;
				}
			}

			if (listAdapter != null)
				listAdapter.notifyDataSetChanged();

			notifyEmpty();
			getView().refreshDone();
		}
	}

	@Override
	public void unregisterEventBus() {
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void notifyEmpty() {
		// This code treats a count of exactly 1 as empty.
		if (categoryMine.getCount() == 1)
			getView().showEmpty();
		else
			getView().hideEmpty();
	}

	/**
	 * Returns 0 when the intent carries no gatewayId or no gateway matches; otherwise it returns
	 * the matching list index plus one. For example, an id found at index 2 gives 3.
	 */
	private int getIndex() {
		int index = 0;
		int gatewayId = getView().getIntent().getIntExtra("gatewayId", 0);
		if (gatewayId != 0) {
			for (GatewayModel gatewayModel : categoryMine.mList) {
				if (gatewayModel.id == gatewayId) {
					index += categoryMine.mList.indexOf(gatewayModel) + 1;
					break;
				}
			}
		}
		return index;
	}

	@Override
	public void checkIntent() {
		// Makes two delayed passes: a smooth scroll after 100 ms, then a direct setSelection after
		// 300 ms to the same index, which is computed again.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getView().lvGateway.smoothScrollToPosition(getIndex());
			}
		}, 100);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getView().lvGateway.setSelection(getIndex());
			}
		}, 300);
	}

}

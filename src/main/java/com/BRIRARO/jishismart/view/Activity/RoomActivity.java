/*
 * Room-management screen with a pull-to-refresh list of rooms. RoomPresenter owns the data: it
 * receives the saved state, supplies the list adapter, item-click and refresh listeners through
 * the setters, and shows or hides the empty hint. Bus events are forwarded unchanged to
 * handleEventMessage. Picture results from the gallery or the camera are passed to the presenter
 * to be cropped.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.RoomContract;
import com.BRIRARO.jishismart.presenter.RoomPresenter;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.view.Fragment.RoomsFragment;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;
import com.BRIRARO.jishismart.widget.PullableListView;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RoomActivity extends BaseActivity implements RoomContract.View, View.OnClickListener {
    private ImageView Exit;
    private ImageView ivPlus;
    private TextView tvEmpty;
    private RoomsFragment roomsFragment;
    public PullableListView lvRoom;
    private PullToRefreshLayout layoutRefresh;

    /**
     * Must point at the camera's output file before a camera result arrives, because
     * onActivityResult builds the crop source from it.
     */
    public File tempFile;
    /**
     * Request codes compared in onActivityResult; each value only needs to differ from the others.
     */
    public int INTENT_TO_GALLERY = 0x100;
    public int INTENT_TO_CAMETA = 0x101;
    public int INTENT_TO_CROP = 0x102;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_manage_room);
        // Views are looked up before the presenter exists, so the presenter's initRoom and
        // initRefreshLayout can reach the list and refresh layout through the setters.
        initUi();

        setPresenter(new RoomPresenter());
        getPresenter().initData(savedInstanceState);
        // Registering before initRoom lets events raised while rooms load reach
        // handleEventMessage.
        EventBus.getDefault().register(this);
        getPresenter().initRoom();
        getPresenter().initRefreshLayout();


    }

    @Override
    public RoomPresenter getPresenter() {
        return (RoomPresenter) super.getPresenter();
    }

    private void initUi() {
        roomsFragment = new RoomsFragment();
        ivPlus = (ImageView) findViewById(R.id.ivRoomAdd);
        tvEmpty = (TextView) findViewById(R.id.roomEmpty);
        Exit = (ImageView) findViewById(R.id.ivRoomBack);
        layoutRefresh = (PullToRefreshLayout) findViewById(R.id.layoutRefresh);
        lvRoom = (PullableListView) findViewById(R.id.lvPullable);
        // Turns on pulling down the list, which the refresh layout needs to start a refresh.
        lvRoom.setPullDown(true);

        Exit.setOnClickListener(this);
        ivPlus.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivRoomBack:
                finish();
                break;
            case R.id.ivRoomAdd:
                getPresenter().addRoom();
                break;
            default:
                break;
        }

    }

    @Override
    public void showEmpty() {
        tvEmpty.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmpty() {
        tvEmpty.setVisibility(View.GONE);
    }

    @Override
    public void setListAdapter(ListAdapter listAdapter) {
        lvRoom.setAdapter(listAdapter);
    }

    @Override
    public void refreshDone() {
        // Ends the refresh animation that a pull started.
        layoutRefresh.refreshFinish(0);
    }

    @Override
    public void setOnRefreshListener(PullToRefreshLayout.OnRefreshListener listener) {
        layoutRefresh.setOnRefreshListener(listener);
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        lvRoom.setOnItemClickListener(listener);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage msg) {
        getPresenter().handleEventMessage(msg);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public RoomsFragment getRoomsFragment() {
        // initUi already creates the fragment, so this only builds a new one if the field has been
        // cleared.
        if (roomsFragment == null) {
            roomsFragment = new RoomsFragment();
        }
        return roomsFragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INTENT_TO_GALLERY) {
            // Only successful results are used; a cancelled pick or capture is ignored.
            if (resultCode == RESULT_OK) {
                // The gallery returns the chosen image's Uri in the result intent, and that Uri
                // goes straight to cropping.
                Uri uri = data.getData();
                getPresenter().startCropPhoto(uri);
            }
        } else if(requestCode ==INTENT_TO_CAMETA) {
            if (resultCode == RESULT_OK) {
                // The camera result carries no Uri here, so the crop source comes from tempFile.
                getPresenter().startCropPhoto(Uri.fromFile(tempFile));
            }
        }
    }
}

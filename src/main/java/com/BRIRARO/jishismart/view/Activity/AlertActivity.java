/*
 * Shows the alert list in a pull-to-refresh list with four radio buttons that pick the sort order,
 * while AlertPresenter holds the adapter, the sort constants and the current sort state. onCreate
 * binds the views, then asks the presenter to install its refresh and item-click listeners and
 * load the alerts. setAdapter, setOnRefreshListener, setOnItemClickListener, refreshDone,
 * loadDone, showEmpty and hideEmpty are the view methods through which the list, its listeners and
 * the empty hint are driven. Taps on the type, room and time buttons flip between ascending and
 * descending order and swap the arrow icon, reading currentSort and the lastType, lastRoom and
 * lastTime fields of the presenter.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.AlertAdapter;
import com.BRIRARO.jishismart.contract.AlertContract;
import com.BRIRARO.jishismart.presenter.AlertPresenter;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;
import com.BRIRARO.jishismart.widget.PullableListView;

/**
 * @dec 提醒页面
 */
public class AlertActivity extends BaseActivity
        implements AlertContract.View,View.OnClickListener,View.OnTouchListener {
    //列表数据
    private PullableListView lvAlert;
    //刷新控件
    private PullToRefreshLayout layoutRefresh;
    //分类提示
    private TextView tvEmpty;
    //全部
    private RadioButton rbAll;
    //类型
    private RadioButton rbType;
    //位置
    private RadioButton rbRoom;
    //时间
    private RadioButton rbTime;

    /**
     * 设置Presenter对象，显示对应布局文件，完成控件捆绑，加载数据
     * @param savedInstanceState 如有数据传入
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is set before any getPresenter call below; getPresenter casts it to
        // AlertPresenter, so setting another presenter type here would make every later call throw
        // ClassCastException.
        setPresenter(new AlertPresenter());
        setContentView(R.layout.activity_alert);
        // initUI binds the list and refresh layout fields that setAdapter, setOnRefreshListener
        // and setOnItemClickListener use without null checks, so it has to run before the
        // presenter calls that follow.
        initUI();
        getPresenter().initOnRefreshListener();
        getPresenter().initOnItemClickListener();
        //加载数据
        getPresenter().initAlert();
    }

    /**
     *
     * @return 获取本页的Presenter
     */
    @Override
    public AlertPresenter getPresenter(){
        // Narrows the base presenter to AlertPresenter so callers can reach its sort constants,
        // current sort state and adapter; the cast fails if onCreate set a different type.
        return (AlertPresenter) super.getPresenter();
    }

    /**
     *
     * @param v 获取点击的按钮
     */
    @Override
    public void onClick(View v){
        // Only the back arrow is acted on, by closing the page; any other id falls through and is
        // ignored.
        switch (v.getId()){
            case R.id.ivBack:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 控件捆绑与监听的设置
     */
    private void initUI(){
        lvAlert = (PullableListView) findViewById(R.id.lvPullable);
        //设置支持上下拉刷新
        lvAlert.setPullDown(true);
        // Pull-up is enabled as well as pull-down, so both loadDone and refreshDone are needed to
        // end the two states.
        lvAlert.setPullUp(true);
        layoutRefresh = (PullToRefreshLayout) findViewById(R.id.layoutRefresh);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        rbAll = (RadioButton) findViewById(R.id.rbAllAlert);
        // The sort buttons get touch listeners rather than click listeners so the handler runs on
        // the press, before the button changes its checked state.
        rbAll.setOnTouchListener(this);
        rbType = (RadioButton) findViewById(R.id.rbTypeAlert);
        rbType.setOnTouchListener(this);
        rbRoom = (RadioButton) findViewById(R.id.rbRoomAlert);
        rbRoom.setOnTouchListener(this);
        rbTime = (RadioButton) findViewById(R.id.rbTimeAlert);
        rbTime.setOnTouchListener(this);
    }

    /**
     * 按下排序按钮时切换排序方式与箭头图标
     * @param v 被按下的按钮
     * @param event 触摸事件
     * @return 始终返回false，不拦截事件
     */
    @Override
    public boolean onTouch(View v, MotionEvent event){
        // Only the press is acted on, so one tap changes the sort once; at this moment isChecked
        // still reports the state from before the tap, because a RadioButton only becomes checked
        // when the click completes after release.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            switch (v.getId()) {
                case R.id.rbAllAlert:
                    // Tapping All while the list is already in the all order does nothing, so
                    // repeated taps don't re-sort.
                    if (getPresenter().currentSort != getPresenter().SORT_ALL) {
                        //全部
                        getPresenter().sortListByType(getPresenter().SORT_ALL);
                    }
                    break;
                case R.id.rbTypeAlert:
                    // A tap on the already checked button reverses the direction: from TYPE_ASC it
                    // goes to TYPE_DESC with the rg_select arrow, otherwise it goes to TYPE_ASC
                    // with rg_select_up. For example, two taps on an already checked type button
                    // give DESC and then ASC.
                    if (rbType.isChecked()) {
                        if (getPresenter().currentSort == getPresenter().TYPE_ASC) {
                            Drawable left = getResources().getDrawable(R.mipmap.rg_type);
                            // setCompoundDrawables draws each drawable with the bounds it already
                            // has, so they are set to the minimum size first; with empty bounds
                            // the icons would not show.
                            left.setBounds(0,0,left.getMinimumWidth(),left.getMinimumHeight());
                            Drawable right = getResources().getDrawable(R.mipmap.rg_select);
                            right.setBounds(0,0,right.getMinimumWidth(),right.getMinimumHeight());
                            rbType.setCompoundDrawables(left,null,right,null);
                            getPresenter().sortListByType(getPresenter().TYPE_DESC);
                        }
                        else {
                            Drawable left = getResources().getDrawable(R.mipmap.rg_type);
                            left.setBounds(0,0,left.getMinimumWidth(),left.getMinimumHeight());
                            Drawable right = getResources().getDrawable(R.mipmap.rg_select_up);
                            right.setBounds(0,0,right.getMinimumWidth(),right.getMinimumHeight());
                            rbType.setCompoundDrawables(left,null,right,null);
                            getPresenter().sortListByType(getPresenter().TYPE_ASC);
                        }
                    }
                    else {
                        // Coming to this button from another one restores the type direction kept
                        // in lastType, and the arrow icon is left as it was drawn last time.
                        if (getPresenter().lastType == getPresenter().TYPE_ASC) {
                            getPresenter().sortListByType(getPresenter().TYPE_ASC);
                        } else {
                            getPresenter().sortListByType(getPresenter().TYPE_DESC);
                        }
                    }
                    break;
                case R.id.rbRoomAlert:
                    // Same toggle as the type button, using ROOM_ASC and ROOM_DESC with the
                    // location icon on the left.
                    if (rbRoom.isChecked()) {
                        if (getPresenter().currentSort == getPresenter().ROOM_ASC) {
                            Drawable left = getResources().getDrawable(R.mipmap.rg_location);
                            left.setBounds(0,0,left.getMinimumWidth(),left.getMinimumHeight());
                            Drawable right = getResources().getDrawable(R.mipmap.rg_select);
                            right.setBounds(0,0,right.getMinimumWidth(),right.getMinimumHeight());
                            rbRoom.setCompoundDrawables(left,null,right,null);
                            getPresenter().sortListByType(getPresenter().ROOM_DESC);
                        } else {
                            Drawable left = getResources().getDrawable(R.mipmap.rg_location);
                            left.setBounds(0,0,left.getMinimumWidth(),left.getMinimumHeight());
                            Drawable right = getResources().getDrawable(R.mipmap.rg_select_up);
                            right.setBounds(0,0,right.getMinimumWidth(),right.getMinimumHeight());
                            rbRoom.setCompoundDrawables(left,null,right,null);
                            getPresenter().sortListByType(getPresenter().ROOM_ASC);
                        }
                    }
                    else {
                        // Coming from another sort button restores the room direction kept in
                        // lastRoom.
                        if (getPresenter().lastRoom == getPresenter().ROOM_ASC) {
                            getPresenter().sortListByType(getPresenter().ROOM_ASC);
                        } else {
                            getPresenter().sortListByType(getPresenter().ROOM_DESC);
                        }
                    }
                    break;
                case R.id.rbTimeAlert:
                    // Same toggle for time, using TIME_ASC and TIME_DESC with the time icon on the
                    // left.
                    if (rbTime.isChecked()) {
                        if (getPresenter().currentSort == getPresenter().TIME_ASC) {
                            Drawable left = getResources().getDrawable(R.mipmap.rg_time);
                            left.setBounds(0,0,left.getMinimumWidth(),left.getMinimumHeight());
                            Drawable right = getResources().getDrawable(R.mipmap.rg_select);
                            right.setBounds(0,0,right.getMinimumWidth(),right.getMinimumHeight());
                            rbTime.setCompoundDrawables(left,null,right,null);
                            getPresenter().sortListByType(getPresenter().TIME_DESC);
                        } else {
                            Drawable left = getResources().getDrawable(R.mipmap.rg_time);
                            left.setBounds(0,0,left.getMinimumWidth(),left.getMinimumHeight());
                            Drawable right = getResources().getDrawable(R.mipmap.rg_select_up);
                            right.setBounds(0,0,right.getMinimumWidth(),right.getMinimumHeight());
                            rbTime.setCompoundDrawables(left,null,right,null);
                            getPresenter().sortListByType(getPresenter().TIME_ASC);
                        }
                    }
                    else {
                        // Coming from another sort button restores the time direction kept in
                        // lastTime.
                        if (getPresenter().lastTime == getPresenter().TIME_ASC) {
                            getPresenter().sortListByType(getPresenter().TIME_ASC);
                        } else {
                            getPresenter().sortListByType(getPresenter().TIME_DESC);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Returning false leaves the event unconsumed, so the RadioButton still handles the rest
        // of the gesture and becomes checked on release.
        return false;
    }

    /**
     * 设置ListView的点击监听
     * @param onItemClickListener 监听
     */
    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
        lvAlert.setOnItemClickListener(onItemClickListener);
    }

    /**
     * 设置上下滑动监听
     * @param onRefreshListener 监听
     */
    @Override
    public void setOnRefreshListener(PullToRefreshLayout.OnRefreshListener onRefreshListener){
        layoutRefresh.setOnRefreshListener(onRefreshListener);
    }

    /**
     * 取消刷新状态
     */
    @Override
    public void refreshDone(){
        layoutRefresh.refreshFinish(0);
    }

    /**
     * 取消上拉常状态
     */
    @Override
    public void loadDone(){
        layoutRefresh.loadmoreFinish(0);
    }

    /**
     * 显示没有数据
     */
    @Override
    public void showEmpty(){
        tvEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * 取消显示没有数据
     */
    @Override
    public void hideEmpty(){
        tvEmpty.setVisibility(View.GONE);
    }

    /**
     * 设置UI转给适配器
     * @param alertAdapter 适配器对象
     */
    @Override
    public void setAdapter(AlertAdapter alertAdapter){
        lvAlert.setAdapter(alertAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1 only redraws the list from the presenter's adapter; no data is reloaded
        // here.
        if (resultCode == 1) {
            //删除提醒
            getPresenter().alertAdapter.notifyDataSetChanged();
        } else if (resultCode == 2){
            //切换家庭
            setResult(3, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The presenter's refreshMain runs on every destroy, before the base class's onDestroy.
        getPresenter().refreshMain();
        super.onDestroy();
    }
}

/*
 * Drives background music on one OTT device chosen by the mac intent extra: it lists the device's
 * songs, sends play, pause, continue, previous and next commands through MqttManager, and updates
 * the list and the now-playing area when status pushes arrive. getOTT finds the device among the
 * current user's OTT entries and subscribes to it, and onDestroy clears the music listener and
 * unsubscribes. currentMusicPosition is an adapter position that the buttons, list taps and the
 * push handler all read and move, and canPlay throttles list taps. A pull-down refresh requests
 * the list again, and onGetMusicComplete ends the refresh and redraws.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.ListAdapter;
import com.BRIRARO.jishismart.adapter.ViewHolder;
import com.BRIRARO.jishismart.contract.BGMContract;
import com.BRIRARO.jishismart.model.MusicModel;
import com.BRIRARO.jishismart.model.OTTModel;
import com.BRIRARO.jishismart.model.UserModel;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.presenter.BGMPresenter;
import com.BRIRARO.jishismart.util.Category;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.OnMusicOperateListener;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;
import com.BRIRARO.jishismart.widget.PullableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * @dec 背景音乐页面
 */
public class BGMActivity extends BaseActivity implements BGMContract.View, View.OnClickListener{
    //此OTT设备
    private OTTModel ottModel;
    //当前播放的音乐项
    private int currentMusicPosition = -1;
    //音乐列表
    private PullableListView lvMusic;
    //下拉刷新控件
    private PullToRefreshLayout layoutRefresh;
    //无音乐提示字段
    private TextView tvEmpty;
    //歌唱家名字
    private TextView tvSinger;
    //歌曲名字
    private TextView tvTitle;
    //音乐ID
    private TextView tvMusicId;
    //播放、暂停控制
    private ImageView ivPlay;
    //上一首控制
    private ImageView ivPrevious;
    //下一首控制
    private ImageView ivNext;
    //生成归类对象
    private Category<MusicModel> category;
    //音乐列表适配器
    private ListAdapter listAdapter;

    /**
     * Minimum gap in milliseconds between two accepted list taps.
     */
    private final int CLICK_TIME = 600;
    /**
     * Cleared after each accepted list tap and set again CLICK_TIME later through handler, so taps
     * in between are dropped.
     */
    private boolean canPlay = true;
    /**
     * Created with the activity on the main thread, so its delayed runnables also run on the main
     * thread, where canPlay is read.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new BGMPresenter());
        setContentView(R.layout.activity_bgm);
        // getOTT may call finish and leave ottModel null; the check below stops setup, because
        // initMusic and getMusic read ottModel.music and ottModel.mac.
        getOTT();
        //未找到OTT时页面已关闭
        if (ottModel == null) {
            return;
        }
        initUI();
        initMusic();
        getPresenter().getMusic(ottModel.mac);
    }

    @Override
    public BGMPresenter getPresenter(){
        return (BGMPresenter) super.getPresenter();
    }

    private void initUI(){
        lvMusic = (PullableListView) findViewById(R.id.lvPullable);
        //仅允许下拉刷新
        lvMusic.setPullDown(true);
        layoutRefresh = (PullToRefreshLayout) findViewById(R.id.layoutRefresh);
        //下拉刷新
        layoutRefresh.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Refresh sends a new list request for this device; the refresh animation is ended
                // only in onGetMusicComplete, so it keeps running until that callback comes.
                MqttManager.getMqttManager().getOTTMusicList(ottModel.mac);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

            }
        });
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        tvSinger = (TextView) findViewById(R.id.tvArtist);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvMusicId = (TextView) findViewById(R.id.tvMusicId);
        //播放控制
        ivPlay = (ImageView) findViewById(R.id.ivPlay);
        ivPlay.setOnClickListener(this);
        //播放控制
        ivPrevious = (ImageView) findViewById(R.id.ivPrevious);
        ivPrevious.setOnClickListener(this);
        //播放控制
        ivNext = (ImageView) findViewById(R.id.ivNext);
        ivNext.setOnClickListener(this);

    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            //点击返回
            case R.id.ivBack:
                finish();
                break;
            //点击上一首
            case R.id.ivPrevious:
                // The controls do nothing until a list tap or a status push has set
                // currentMusicPosition, and only while category.getCount() is at least 1.
                if (currentMusicPosition != -1 && category.getCount() >= 1) {
                        MusicModel musicModel;
                        // Positions here start at 1: the push handler stores list index plus one
                        // and next wraps to 1, so previous steps back from any position above 1
                        // and otherwise wraps to getCount() - 1. For example, with getCount() 5,
                        // position 3 moves to 2 and position 1 wraps to 4.
                        if (currentMusicPosition > 1) {
                            musicModel = (MusicModel) listAdapter.getItem(currentMusicPosition - 1);
                        }
                        else {
                            musicModel = (MusicModel) listAdapter.getItem(category.getCount() - 1);
                        }
                        MqttManager.getMqttManager()
                                .previousMusic(ottModel.mac, musicModel.getId(),
                                        musicModel.getTitle(), musicModel.getSinger());
                        // The position moves at once, before any status push; a later push for a
                        // song resets it to that song's list index plus one.
                        currentMusicPosition = currentMusicPosition > 1 ? currentMusicPosition - 1 : category.getCount() - 1;
                }
                break;
            //点击播放
            case R.id.ivPlay:
                if (currentMusicPosition != -1 && category.getCount() >= 1) {
                    MusicModel musicModel = (MusicModel) listAdapter.getItem(currentMusicPosition);
                    // Status 1 means playing, so the button pauses; any other status, paused
                    // included, sends play.
                    if (musicModel.getStatus() == 1) {
                        MqttManager.getMqttManager().pauseMusic(ottModel.mac, musicModel.getId(),
                                musicModel.getTitle(), musicModel.getSinger());
                    } else {
                        MqttManager.getMqttManager().playMusic(ottModel.mac, musicModel.getId(),
                                musicModel.getTitle(), musicModel.getSinger());
                    }
                }
                break;
            //点击下一首
            case R.id.ivNext:
                if (currentMusicPosition != -1 && category.getCount() >= 1) {
                    MusicModel musicModel;
                    // Next moves up while below getCount() - 1 and then wraps to 1. For example,
                    // with getCount() 5, position 2 moves to 3 and position 4 wraps to 1.
                    if (currentMusicPosition < category.getCount() -  1) {
                        musicModel = (MusicModel) listAdapter.getItem(currentMusicPosition + 1);
                    } else {
                        musicModel = (MusicModel) listAdapter.getItem(1);
                    }
                    MqttManager.getMqttManager().nextMusic(ottModel.mac, musicModel.getId(),
                            musicModel.getTitle(), musicModel.getSinger());
                    currentMusicPosition = currentMusicPosition < category.getCount() - 1 ? currentMusicPosition + 1 : 1;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void initMusic(){
        //生成对应的归类对象
        category = new Category<>(getString(R.string.choose_music));
        // mList refers to the same list object as ottModel.music, so status changes made on the
        // song objects show in the list.
        category.mList = ottModel.music;
        //设置音乐分类列表
        List<Category> list = new ArrayList<>();
        list.add(category);
        //设置音乐列表适配器
        listAdapter = new ListAdapter(this, list, R.layout.lv_music_item) {
            /**
             * 重写listView子项的绑定控件信息
             * @param helper 控件的集合（holder）
             * @param item 列表内每一项的[category]数据
             */
            @Override
            public void convert(ViewHolder helper, Object item) {
                MusicModel musicModel = (MusicModel) item;
                //音乐ID
                TextView tvMusicId = (TextView) helper.getView(R.id.tvMusicId);
                tvMusicId.setText(String.valueOf(musicModel.getId()));
                //音乐标题
                TextView tvTitle = (TextView) helper.getView(R.id.tvTitle);
                tvTitle.setText(musicModel.getTitle());
                //音乐演唱者
                TextView tvArtist = (TextView) helper.getView(R.id.tvArtist);
                tvArtist.setText(musicModel.getSinger());
                //是否播放中
                TextView tvStatus = (TextView) helper.getView(R.id.tvStatus);
                // Status 0 hides the label; 1, 2 and 3 show playing, paused and stopped, and any
                // other value shows the label without setting its text.
                tvStatus.setVisibility(musicModel.getStatus() == 0 ? View.GONE : View.VISIBLE);
                //播放中
                if (musicModel.getStatus() == 1) {
                    tvStatus.setText("播放中");
                }
                //已暂停
                else if (musicModel.getStatus() == 2){
                    tvStatus.setText("已暂停");
                }
                //已停止
                else if (musicModel.getStatus() == 3){
                    tvStatus.setText("已停止");
                }
            }
        };
        lvMusic.setAdapter(listAdapter);
        // Shows or hides the empty hint for the list as first loaded.
        notifyEmpty();
        //监听服务器命令
        MqttManager.getMqttManager().setOnMusicOperateListener(new OnMusicOperateListener() {
            /**
             * 监听网关状态推送的回调函数
             */
            @Override
            public void onMusicOperate(final int musicId, final int status) {
                // The push is handled on the UI thread because it changes views and the song list
                // the adapter reads.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Every song is visited: the one whose id matches gets the pushed status
                        // and fills the now-playing area, and all others are reset to 0, so with
                        // unique ids at most one song shows a status label. If no id matches, all
                        // are reset and currentMusicPosition stays as it was.
                        for (int i = 0; i < category.mList.size(); i++){
                            MusicModel musicModel = category.mList.get(i);
                            if (musicModel.getId() == musicId) {
                                //设置播放状态
                                musicModel.setStatus(status);
                                //设置音频ID
                                tvMusicId.setText(String.valueOf(musicModel.getId()));
                                //设置音频标题
                                tvTitle.setText(musicModel.getTitle());
                                //设置音频作者
                                tvSinger.setText(musicModel.getSinger());
                                //播放中
                                if (musicModel.getStatus() == 1){
                                    ivPlay.setImageResource(R.mipmap.pause);
                                }
                                //已暂停
                                else if (musicModel.getStatus() == 2){
                                    ivPlay.setImageResource(R.mipmap.play);
                                }
                                //已停止
                                else if (musicModel.getStatus() == 3){
                                    ivPlay.setImageResource(R.mipmap.play);
                                }
                                // Stores list index plus one as the adapter position; for example
                                // the third song, index 2, becomes position 3.
                                currentMusicPosition = i + 1;
                            } else {
                                musicModel.setStatus(0);
                            }
                        }
                        listAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onGetMusicComplete(){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //刷新完成
                        layoutRefresh.refreshFinish(0);
                        // Re-reads ottModel.music so the category shows the model's current list
                        // even if it is a new list object, then redraws and updates the empty
                        // hint.
                        category.mList = ottModel.music;
                        listAdapter.notifyDataSetChanged();
                        notifyEmpty();
                    }
                });
            }
        });
        // 点击播放指定项
        lvMusic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //允许点击
                if (canPlay) {
                    // The tapped adapter position becomes the current one, which the previous,
                    // play and next buttons then start from.
                    currentMusicPosition = position;
                    MusicModel musicModel = (MusicModel) listAdapter.getItem(position);
                    // Status picks the command: 0 plays, 1 pauses, 2 continues; any other status,
                    // such as 3 for stopped, sends nothing but still starts the tap delay.
                    switch (musicModel.getStatus()) {
                        case 0://未播放
                            MqttManager.getMqttManager().playMusic(ottModel.mac, musicModel.getId(),
                                    musicModel.getTitle(), musicModel.getSinger());
                            break;
                        case 1://播放中
                            MqttManager.getMqttManager().pauseMusic(ottModel.mac, musicModel.getId(),
                                    musicModel.getTitle(), musicModel.getSinger());
                            break;
                        case 2://已暂停
                            MqttManager.getMqttManager().continueMusic(ottModel.mac, musicModel.getId(),
                                    musicModel.getTitle(), musicModel.getSinger());
                            break;
                        default:
                            break;
                    }
                    //允许点击时间差
                    canPlay = false;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            canPlay = true;
                        }
                    }, CLICK_TIME);
                }
            }
        });
    }

    //判断是否显示"暂无数据"
    @Override
    public void notifyEmpty(){
        // The hint follows category.mList, so it has to be called again whenever that list is
        // replaced.
        tvEmpty.setVisibility(category.mList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * activity销毁时，取消监听，取消订阅
     */
    @Override
    protected void onDestroy() {
        // The listener is cleared first so pushes arriving after destroy no longer reach this
        // activity's views.
        MqttManager.getMqttManager().setOnMusicOperateListener(null);
        // ottModel is null when getOTT failed, and in that case nothing was subscribed.
        if (ottModel != null) {
            MqttManager.getMqttManager().unsubscribeOTT(ottModel.mac);
        }
        super.onDestroy();
    }

    /**
     * 得到可操作的OTT
     */
    @Override
    public void getOTT(){
        UserModel currentUser = UserManager.getUserManager().getCurrentUser();
        if (currentUser != null){
            // A missing mac extra gives null, which no device's mac equals, so that case ends with
            // the not-found message.
            String mac = getIntent().getStringExtra("mac");
            for (OTTModel ottModel : currentUser.ott){
                if (ottModel.mac.equals(mac)){
                    this.ottModel = ottModel;
                    // Only the first device with a matching mac is used and subscribed.
                    MqttManager.getMqttManager().subscribeOTT(mac);
                    return;
                }
            }
            // Both failure paths show a toast and close the page; onCreate then stops because
            // ottModel stays null.
            showToast(R.string.ott_not_found);
            finish();
            return;
        }
        // Reached only when there is no current user.
        showToast(R.string.exception);
        finish();
    }
}

/*
 * Presenter for a brand list: it fetches the brands for a device type on a worker thread, groups
 * them into sections and binds them to the list. A side letter bar jumps to a section, and
 * pull-to-refresh fetches again. The worker thread reports through mHandler with one of three
 * codes, and the handler builds listCategorys and the adapter. indexOf and indexCount then map a
 * letter to a section and a section to a list position. Tapping a brand opens the match screen
 * only for the listed type ids.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.ListAdapter;
import com.BRIRARO.jishismart.adapter.ViewHolder;
import com.BRIRARO.jishismart.contract.YKBrandContract;
import com.BRIRARO.jishismart.model.manager.YKManager;
import com.BRIRARO.jishismart.util.Category;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.util.YKCenter.http.YkanIRInterface;
import com.BRIRARO.jishismart.util.YKCenter.http.YkanIRInterfaceImpl;
import com.BRIRARO.jishismart.util.YKCenter.http.YkanSDKManager;
import com.BRIRARO.jishismart.util.YKCenter.model.Brand;
import com.BRIRARO.jishismart.util.YKCenter.model.BrandResult;
import com.BRIRARO.jishismart.view.Activity.MatchActivity;
import com.BRIRARO.jishismart.view.Activity.YKBrandActivity;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;
import com.BRIRARO.jishismart.widget.SlideBar;

import java.util.ArrayList;
import java.util.List;

public class YKBrandPresenter extends BasePresenter implements YKBrandContract.Presenter{
    /**
     * Filled by the worker thread in initYK and read by mHandler when grouping.
     */
    private List<Brand> brands=new ArrayList<>();
    private BrandResult brandResult;
    private ListAdapter listAdapter;
    private YkanIRInterface ykanInterface;
    /**
     * Once loaded, index 0 holds common brands, 1 to 26 hold the letters A to Z, and 27 holds
     * everything else.
     */
    private List<Category> listCategorys=new ArrayList<>();//储存已分好的品牌
    private static final int LOAD_SUCCEED=1;
    private static final int LOAD_FAIL=2;
    private static final int OTHER_BUG=3;
    /**
     * Built with no Looper argument, so it runs on the looper of the thread that creates the
     * presenter. The worker thread in initYK posts here, so the view is only touched on that
     * thread.
     */
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case LOAD_SUCCEED:
                    getView().hideEmpty();
                    // Sections are rebuilt from scratch on every success, so a refresh does not
                    // add duplicates. Codes 65 to 90 give the 26 letters A to Z, placed between
                    // "常用" first and "其他" last.
                    listCategorys.clear();
                    listCategorys.add(new Category("常用"));
                    Tools tools=new Tools();
                    for (int i=65;i<91;i++){
                        char letter=(char)(i);
                        listCategorys.add(new Category(String.valueOf(letter)));
                    }
                    listCategorys.add(new Category("其他"));
                    for (Brand brand:brands){
                        if(brand.getCommon()==1){//将常用归入常用
                            listCategorys.get(0).addItem(brand);
                        }else {
                            // indexOf falls back to the last section, "其他", when the pinyin head
                            // letter matches no section; for example, letter "C" maps to index 3.
                            int pos=indexOf(tools.getPinYinHeadChar(brand.getName()));//按拼音首字母归类品牌
                            listCategorys.get(pos).addItem(brand);
                        }
                    }
                    listAdapter=new ListAdapter(getView(),listCategorys,R.layout.lv_yk_item) {
                        @Override
                        public void convert(ViewHolder helper, Object item) {
                            Brand brand=(Brand)item;
                            TextView content=(TextView) helper.getView(R.id.content);
                            content.setText(brand.getName());
                        }
                    };
                    getView().hideLoading();
                    getView().refreshDone();
                    getView().setListAdapter(listAdapter);//给品牌列表适配器
                    break;
                case LOAD_FAIL:
                    getView().hideLoading();
                    getView().refreshDone();
                    getView().showEmpty();
                    break;
                // A null result from the request finishes the screen after the toast, while an
                // empty brand list only shows the empty view.
                case OTHER_BUG:
                    getView().hideLoading();
                    getView().refreshDone();
                    getView().showToast("未搜索到数据");
                    getView().finish();
                    break;
            }
        }
    };

    @Override
    public YKBrandActivity getView() {
        return (YKBrandActivity) super.getView();
    }

    @Override
    public void initYK() {
        // A new interface object is made on each call, including each pull-to-refresh.
        ykanInterface= new YkanIRInterfaceImpl(getView());
        getView().showLoading();
        //在网络通讯之前先指定当前遥控器的id
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The device uuid is set on the SDK before the brand request goes out, on the same
                // worker thread.
                YkanSDKManager.getInstance().setDeviceId(YKManager.getykManager().getCurrentDevice().getUuid());
                brandResult=ykanInterface.getBrandsByType(getView().tid);
                Message message=new Message();
                // A null result sends OTHER_BUG, a null or empty list sends LOAD_FAIL, and
                // anything else sends LOAD_SUCCEED.
                if(brandResult==null){
                    message.what=OTHER_BUG;
                    mHandler.sendMessage(message);
                }else {
                    brands=brandResult.getRs();
                    if(null!=brands&&!brands.isEmpty()){
                        message.what=LOAD_SUCCEED;
                        mHandler.sendMessage(message);
                    }else {
                        message.what=LOAD_FAIL;
                        mHandler.sendMessage(message);
                    }
                }
            }
        }).start();
    }

    @Override
    public void initOnItemClickListener(final int tid) {
        AdapterView.OnItemClickListener onItemClicklistener=new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is looked up through listAdapter, which is only created after a
                // successful load.
                Brand brand=(Brand) listAdapter.getItem(position);
                // Only these type ids lead to MatchActivity with tid, bid and bname extras; any
                // other id shows an error toast.
                if(tid==7|| tid==6||tid==10||tid==5||tid==2 || tid==1 ||tid==8){
                    Intent intent=new Intent();
                    intent.putExtra("tid",tid);
                    intent.putExtra("bid",brand.getBid());
                    intent.putExtra("bname",brand.getName());
                    intent.setClass(getView(),MatchActivity.class);
                    getView().startActivity(intent);
                }else{
                    getView().showToast(R.string.yk_erro);
                }
            }
        };
        getView().setOnItemClickListener(onItemClicklistener);
    }

    @Override
    public void initOnTouchLetter() {
        SlideBar.OnTouchLetterChangeListenner onTouchLetterChangeListenner=new SlideBar.OnTouchLetterChangeListenner() {
            @Override
            public void onTouchLetterChange(MotionEvent event, String s) {
                // The bubble shows on press and move, and on release or any other action it hides
                // 200 ms later.
                getView().tvLetter.setText(s);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        getView().tvLetter.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_UP:
                    default:
                        getView().tvLetter.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getView().tvLetter.setVisibility(View.GONE);
                            }
                        }, 200);
                        break;
                }
                int position=indexOf(s);//传入的字母，根据其比较所在位次 根据位次进行定位
                // For example, touching "B": indexOf gives 1 and indexCount(1) gives the common
                // brand count plus 1, so the list scrolls to the start of the B section.
                getView().YKList.setSelection(indexCount(position));
            }
        };
        getView().setOnTouchLetterChangeListenner(onTouchLetterChangeListenner);
    }

    @Override
    public void initRefreshLayout() {
        PullToRefreshLayout.OnRefreshListener onRefreshListener=new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                //下拉行为
                initYK();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            }
        };
        getView().setOnRefreshListener(onRefreshListener);
    }

    @Override
    public void notifyEmpty() {

    }

    /**
     * Linear search over section names. An unknown letter returns the last index (27 with 28
     * sections), or 0 when there is at most one section.
     */
    private int indexOf(String letter){
        int i = 0;
        for (i = 0; i < listCategorys.size(); i++) {
            Category categoryBrand=listCategorys.get(i);
            if (categoryBrand.name.equals(letter)) {
                return (i);
            }
        }
        return listCategorys!= null ? (listCategorys.size()>1?listCategorys.size()-1:0): 0;
    }

    /**
     * Each section before pos takes its item count plus one position, and the sum covers sections
     * 0 to pos-1. For example, 3 common brands and 2 under A give indexCount(2) = 4 + 3 = 7.
     */
    private int indexCount(int pos){
        int sum=0;
        for(int i=0;i<pos;i++)
            sum+=listCategorys.get(i).mList.size()+1;
        return sum;
    }
}

/*
 * Presents the families from FamilyManager's familyList in two categories, those the current user
 * owns and those joined from others. initFamily must run before the event handler or notifyEmpty,
 * since both use the two categories it creates. Pulling to refresh posts a REFRESH_FAMILY event,
 * while this presenter reacts only to GET_FAMILY_COMPLETE by rebuilding both categories and
 * calling refreshDone. Tapping a family opens FamilyInfoActivity with its id, and registerEventBus
 * and unregisterEventBus bracket the time it receives events.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.ListAdapter;
import com.BRIRARO.jishismart.adapter.ViewHolder;
import com.BRIRARO.jishismart.contract.FamilyContract;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.util.Category;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.view.Activity.FamilyActivity;
import com.BRIRARO.jishismart.view.Activity.FamilyInfoActivity;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FamilyPresenter extends BasePresenter implements FamilyContract.Presenter {
    public ListAdapter familyAdapter;
    /**
     * Holds families whose isMyFamily is true; othersFamily takes the rest, so each family lands
     * in exactly one category.
     */
    private Category<FamilyModel> myFamily;
    private Category<FamilyModel> othersFamily;


    @Override
    public FamilyActivity getView() {
        return (FamilyActivity) super.getView();
    }
    /***************************重写方法区***********************************/
    @Override
    public void initFamily() {
        myFamily=new Category<>(getView().getString(R.string.my_family));
        othersFamily=new Category<>(getView().getString(R.string.others_family));
        for(FamilyModel familyModel: FamilyManager.getFamilyManager().familyList){
            if(familyModel.isMyFamily){               myFamily.addItem(familyModel);            }else{
                othersFamily.addItem(familyModel);
            }
        }
        List<Category> listFamilys=new ArrayList<>();
        listFamilys.add(myFamily);
        listFamilys.add(othersFamily);
        // Every row shows the same family icon and only the family name.
        familyAdapter=new ListAdapter(getView(),listFamilys,R.layout.lv_item) {
            @Override
            public void convert(ViewHolder helper, Object item) {
                ImageView ivImg= (ImageView) helper.getView(R.id.ivImg);
                ivImg.setImageResource(R.mipmap.iv_family);
                TextView tvName= (TextView) helper.getView(R.id.tvItem);
                FamilyModel familyModel= (FamilyModel) item;
                tvName.setText(familyModel.name);
            }
        };
        getView().lvFamily.setAdapter(familyAdapter);

        // Does nothing; a later initOnItemClickListener call replaces it, since a ListView keeps a
        // single item click listener.
        AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        };
        getView().lvFamily.setOnItemClickListener(onItemClickListener);
        notifyEmpty();
    }
    @Override
    public void initRefreshListener() {
        PullToRefreshLayout.OnRefreshListener onRefreshListener=new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                refresh();
            }
            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            }
        };
        getView().layoutRefresh.setOnRefreshListener(onRefreshListener);

    }
    @Override
    public void refresh() {
        // This presenter does not handle REFRESH_FAMILY itself; it waits for GET_FAMILY_COMPLETE.
        EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_FAMILY"));//发广播刷新数据
    }
    @Override
    public void registerEventBus() {
        // Must be paired with unregisterEventBus, or EventBus keeps holding this presenter.
        EventBus.getDefault().register(this);
    }
    @Subscribe
    public void onEventMainThread(EventMessage eventMessage){
        if(eventMessage.getAction().equals("com.BRIRARO.jishismartGET_FAMILY_COMPLETE")){
            // Both categories are cleared first so a reload replaces rather than appends.
            myFamily.clearItem();
            othersFamily.clearItem();
            for(FamilyModel familyModel: FamilyManager.getFamilyManager().familyList){
                if(familyModel.isMyFamily){
                    myFamily.addItem(familyModel);
                }else{
                    othersFamily.addItem(familyModel);
                }
            }
            familyAdapter.notifyDataSetChanged();
            getView().refreshDone();
            notifyEmpty();
        }
    }

    @Override
    public void initOnItemClickListener() {
      AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FamilyModel familyModel = (FamilyModel) familyAdapter.getItem(position);
              Intent i = new Intent(getView(), FamilyInfoActivity.class);
              // Passes the id under the familyId extra that FamilyInfoPresenter.getFamily reads.
              i.putExtra("familyId", familyModel.id);
              getView().startActivity(i);
          }
      };
         getView().lvFamily.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }
    @Override
    public void notifyEmpty() {
        // Empty only when both categories hold nothing: 0+0 shows the empty view, while 0+1 hides
        // it.
        if(myFamily.getCount()+othersFamily.getCount()<1){
            getView().showEmpty();
        }else{
            getView().hideEmpty();
        }
    }
}

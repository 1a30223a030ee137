/*
 * Lets the user choose scenes for the linkage being built on the current family. initData gathers,
 * from each scene of the current family, the base scene entries whose uuid matches the pending
 * linkage's gateway, clears their check flags and shows them in a grid where a tap toggles the
 * flag. The plus button moves the checked entries into the pending linkage's scene list and opens
 * AddLinkageTimeActivity; the pending linkage kept by FamilyManager is the state shared between
 * these screens.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.LinkageSceneAdapter;
import com.BRIRARO.jishismart.model.BaseSceneModel;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.LinkageModel;
import com.BRIRARO.jishismart.model.SceneModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;

import java.util.ArrayList;
import java.util.List;

public class AddLinkageScenceActivity extends BaseActivity implements View.OnClickListener {
    private GridView gvScene;
    private LinkageSceneAdapter adapter;
    private List<BaseSceneModel> mList = new ArrayList<BaseSceneModel>();
    private TextView ivPlusScene, tvEmpty;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No presenter calls are made here, so an empty anonymous BasePresenter is set.
        setPresenter(new BasePresenter() {
        });

        setContentView(R.layout.linkage_scene);
        initView();
        initData();
        addLinkageActivity(this);
    }

    public void initView() {
        // The adapter is given mList; initData adds to this same list and then calls
        // notifyDataSetChanged.
        adapter = new LinkageSceneAdapter(this, mList);
        ivPlusScene = (TextView) findViewById(R.id.ivPlusScene);
        gvScene = (GridView) findViewById(R.id.gvScene);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        gvScene.setAdapter(adapter);
        ivPlusScene.setOnClickListener(this);
        gvScene.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mList.get(position).isLinkageischeck()) {
                    mList.get(position).setLinkageischeck(false);
                } else {
                    mList.get(position).setLinkageischeck(true);
                }

                adapter.notifyDataSetChanged();
            }
        });
    }

    public void initData() {
        FamilyModel currentFamily = FamilyManager.getFamilyManager().getCurrentFamily();
        // With no current family nothing is loaded, and the empty hint and plus button keep their
        // layout defaults.
        if(currentFamily!=null){

            for (SceneModel sm : currentFamily.scenes) {
                for (BaseSceneModel bsm : sm.listBase) {
                    if (bsm.uuid.equals(FamilyManager.getFamilyManager().getCurrentFamily().getToaddLinkage().gatewayModel.uuid)) {
                        mList.add(bsm);
                    }
                }
            }

            for(BaseSceneModel bsm:mList){
                // The flags live on the family's own scene objects, so they are reset to stop
                // earlier selections showing as checked.
                bsm.setLinkageischeck(false);
            }
            // The empty hint follows the filtered mList, so it shows when no scene can be offered.
            if (mList.size() > 0) {
                tvEmpty.setVisibility(View.GONE);
            } else {
                tvEmpty.setVisibility(View.VISIBLE);

            }
            adapter.notifyDataSetChanged();
            // With nothing to offer, the plus button is hidden so an empty selection cannot be
            // sent on.
            if (mList.size() == 0)
                ivPlusScene.setVisibility(View.GONE);

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.ivPlusScene:
                LinkageModel lm = FamilyManager.getFamilyManager().getCurrentFamily().getToaddLinkage();
                for (BaseSceneModel bsm : mList) {
                    // Each listed entry is removed and re-added only if checked, so unchecked
                    // entries leave and rechecked ones are not doubled; entries not in mList are
                    // untouched. Example: A checked, B not, list [A,B] becomes [A].
                    lm.sceneModelList.remove(bsm);
                    if (bsm.isLinkageischeck()) {
                        lm.sceneModelList.add(bsm);
                    }
                }
                FamilyManager.getFamilyManager().getCurrentFamily().setToaddLinkage(lm);

                Intent intent = new Intent(this, AddLinkageTimeActivity.class);
                startActivity(intent);
                break;

            default:
                break;

        }
    }
}

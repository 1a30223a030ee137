/*
 * Shows the current family's scenes in a grid and lets the user switch the shared scene adapter
 * between normal, delete, update and shortcut modes, then apply the choice with a confirm icon.
 * The adapter belongs to the hosting MainActivity's presenter: the fragment asks it to load
 * scenes, receives the adapter through setSceneAdapter, and afterwards only changes the adapter's
 * mode and the header icons. Confirming in delete mode sends MQTT delete requests for each marked
 * scene; confirming in shortcut mode asks the user before adding shortcuts. An EventBus refresh
 * event, the back key and the cancel controls all return the screen to normal mode through
 * setNormal.
 */
package com.BRIRARO.jishismart.view.Fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.SceneAdapter;
import com.BRIRARO.jishismart.model.BaseSceneModel;
import com.BRIRARO.jishismart.model.GatewayModel;
import com.BRIRARO.jishismart.model.SceneModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.view.Activity.AddSceneActivity;
import com.BRIRARO.jishismart.view.Activity.ZxingActivity;
import com.BRIRARO.jishismart.view.MainActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registered as the click listener for all five header views in initUI; onClick dispatches on the
 * view id.
 */
public class SceneFragment extends Fragment implements View.OnClickListener {
    private GridView gvScene;
    private TextView tvEmpty,cancel_tv;
    private ImageView ivMenuScene,ivCancel,ivPlusScene,ivOK;
/**
 * True only while update mode is on; setNormal and the refresh event clear it. It is public so
 * code outside this class can check whether update mode is active.
 */
public boolean isupdate=false;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        View v = inflater.inflate(R.layout.fragment_scene, container, false);
        initUI(v);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The presenter is reached through the activity, so this waits until the activity exists;
        // the grid has no adapter until setSceneAdapter is called.
        getMyActivity().getPresenter().initScene();
        // Registration here is paired with unregister in onDestroy; EventBus throws if the same
        // subscriber is registered twice.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage eventMessage){
        // Runs on the main thread because it changes view visibility; this undoes the header
        // changes made when update mode is entered.
        if(eventMessage.getAction().equals("com.BRIRARO.jishismartREFRESH_SCENCE")){
            ivPlusScene.setVisibility(View.VISIBLE);
            cancel_tv.setVisibility(View.GONE);
            ivMenuScene.setVisibility(View.VISIBLE);
            isupdate=false;
            setNormal();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focusable and focused to receive key events, otherwise the
        // back-key listener below never fires.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // back leaves delete (1) or update (2) mode
                if (keyCode == KeyEvent.KEYCODE_BACK && (((MainActivity)getActivity()).getPresenter().sceneAdapter.getMode() == 1 || ((MainActivity)getActivity()).getPresenter().sceneAdapter.getMode() == 2)) {
                    // Consuming the key keeps the activity from handling back; in modes 0 and 3
                    // this returns false, so back goes through as usual.
                    result = true;
                    setNormal();
                }
                return result;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivMenuScene:
                // Inflated without a parent because the view becomes the dialog's content.
                View menu = getActivity().getLayoutInflater().inflate(R.layout.layout_scene_menu, null);
                MAlertDialog.Builder builder = new MAlertDialog.Builder(getActivity())
                        .setTitle("情景菜单")
                        .setContentView(menu)
                        .setCanceledOnTouchOutside(true);
                final MAlertDialog dialog = builder.create();
                Button btnDeleteScene = (Button) menu.findViewById(R.id.btnDeleteScene);
                Button btnUpdateScene = (Button) menu.findViewById(R.id.btnUpdateScene);
                Button btnDetailScene = (Button) menu.findViewById(R.id.btnDetailScene);
                Button shortcutScene=(Button) menu.findViewById(R.id.shortcutScene);
                btnDeleteScene.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Delete mode is entered only when a current family exists.
                        if (FamilyManager.getFamilyManager().getCurrentFamily() != null
                                && FamilyManager.getFamilyManager().getCurrentFamily().scenes.size() > -1)
                            startDeleting();
                    }
                });
                btnUpdateScene.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Update mode swaps the plus icon for the cancel text; INVISIBLE keeps the
                        // icon's space in the layout, unlike GONE.
                        ivPlusScene.setVisibility(View.INVISIBLE);
                        cancel_tv.setVisibility(View.VISIBLE);
                        ivMenuScene.setVisibility(View.GONE);
                        isupdate=true;
                        startUpdateing();
                    }
                });
                btnDetailScene.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        showSceneDetail();
                    }});
                shortcutScene.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (FamilyManager.getFamilyManager().getCurrentFamily() != null
                                && FamilyManager.getFamilyManager().getCurrentFamily().scenes.size() > -1)
                            startAddShortCut();
                    }});
                dialog.show();
                break;
            case R.id.ivCancel:
                setNormal();
                break;
            case R.id.cancel_tv:
                setNormal();
                break;
            case R.id.ivPlusScene:
                // Adding a scene needs a current family; without one the dialog offers the QR
                // scanner, and the negative button only closes the dialog.
                if (FamilyManager.getFamilyManager().getCurrentFamily() != null)
                    startActivity(new Intent(getMyActivity(), AddSceneActivity.class));
                else
                    new MAlertDialog.Builder(getActivity())
                            .setTitle(R.string.have_no_family)
                            .setMessage(R.string.create_or_join_family)
                            .setPositiveButton(R.string.btn_scan, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    getActivity().startActivity(new Intent(getActivity(), ZxingActivity.class));
                                }
                            })
                            .setNegativeButton(R.string.btn_wait, null)
                            .create().show();
                break;
            case R.id.ivOK:
                // In delete mode, each scene marked ready2Delete sends one delete per
                // BaseSceneModel, keyed by gateway uuid and scene id. For example, a scene with
                // entries on gateways A and B sends two deleteScene calls, and a toast appears for
                // whichever of them is offline.
                if(getMyActivity().getPresenter().sceneAdapter.getMode() == 1) {
                    for (int i = 0; i < getMyActivity().getPresenter().sceneAdapter.getCount(); i++) {
                        SceneModel sceneModel = getMyActivity().getPresenter().sceneAdapter.getItem(i);
                        if (sceneModel.ready2Delete) {
                            for(BaseSceneModel baseScene : sceneModel.listBase){
                                // Relies on a current family being present, which startDeleting's
                                // caller checked when delete mode was entered.
                                for(GatewayModel gateWay : FamilyManager.getFamilyManager().getCurrentFamily().gateways){
                                    if(baseScene.uuid.equals(gateWay.uuid)){
                                        if(gateWay.online == 0){
                                            getMyActivity().showToast(R.string.gateway_offline);
                                        }
                                    }
                                }
                                // The delete is sent whether or not the matching gateway was found
                                // online.
                                MqttManager.getMqttManager().deleteScene(baseScene.uuid, baseScene.id);
                            }
                        }
                    }
                }else if(getMyActivity().getPresenter().sceneAdapter.getMode() == 3){
                    if(Build.VERSION.SDK_INT >= 250){
                        new MAlertDialog.Builder(getMyActivity())
                                .setTitle("温馨提示")
                                .setMessage("快捷方式暂不支持您的系统版本")
                                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(R.string.btn_cancel,null).create().show();
                    }else {
                        new MAlertDialog.Builder(getMyActivity())
                                .setTitle("添加快捷方式")
                                .setMessage("是否将情景添加到桌面快捷方式？")
                                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // This runs only when the user taps OK. By then setNormal
                                        // below has already set the adapter mode to 0, so the loop
                                        // reads the ready2Delete flags as they stand at that
                                        // moment.
                                        for (int i = 0; i < getMyActivity().getPresenter().sceneAdapter.getCount(); i++) {
                                            SceneModel sceneModel = getMyActivity().getPresenter().sceneAdapter.getItem(i);
                                            if (sceneModel.ready2Delete)
                                                getMyActivity().getPresenter().sceneAdapter.addShortcut(sceneModel);
                                        }
                                    }
                                }).setNegativeButton(R.string.btn_cancel,null).create().show();
                    }
                }
                // Every confirm returns to normal mode, including in modes 0 and 2, where nothing
                // else happens.
                setNormal();
                break;
        }
    }

    /**
     * All header fields are bound here. The mode methods and onClick dereference them, so they
     * must run after onCreateView.
     */
    private void initUI(View v) {
        gvScene = (GridView) v.findViewById(R.id.gvScene);
        tvEmpty = (TextView) v.findViewById(R.id.tvEmpty);
        ivMenuScene = (ImageView) v.findViewById(R.id.ivMenuScene);
        ivMenuScene.setOnClickListener(this);
        ivPlusScene = (ImageView) v.findViewById(R.id.ivPlusScene);
        ivPlusScene.setOnClickListener(this);
        ivOK = (ImageView) v.findViewById(R.id.ivOK);
        ivOK.setOnClickListener(this);
        ivCancel = (ImageView) v.findViewById(R.id.ivCancel);
        ivCancel.setOnClickListener(this);
        cancel_tv = (TextView) v.findViewById(R.id.cancel_tv);
        cancel_tv.setOnClickListener(this);
    }

    public void showEmpty() {
        // The null check covers calls that arrive before initUI has bound the view.
        if (tvEmpty != null) {
            tvEmpty.setVisibility(View.VISIBLE);
        }
    }

    public void hideEmpty() {
        if (tvEmpty != null) {
            tvEmpty.setVisibility(View.GONE);
        }
    }

    public void setSceneAdapter(SceneAdapter sceneAdapter) {
        // Has no null guard, so it must be called only after onCreateView has run.
        gvScene.setAdapter(sceneAdapter);
    }

    // adapter modes: 0 normal, 1 delete, 2 update, 3 add shortcut
    private void startDeleting() {
        // Delete and shortcut modes share the same header layout: confirm and cancel are shown,
        // menu and plus are hidden.
        getMyActivity().getPresenter().sceneAdapter.setMode(1);
        ivOK.setVisibility(View.VISIBLE);
        ivCancel.setVisibility(View.VISIBLE);
        ivMenuScene.setVisibility(View.GONE);
        ivPlusScene.setVisibility(View.GONE);
    }

    private void startAddShortCut(){
        getMyActivity().getPresenter().sceneAdapter.setMode(3);
        ivOK.setVisibility(View.VISIBLE);
        ivCancel.setVisibility(View.VISIBLE);
        ivMenuScene.setVisibility(View.GONE);
        ivPlusScene.setVisibility(View.GONE);
    }

    /**
     * Common exit from every mode. Besides resetting the adapter, it restores all header icons and
     * hides the cancel text shown by update mode.
     */
    private void setNormal() {
        getMyActivity().getPresenter().sceneAdapter.setMode(0);
        ivOK.setVisibility(View.GONE);
        ivCancel.setVisibility(View.GONE);
        ivMenuScene.setVisibility(View.VISIBLE);
        ivPlusScene.setVisibility(View.VISIBLE);
        cancel_tv.setVisibility(View.GONE);
        isupdate=false;
    }

    private void startUpdateing() {
        // Only the adapter mode changes here; the update button's handler has already changed the
        // header views.
        getMyActivity().getPresenter().sceneAdapter.setMode(2);
    }


    private MainActivity getMyActivity() {
        // The cast fails if the host is not MainActivity, and getActivity returns null once the
        // fragment is detached.
        return (MainActivity) getActivity();
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops events from reaching a fragment whose views
        // are going away.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    private PopupWindow popupWindow;

    private void showSceneDetail() {
        View layout_scene_detail = getActivity().getLayoutInflater().inflate(R.layout.layout_scene_detail, null);
        ImageView exit = (ImageView) layout_scene_detail.findViewById(R.id.ivSceneBack);
        // A focusable window of full width and 500 pixels high; being focusable lets it take back
        // presses and, with setOutsideTouchable, close on outside touches.
        popupWindow = new PopupWindow(layout_scene_detail, WindowManager.LayoutParams.MATCH_PARENT, 500, true);
        popupWindow.setAnimationStyle(R.style.BottomDialog);
        popupWindow.setOutsideTouchable(true);
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_scene, null);
        popupWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon inside the detail layout is the explicit way to close the window.
                popupWindow.dismiss();
            }
        });
    }
}

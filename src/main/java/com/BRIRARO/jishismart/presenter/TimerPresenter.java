/*
 * Shows the current family's timers, deletes a tapped timer over MQTT after confirmation, and
 * starts the flows for adding scene or device timers. initTimer binds the adapter and click
 * handler only when a family exists. The EventBus subscriber refreshes the list and empty view
 * once timers are fetched, so registerEventBus and unregisterEventBus must bracket the view's
 * lifetime. addSceneTimer keeps the spinner choice in currentScene and passes the chosen scene's
 * name to AddTimerActivity. addDeviceTimer opens the device picker, or offers scanning when there
 * is no family.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.TimerAdapter;
import com.BRIRARO.jishismart.contract.TimerContract;
import com.BRIRARO.jishismart.model.BaseSceneModel;
import com.BRIRARO.jishismart.model.BaseTimerModel;
import com.BRIRARO.jishismart.model.DeleteTimerModel;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.SceneModel;
import com.BRIRARO.jishismart.model.TimerModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.view.Activity.AddTimerActivity;
import com.BRIRARO.jishismart.view.Activity.TimerActivity;
import com.BRIRARO.jishismart.view.Activity.TimerDevActivity;
import com.BRIRARO.jishismart.view.Activity.ZxingActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TimerPresenter extends BasePresenter implements TimerContract.Presenter {

    /**
     * Null until initTimer runs with a family present, which is why the event handler checks it
     * before refreshing.
     */
    public TimerAdapter timerAdapter;
    /**
     * Spinner index of the chosen scene, where -1 means none. It is reset each time the scene
     * dialog opens.
     */
    private int currentScene;

    @Override
    public TimerActivity getView() {
        return (TimerActivity) super.getView();
    }

    /**
     * With no current family, nothing is bound and no click handler is installed.
     */
    @Override
    public void initTimer() {
        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        if (familyModel != null) {
            timerAdapter = new TimerAdapter(getView());
            getView().lvTimer.setAdapter(timerAdapter);
            notifyEmpty();
            AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                            .setTitle(R.string.tv_delete_timer)
                            .setMessage(R.string.tv_ensure_delete_timer)
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // A scene timer is stored as per-gateway timers on the scene's
                                    // bases. Deleting one removes every base timer of its scene
                                    // with the same executeTime and repeat.
                                    List<DeleteTimerModel> deleteTimerModels = new ArrayList<>();

                                    // Read from the adapter at the tapped position when the user
                                    // confirms, not when the dialog opens.
                                    TimerModel timerModel = timerAdapter.getItem(position);
                                    if (timerModel.sceneModel != null) {
                                        // Family timers are matched to the tapped one by scene
                                        // reference (==), not by content. Several family timers
                                        // can point at the same scene, so the same bases may be
                                        // scanned more than once.
                                        for (TimerModel timerModel1 : FamilyManager.getFamilyManager().getCurrentFamily().timers) {
                                            if (timerModel1.sceneModel == timerModel.sceneModel) {
                                                for (BaseSceneModel baseScene : timerModel1.sceneModel.listBase) {
                                                    for (BaseTimerModel baseTimerModel : baseScene.timerId) {
                                                        if (timerModel.executeTime.equals(baseTimerModel.executeTime)
                                                                && timerModel.repeat.equals(baseTimerModel.repeat)) {
                                                            // Deduplicates on the (gateway uuid, timerID) pair.
                                                            // If two family timers share a scene with two
                                                            // matching base timers, four matches are found but
                                                            // only two deletes are queued.
                                                            boolean isexit = false;
                                                            for (DeleteTimerModel dtm : deleteTimerModels) {
                                                                if (dtm.timerId == baseTimerModel.timerID
                                                                        && baseScene.uuid.equals(dtm.uuid)) {
                                                                    isexit = true;
                                                                }
                                                            }
                                                            if (!isexit) {
                                                                DeleteTimerModel delete = new DeleteTimerModel(baseScene.uuid, baseTimerModel.timerID);
                                                                deleteTimerModels.add(delete);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // One deleteTimer call is sent per collected pair. If no
                                        // base timer matched, nothing is sent.
                                        if (deleteTimerModels.size() > 0) {
                                            for (DeleteTimerModel dtm : deleteTimerModels) {
                                                MqttManager.getMqttManager().deleteTimer(dtm.uuid, dtm.timerId);
                                            }
                                        }
                                    } else {
                                        // A device timer is deleted directly by its own gateway
                                        // uuid and id.
                                        MqttManager.getMqttManager().deleteTimer(timerModel.uuid, timerModel.id);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.btn_cancel, null);
                    builder.create().show();
                }
            };
            getView().lvTimer.setOnItemClickListener(onItemClickListener);
        }
    }

    @Override
    public void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    /**
     * Delivered on the main thread, and acts only on the timer-fetch-complete action. Every other
     * action is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage eventMessage) {
        if (eventMessage.getAction().equals("com.BRIRARO.jishismartGET_TIMER_COMPLETE")) {
            if (timerAdapter != null) {
                timerAdapter.notifyDataSetChanged();
            }
            notifyEmpty();
        }
    }

    @Override
    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void addSceneTimer() {
        // A null result becomes an empty array, so the spinner adapter always gets a non-null
        // source.
        String[] sceneNames = FamilyManager.getFamilyManager().getSceneNames();
        if (sceneNames == null) {
            sceneNames = new String[0];
        }
        // Reset here so a choice left over from an earlier dialog is not reused.
        currentScene = -1;
        View view = LayoutInflater.from(getView()).inflate(R.layout.layout_choose_scene, null);
        Spinner sp = (Spinner) view.findViewById(R.id.spScene);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getView(), android.R.layout.simple_spinner_item, sceneNames);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(arrayAdapter);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is later used as an index into the current family's scenes. It
                // therefore relies on getSceneNames listing them in that order.
                currentScene = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                currentScene = -1;
            }
        });

        MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                .setTitle(R.string.scene_timer)
                .setContentView(view)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no scene chosen, the dialog stays open and a toast is shown. It is
                        // dismissed only when a scene was picked.
                        if (currentScene != -1) {
                            SceneModel sceneModel = FamilyManager.getFamilyManager().getCurrentFamily().scenes.get(currentScene);
                            Intent intent = new Intent(getView(), AddTimerActivity.class);
                            // Only the scene name is passed on. No gateway or timer data goes with
                            // it.
                            intent.putExtra("name", sceneModel.getName());
                            dialog.dismiss();
                            getView().startActivity(intent);
                        } else {
                            getView().showToast("请选择一个情景");
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null);

        builder.create().show();
    }

    @Override
    public void addDeviceTimer() {
        // A family is required because the device picker reads the current family's gateways.
        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        if (familyModel != null) {
            getView().startActivity(new Intent(getView(), TimerDevActivity.class));
        } else {
            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                    .setTitle(R.string.have_no_family)
                    .setMessage(R.string.create_or_join_family)
                    .setPositiveButton(R.string.btn_scan, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getView().startActivity(new Intent(getView(), ZxingActivity.class));
                        }
                    })
                    .setNegativeButton(R.string.btn_wait, null);
            builder.create().show();
        }
    }

    /**
     * A missing family and a family with zero timers both show the empty view.
     */
    @Override
    public void notifyEmpty() {
        if (FamilyManager.getFamilyManager().getCurrentFamily() != null) {
            if (FamilyManager.getFamilyManager().getCurrentFamily().timers.size() > 0) {
                getView().hideEmpty();
            } else {
                getView().showEmpty();
            }
        } else {
            getView().showEmpty();
        }
    }

}

/*
 * Lists the current family's linkages and starts the flows that add, open or delete one. initTimer
 * builds the adapter and a per-row menu only when a current family exists, and the list is redrawn
 * each time a GET_LINKAGE_COMPLETE event arrives. Choices are handed to the next screen by storing
 * them on the current FamilyModel (setLinkageDetail, setToaddLinkage) before the activity starts,
 * not through the Intent. Without a current family, both add actions offer the QR scan screen
 * instead.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.LinkageAdapter;
import com.BRIRARO.jishismart.contract.LinkageContract;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.GatewayModel;
import com.BRIRARO.jishismart.model.LinkageModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.view.Activity.AddLinkageScenceActivity;
import com.BRIRARO.jishismart.view.Activity.LinkageActivity;
import com.BRIRARO.jishismart.view.Activity.LinkageDetailActivity;
import com.BRIRARO.jishismart.view.Activity.TimerDevActivity;
import com.BRIRARO.jishismart.view.Activity.ZxingActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LinkagePresenter extends BasePresenter implements LinkageContract.Presenter {
    /**
     * Stays null until initTimer runs with a current family, which is why the event handler checks
     * it.
     */
    public LinkageAdapter linkageAdapter;
    /**
     * Index of the gateway chosen in the spinner, or -1 when none is chosen; addSceneLinkage
     * resets it each time so an earlier choice is not reused.
     */
    private int currentGateway;

    @Override
    public LinkageActivity getView() {
        return (LinkageActivity) super.getView();
    }

    @Override
    public void initTimer() {
        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        if (familyModel != null) {
            // Without a current family nothing is set up here, so there is no adapter or click
            // listener until initTimer runs again.
            linkageAdapter = new LinkageAdapter(getView());
            getView().lvTimer.setAdapter(linkageAdapter);
            notifyEmpty();
            AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    View v = LayoutInflater.from(getView()).inflate(R.layout.layout_linkage_menu, null);
                    MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                            .setContentView(v)
                            .setCanceledOnTouchOutside(true);
                    final MAlertDialog alertDialog = builder.create();
                    // Whatever its id suggests, this button opens the detail screen for the
                    // clicked linkage, after storing that linkage on the current family.
                    Button btnAddDeviceTimer = (Button) v.findViewById(R.id.btnAddDeviceTimer);
                    btnAddDeviceTimer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            LinkageModel linkageModel = linkageAdapter.getItem(position);
                            FamilyManager.getFamilyManager().getCurrentFamily().setLinkageDetail(linkageModel);
                            Intent intent = new Intent(getView(), LinkageDetailActivity.class);
                            getView().startActivity(intent);
                        }
                    });

                    // Whatever its id suggests, this button asks for confirmation and then deletes
                    // the clicked linkage.
                    Button btnAddSceneTimer = (Button) v.findViewById(R.id.btnAddSceneTimer);
                    btnAddSceneTimer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                    .setTitle(R.string.linkage_delete)
                                    .setMessage(R.string.linkage_delete_tip)
                                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            LinkageModel linkageModel = linkageAdapter.getItem(position);
                                            // The delete is sent through MqttManager with the
                                            // linkage's uuid and id. This presenter does not
                                            // remove the row itself; the list is redrawn when
                                            // GET_LINKAGE_COMPLETE arrives.
                                            MqttManager.getMqttManager().deleteLinkage(linkageModel.uuid, linkageModel.getLinkage_id());
                                        }
                                    })
                                    .setNegativeButton(R.string.btn_cancel, null);
                            builder.create().show();
                        }
                    });
                    alertDialog.show();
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
     * ThreadMode.MAIN makes EventBus deliver this on the Android main thread, so the adapter and
     * views can be touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage eventMessage) {
        if (eventMessage.getAction().equals("com.BRIRARO.jishismartGET_LINKAGE_COMPLETE")) {
            if (linkageAdapter != null) {
                linkageAdapter.notifyDataSetChanged();
            }
            notifyEmpty();
        }
    }

    @Override
    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void addSceneLinkage() {
        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        if (familyModel != null) {
            // A null name array is replaced with an empty one so the spinner adapter gets a real
            // array; with no names nothing can be selected and currentGateway stays -1.
            String[] gatewayNames = FamilyManager.getFamilyManager().getGatewayNames();
            if (gatewayNames == null) {
                gatewayNames = new String[0];
            }
            currentGateway = -1;
            View view = LayoutInflater.from(getView()).inflate(R.layout.layout_choose_linkgateway, null);
            Spinner sp = (Spinner) view.findViewById(R.id.spGateway);
            ArrayAdapter arrayAdapter = new ArrayAdapter(getView(), android.R.layout.simple_spinner_item, gatewayNames);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp.setAdapter(arrayAdapter);
            sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner position is later used as an index into the family's gateways
                    // list, so getGatewayNames has to list names in that same order.
                    currentGateway = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    currentGateway = -1;
                }
            });
            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                    .setTitle(R.string.linkage_gateway)
                    .setContentView(view)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // When no gateway is chosen, the toast asks for one and this branch
                            // does not dismiss the dialog.
                            if (currentGateway != -1) {
                                GatewayModel gatewayModel = FamilyManager.getFamilyManager().getCurrentFamily().gateways.get(currentGateway);
                                LinkageModel lm = new LinkageModel();
                                lm.gatewayModel = gatewayModel;
                                // The new linkage, tied to the chosen gateway, is stored on the
                                // current family before the add screen starts; the Intent carries
                                // no extras.
                                FamilyManager.getFamilyManager().getCurrentFamily().setToaddLinkage(lm);
                                Intent intent = new Intent(getView(), AddLinkageScenceActivity.class);
                                dialog.dismiss();
                                getView().startActivity(intent);
                            } else {
                                getView().showToast("请选择一个网关");
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, null);
            builder.create().show();
        } else {
            // With no family, the dialog offers the scan screen or waiting, and nothing is
            // changed.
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

    @Override
    public void addDeviceLinkage() {
        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        if (familyModel != null) {
            Intent intent = new Intent(getView(), TimerDevActivity.class);
            // Opens the timer device screen with the "linkage" extra set to 1.
            intent.putExtra("linkage", 1);
            getView().startActivity(intent);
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

    @Override
    public void notifyEmpty() {
        // The empty view shows when there is no current family or its Linkages list is empty, and
        // is hidden otherwise.
        if (FamilyManager.getFamilyManager().getCurrentFamily() != null) {
            if (FamilyManager.getFamilyManager().getCurrentFamily().Linkages.size() > 0) {
                getView().hideEmpty();
            } else {
                getView().showEmpty();
            }
        } else {
            getView().showEmpty();
        }

    }
}

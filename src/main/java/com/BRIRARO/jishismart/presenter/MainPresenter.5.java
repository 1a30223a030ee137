package com.BRIRARO.jishismart.presenter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.RoomAdapter;
import com.BRIRARO.jishismart.adapter.WifiScanAdapter;
import com.BRIRARO.jishismart.contract.MainContract;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.WifiModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.util.Chatter;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.Activity.ByApHotActivity;
import com.BRIRARO.jishismart.view.Activity.CameraConnectActivity;
import com.BRIRARO.jishismart.view.Activity.YKCodeAPIActivity;
import com.BRIRARO.jishismart.view.Activity.YKWifiConfigActivity;
import com.BRIRARO.jishismart.view.Activity.ZxingActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.BRIRARO.jishismart.widget.NormalDialog;
import java.util.List;

/**
 * Presenter for the main screen. It builds the plus-button popup menu and runs the dialog flows
 * behind each item.
 */
public class MainPresenter extends BasePresenter implements MainContract.Presenter, Chatter {
    private RoomAdapter roomAdapter;
    private int roomId;
    private String ssid;
    private int roomIndex = -1;

    @Override
    public void initPopupMenu(final PopupMenu popupMenu) {
        Menu menu = popupMenu.getMenu();
        menu.add(Menu.NONE, 1, Menu.NONE, getView().getString(R.string.menu_plus_qr_code));
        menu.add(Menu.NONE, 2, Menu.NONE, getView().getString(R.string.menu_plus_add_camera));
        menu.add(Menu.NONE, 3, Menu.NONE, getView().getString(R.string.popmenu_3));
        menu.add(Menu.NONE, 4, Menu.NONE, getView().getString(R.string.menu_plus_add_yk));
        menu.add(Menu.NONE, 5, Menu.NONE, getView().getString(R.string.menu_plus_drag));


        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case 1://二维码添加
                        toActivity(ZxingActivity.class, 2);
                        break;

                    case 2:
                        // Adding a camera needs at least one family and ownership of the current
                        // family. With no family, the user is offered the scanner to create or
                        // join one; a family the user does not own gets the no-permission dialog.
                        if (FamilyManager.getFamilyManager().familyList.size() > 0) {
                        if (FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily) {
                        MAlertDialog.Builder Menth_builder = new MAlertDialog.Builder(getView());
                        View view_Menth = getView().getLayoutInflater().inflate(R.layout.layout_add_camera_menth, null);
                        Button btn_by_net = view_Menth.findViewById(R.id.btn_by_net);
                        Button btn_no_net = view_Menth.findViewById(R.id.btn_no_net);
                        final Button btn_hot_net = view_Menth.findViewById(R.id.btn_hotPoint);
                        Menth_builder.setContentView(view_Menth);
                        Menth_builder.setTitle(R.string.add_camera_mode);
                        Menth_builder.setCanceledOnTouchOutside(true);
                        final MAlertDialog dialog = Menth_builder.create();
                        dialog.show();
                        // Each of the three mode buttons closes the mode dialog before opening its
                        // own flow, so only one flow's dialogs are on screen at a time.
                        btn_by_net.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                addCameraBynet(false);
                            }
                        });
                        btn_no_net.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                final Tools tools = new Tools();
                                // Both a 5 GHz network and no Wi-Fi at all show the same
                                // connect_2_4G prompt. Only a 2.4 GHz connection continues to the
                                // SSID and password entry.
                                if (tools.isWIFIConnect(getView())) {
                                    if (tools.is5GWIFI(getView())) {
                                        final NormalDialog dialog3 = new NormalDialog(getView());
                                        dialog3.setTitle(R.string.prompt);
                                        dialog3.setContentStr(R.string.connect_2_4G);
                                        dialog3.showPromptDialog();
                                    } else {
                                        WifiInfo wifiInfo = tools.getCurWifi(getView());
                                        ssid = wifiInfo.getSSID();
                                        // WifiInfo.getSSID wraps a UTF-8 SSID in double quotes.
                                        // The quotes are stripped only when both the first and
                                        // last characters are quotes, so "\"Home\"" becomes "Home"
                                        // and an unquoted name is left as it is. The check reads
                                        // the first character, so it assumes getSSID returned at
                                        // least one character.
                                        if ("\"".equals(ssid.substring(0, 1)) && "\"".equals(ssid.substring(ssid.length() - 1, ssid.length()))) {
                                            ssid = ssid.substring(1, ssid.length() - 1);
                                        }
                                        View input_wifi = getView().getLayoutInflater().inflate(R.layout.layout_camera_connect_wifi, null);
                                        final MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
                                        builder.setContentView(input_wifi);
                                        builder.setTitle(R.string.cameara_connect_wifi);
                                        TextView wifi_ssid = input_wifi.findViewById(R.id.wifi_ssid);
                                        final EditText wifi_pass = input_wifi.findViewById(R.id.wifi_pass);
                                        wifi_ssid.setText(ssid);
                                        builder.setPositiveButton(R.string.btn_next, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // An empty password keeps the user on this dialog
                                                // with an error shown.
                                                if (!"".equals(wifi_pass.getText().toString()) && wifi_pass.getText().toString() != null) {
                                                    dialog.dismiss();
                                                    final MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
                                                    builder.setMessage(R.string.camear_ready_ok);
                                                    builder.setTitle(R.string.camera_ok);
                                                    builder.setPositiveButton(R.string.btn_next, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            final MAlertDialog.Builder build = new MAlertDialog.Builder(getView());
                                                            View view_send_wave = getView().getLayoutInflater().inflate(R.layout.activity_send_sound_wave_guide, null);
                                                            build.setContentView(view_send_wave);
                                                            build.setTitle(R.string.wait_connect);
                                                            final MAlertDialog d2 = build.create();
                                                            d2.show();
                                                            Button next_btn = view_send_wave.findViewById(R.id.send_wave);
                                                            next_btn.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    // The password is read from the first dialog's
                                                                    // EditText at this last click, not when Next was
                                                                    // pressed. The dismissed view still holds the text,
                                                                    // so edits made before the first Next are what gets
                                                                    // sent.
                                                                    final String wifipass = wifi_pass.getText().toString();
                                                                    d2.dismiss();
                                                                    Bundle wifi_data = new Bundle();
                                                                    wifi_data.putString("wifi_ssid", ssid);
                                                                    wifi_data.putString("wifi_pass", wifipass);
                                                                    Intent i = new Intent(getView(), CameraConnectActivity.class);
                                                                    i.putExtra("wifi_ssid", ssid);
                                                                    i.putExtra("wifi_pass", wifipass);
                                                                    // The camera activity is started for a result with
                                                                    // request code 30001. Whatever handles the result
                                                                    // must match this number.
                                                                    getView().startActivityForResult(i, 30001);
                                                                }
                                                            });

                                                        }
                                                    });
                                                    builder.setNegativeButton(R.string.not_listen_voice, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                             dialog.dismiss();
                                                             MAlertDialog.Builder bl = new MAlertDialog.Builder(getView());
                                                             View view_no_voice = getView().getLayoutInflater().inflate(R.layout.dialog_no_listen, null);
                                                             TextView txKnow = view_no_voice.findViewById(R.id.tx_know);
                                                             bl.setContentView(view_no_voice);
                                                             bl.setTitle(R.string.not_listen_voice);
                                                             final MAlertDialog d = bl.create();
                                                             d.show();
                                                             txKnow.setOnClickListener(new View.OnClickListener() {
                                                                 @Override
                                                                 public void onClick(View v) {
                                                                     d.dismiss();
                                                                     // This builds a fresh dialog from the same "camera
                                                                     // ready" builder. After reading the no-voice help,
                                                                     // the user returns to the ready prompt instead of
                                                                     // leaving the flow.
                                                                     builder.create().show();
                                                                 }
                                                             });

                                                        }
                                                    });
                                                    // The first-level Next closes the SSID/password
                                                    // dialog only when the password is non-empty.
                                                    // Otherwise it sets an error on the field.
                                                    builder.create().show();
                                                } else {
                                                    wifi_pass.setError(getView().getString(R.string.wifi_pass_null));
                                                }
                                            }
                                        });
                                        builder.setNegativeButton(R.string.btn_cancel, null);
                                        builder.create().show();
                                    }
                                } else {
                                    final NormalDialog dialog3 = new NormalDialog(getView());
                                    dialog3.setTitle(R.string.prompt);
                                    dialog3.setContentStr(R.string.connect_2_4G);
                                    dialog3.showPromptDialog();
                                }
                            }
                        });
                        btn_hot_net.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                final  MAlertDialog.Builder builder  = new MAlertDialog.Builder(getView());
                                View view = getView().getLayoutInflater().inflate(R.layout.layout_hot_net_ready, null);
                                TextView tv_no_voice = view.findViewById(R.id.tv_no_voice);
                                // The text is underlined so it reads as a tappable link. Tapping
                                // it opens the same no-voice help as the other flow, but this help
                                // does not reopen anything when closed.
                                tv_no_voice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                                Button btn_listen_voice = view.findViewById(R.id.btn_notice_next);
                                builder.setTitle(R.string.camera_ok).setContentView(view);
                                final Dialog dialog1 = builder.create();
                                dialog1.show();
                                // The hot-spot help dialog only closes itself and leaves the ready
                                // dialog open underneath.
                                tv_no_voice.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        MAlertDialog.Builder bl = new MAlertDialog.Builder(getView());
                                        View view_no_voice = getView().getLayoutInflater().inflate(R.layout.dialog_no_listen, null);
                                        TextView txKnow = view_no_voice.findViewById(R.id.tx_know);
                                        bl.setContentView(view_no_voice);
                                        bl.setTitle(R.string.not_listen_voice);
                                        final MAlertDialog d = bl.create();
                                        d.show();
                                        txKnow.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                d.dismiss();
                                            }
                                        });
                                    }
                                });
                                btn_listen_voice.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Connection to Wi-Fi is checked before anything else. The
                                        // configure dialog below needs a current network to list
                                        // and choose from.
                                        Tools tools = new Tools();
                                        //先判断手机是否已经连接wifi
                                        if (!tools.isWIFIConnect(getView())) {
                                            final NormalDialog dialog = new NormalDialog(getView());
                                            dialog.setTitle(R.string.prompt);
                                            dialog.setContentStr(R.string.connect_2_4G);
                                            dialog.showPromptDialog();
                                        } else {
                                            // The ready dialog is dismissed only once the phone is
                                            // on Wi-Fi. Without Wi-Fi it stays open behind the
                                            // 2.4G prompt so the user can retry.
                                            dialog1.dismiss();
                                            View confirView = getView().getLayoutInflater().inflate(R.layout.layout_camera_configure, null);

                                            String[] roomNames = FamilyManager.getFamilyManager().getRoomNames();
                                            // A null from getRoomNames is replaced with an empty
                                            // array so the adapter always has an array to show. In
                                            // that case the spinner is simply empty.
                                            if(roomNames == null) roomNames = new String[0];
                                            // This adapter shadows the roomAdapter field, which
                                            // this method leaves untouched.
                                            final ArrayAdapter<String> roomAdapter = new ArrayAdapter<String>(getView(),android.R.layout.simple_spinner_item,roomNames);
                                            roomAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                            final Spinner spDeviceRoom = confirView.findViewById(R.id.spDeviceRoom);
                                            spDeviceRoom.setAdapter(roomAdapter);
                                            // The index is reset on every opening of the configure
                                            // dialog so a room chosen in an earlier run does not
                                            // carry over. A Spinner with items reports its first
                                            // position once laid out, which replaces the -1. With
                                            // no rooms, no selection is reported and -1 is what
                                            // reaches getRoomIdByIndex.
                                            roomIndex = -1;
                                            spDeviceRoom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                    roomIndex = position;
                                                }
                                                @Override
                                                public void onNothingSelected(AdapterView<?> parent) {}
                                            });

                                            final AutoCompleteTextView etWifi = confirView.findViewById(R.id.etWifi);
                                            final EditText etWifiPd = confirView.findViewById(R.id.et_wifi_Password);
                                            final EditText etDevicePd = confirView.findViewById(R.id.et_camear_Password);
                                            final EditText etDeviceName = confirView.findViewById(R.id.et_camear_name);
                                            Button btn_next = confirView.findViewById(R.id.btn_camera_next);
                                            MAlertDialog.Builder builder1 = new MAlertDialog.Builder(getView());
                                            builder1.setTitle("配置摄像头");
                                            builder1.setContentView(confirView);
                                            final Dialog dialogConfigure = builder1.create();
                                            // A one-element array lets the list-click handler
                                            // below write a value that the Next handler can read,
                                            // because captured locals must be effectively final.
                                            // It stays 0 when the SSID is typed by hand rather
                                            // than picked from the scan list.
                                            final int[] ssid_type = new int[1];
                                            dialogConfigure.show();
                                            etWifi.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    final MAlertDialog.Builder build = new MAlertDialog.Builder(getView());
                                                    View wifiView = getView().getLayoutInflater().inflate(R.layout.layout_wifi_list, null);
                                                    ListView lvWifi = wifiView.findViewById(R.id.wifi_list);
                                                    // The tools instance from the enclosing click is
                                                    // reused. The list is whatever getWifiList returns
                                                    // when the field is tapped, and nothing refreshes it
                                                    // while the list dialog is open.
                                                    List<WifiModel> wifis = tools.getWifiList(getView(), false);
                                                    final WifiScanAdapter adapter = new WifiScanAdapter(getView(), wifis);
                                                    lvWifi.setAdapter(adapter);
                                                    build.setContentView(wifiView);
                                                    build.setTitle("Wifi列表");
                                                    final Dialog dialog2 = build.create();
                                                    dialog2.show();
                                                    lvWifi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                        @Override
                                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                            dialog2.dismiss();
                                                            WifiModel wifiModel = adapter.getItem(position);
                                                            // The network type comes from the chosen scan entry
                                                            // and is sent as wifi_type. If the SSID text is
                                                            // edited afterwards, the type still belongs to the
                                                            // last picked entry.
                                                            ssid_type[0] = wifiModel.getSsid_type();
                                                            etWifi.setText(wifiModel.getWifiName());
                                                        }
                                                    });
                                                }
                                            });

                                            btn_next.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    String wifi_ssid = etWifi.getText().toString().trim();
                                                    String wifi_pd = etWifiPd.getText().toString().trim();
                                                    // The device password is generated here, not read
                                                    // from etDevicePd, so the empty and too-simple
                                                    // checks below test the generated value. Whatever
                                                    // the user types into the device password field is
                                                    // never sent.
                                                    String deivce_pd = new Tools().getStringRandom();
                                                    String device_name = etDeviceName.getText().toString().trim();
                                                    //判断是否连接了2.4G
                                                    if (tools.is5GWIFI(getView(),wifi_ssid)) {
                                                        etWifi.setError(getView().getString(R.string.connect_2_4G));
                                                    } else if (wifi_ssid.equals("")) {
                                                        etWifi.setError("Wifi为空");
                                                    } else if (wifi_pd.equals("")) {
                                                        etWifiPd.setError(getView().getString(R.string.wifi_pass_null));
                                                    } else if (deivce_pd.equals("")) {
                                                        etDevicePd.setError("设备密码为空");
                                                    } else if (deivce_pd.matches("^[A-Z0-9]{1,5}") || deivce_pd.matches("^[a-z0-9]{1,5}") || tools.isNumeric(deivce_pd)) {
                                                        etDevicePd.setError(getView().getString(R.string.pass_too_simple));
                                                    } else if(device_name.equals("")) {
                                                        etDeviceName.setError("设备名称为空");
                                                    } else {
                                                        dialogConfigure.dismiss();
                                                        Intent intentwifi = new Intent(getView(), ByApHotActivity.class);
                                                        intentwifi.putExtra("wifi_name", wifi_ssid);
                                                        intentwifi.putExtra("wifi_pd", wifi_pd);
                                                        intentwifi.putExtra("wifi_type", ssid_type[0]);
                                                        intentwifi.putExtra("device_pd", deivce_pd);
                                                        intentwifi.putExtra("device_name", device_name);
                                                        // The room is resolved at submit time from the last
                                                        // reported spinner position. This local shadows the
                                                        // roomId field, which is left unchanged.
                                                        int roomId = FamilyManager.getFamilyManager().getCurrentFamily().getRoomIdByIndex(roomIndex);
                                                        intentwifi.putExtra("roomId", roomId);
                                                        getView().startActivity(intentwifi);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                        } else {
                            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                    .setTitle(R.string.no_permission)
                                    .setMessage(R.string.cant_edit_family)
                                    .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(R.string.btn_cancel, null);
                            builder.create().show();
                        }
                        } else {
                            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                    .setTitle(R.string.have_no_family)
                                    .setMessage(R.string.create_or_join_family)
                                    .setPositiveButton(R.string.btn_scan, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            getView().startActivity(new Intent(getView(),ZxingActivity.class));
                                        }
                                    }).setNegativeButton(R.string.btn_wait, null);
                            builder.create().show();
                        }
                        break;
                    case 3:

                        // Unlike items 4 and 5, this branch reads getCurrentFamily without a null
                        // check. releaseMonitor runs before the config activity starts.
                        if (FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily) {
                            releaseMonitor();
                            toActivity(YKWifiConfigActivity.class);
                        } else {
                            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                    .setTitle(R.string.no_permission)
                                    .setMessage(R.string.cant_edit_family)
                                    .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(R.string.btn_cancel, null);
                            builder.create().show();
                        }
                        break;
                    case 4://代码配网

                        // Item 4 tests for a current family first, then ownership. With no family
                        // it offers the scanner.
                        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
                        if (familyModel != null) {
                            if (FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily) {
                                // releaseMonitor is called before leaving for the code-based
                                // pairing screen, in the same order as item 3.
                                releaseMonitor();
                                toActivity(YKCodeAPIActivity.class);
                            } else {
                                MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                        .setTitle(R.string.no_permission)
                                        .setMessage(R.string.cant_edit_family)
                                        .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).setNegativeButton(R.string.btn_cancel, null);
                                builder.create().show();
                            }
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
                                    }).setNegativeButton(R.string.btn_wait, null);
                            builder.create().show();
                        }

                        break;
                    case 5://拖拽提示

                        // Drag mode is only offered for a current family the user owns.
                        if (FamilyManager.getFamilyManager().getCurrentFamily() != null) {
                            if (FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily) {
                                MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                        .setTitle(R.string.remind_msg)
                                        .setMessage(R.string.drag_hint)
                                        .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Turns on dragging in the device grid and swaps the
                                                // header controls. The plus text and cancel text
                                                // appear, and the menu and plus icons hide until
                                                // drag mode is left.
                                                getView().getRoomsFragment().gvDevices.changeDrage(true);
                                                getView().getRoomsFragment().ivPlus_text.setVisibility(View.VISIBLE);
                                                getView().getRoomsFragment().ivPlus_cancel_text.setVisibility(View.VISIBLE);
                                                getView().getRoomsFragment().ivMenu.setVisibility(View.GONE);
                                                getView().getRoomsFragment().ivPlus.setVisibility(View.GONE);
                                            }
                                        }).setNegativeButton(R.string.btn_cancel, null);
                                builder.create().show();
                            } else {
                                MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                        .setTitle(R.string.no_permission)
                                        .setMessage(R.string.cant_edit_family)
                                        .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).setNegativeButton(R.string.btn_cancel, null);
                                builder.create().show();
                            }
                        } else {
                            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                    .setTitle(R.string.have_no_family)
                                    .setMessage(R.string.create_or_join_family)
                                    .setPositiveButton(R.string.btn_scan, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            getView().startActivity(new Intent(getView(),ZxingActivity.class));
                                        }
                                    }).setNegativeButton(R.string.btn_wait, null);
                            builder.create().show();
                        }
                        break;

                    default:break;
                }
                // Returning false reports the click as not consumed, even for the handled ids 1 to
                // 5.
                return false;
            }
        });

    }

}

/*
 * Presenter behind the camera list screen: it groups the current family's cameras by room into
 * Category entries shown through a ListAdapter, and opens a per-camera menu for moving rooms,
 * renaming, changing the password, deleting, reversing the image, network settings, recordings,
 * firmware update and device time. Requests to a camera go through P2PHandler, and replies arrive
 * later as system broadcasts handled by broadcastReceiver or as EventBus messages handled by
 * onEventMainThread, so registerBroadcast must run before any reply is expected and
 * unregisterBroadcast must pair with it. Server calls run on AsyncTasks or plain threads, and on
 * success they update the in-memory model, the local database through DaoHelper and the list.
 * Fields such as camera_id, camera_pass, cameraModel, Init_new, the wheels and the dialog views
 * carry state from a menu action to the later broadcast or event that completes it.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.DateNumericAdapter;
import com.BRIRARO.jishismart.adapter.ListAdapter;
import com.BRIRARO.jishismart.adapter.ViewHolder;
import com.BRIRARO.jishismart.contract.CameraContract;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.greendao.model.CameraInfo;
import com.BRIRARO.jishismart.greendao.model.RoomInfo;
import com.BRIRARO.jishismart.model.CameraModel;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.RoomModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.util.Category;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.util.Utils;
import com.BRIRARO.jishismart.view.Activity.CameraActivity;
import com.BRIRARO.jishismart.view.Fragment.NetControlFrag;
import com.BRIRARO.jishismart.view.Fragment.RecordVedioFragment;
import com.BRIRARO.jishismart.widget.CircleProgressView;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.BRIRARO.jishismart.widget.OnWheelScrollListener;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;
import com.BRIRARO.jishismart.widget.T;
import com.BRIRARO.jishismart.widget.WheelView;
import com.p2p.core.P2PHandler;
import com.p2p.core.utils.DelayThread;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraPresenter extends BasePresenter implements CameraContract.Presenter {
	private FragmentManager fmcamera;
	private FragmentTransaction ftx;
	/**
	 * Set each time a camera's menu opens and read later by showupdate and showupdateing, which
	 * are reached only through update broadcasts and carry no camera of their own.
	 */
	private String camera_pass;
	private String camera_id;
	/**
	 * Holds one Category per room of the current family; it is cleared and refilled in place
	 * rather than replaced, because listAdapter keeps this same list reference.
	 */
	private List<Category> listCameras = new ArrayList<Category>();
	private ListAdapter listAdapter;
    private TextView devcie_time;
    /**
     * Written on the DelayThread worker when the time dialog is confirmed, and shown in
     * devcie_time once RET_SET_TIME reports success.
     */
    private String modify_time;
    private CircleProgressView mCircleProgressView;
    private ProgressBar time_progress;
	private Button update_cancel_btn;
	/**
	 * Camera of the most recently opened menu; the move-room dialog and the password-change
	 * completion event both read it after the menu is gone.
	 */
	private CameraModel cameraModel;
	/**
	 * Request body for saveRoomDev; it is built on the main thread and read by the worker thread
	 * started right after it.
	 */
	private JSONObject jsonSave;
	private boolean wheelScrolled = false;
    /**
     * Kept as fields so updateTimeStatus and the time dialog's OK handler can read the wheels
     * after the click handler that created them has returned.
     */
    private WheelView Year,Month,Day,Hour,Min;
    private MAlertDialog updateDialog;
	/**
	 * Plain new password kept between editPass and the SET_CAMERA_PASSWORD_COMPLETE event, where
	 * it is sent to the server and stored on the camera model.
	 */
	private String Init_new;

	@Override
	public CameraActivity getView() {
		return (CameraActivity)super.getView();
	}

	@Override
	public void initCamera() {
		// Builds one Category per room in the family's room order, each titled with the room name
		// and holding that room's cameras; with no current family the list stays empty.
		FamilyModel currentFamily = FamilyManager.getFamilyManager().getCurrentFamily();
		if (currentFamily != null) {
			for (RoomModel roomModel : currentFamily.rooms) {
				Category<CameraModel> categoryRoom = new Category<>(roomModel.name);
				for (CameraModel camera : roomModel.cameras) {
					categoryRoom.addItem(camera);
				}
				listCameras.add(categoryRoom);
			}
		}
		// The adapter is created even without a current family so later broadcasts can refresh it.
		listAdapter = new ListAdapter(getView(), listCameras,
					R.layout.lv_item) {
				@Override
				public void convert(ViewHolder helper, Object item) {
					TextView tvName = helper.getView(R.id.tvItem);
					ImageView ivImg = helper.getView(R.id.ivImg);
					ivImg.setImageResource(R.mipmap.iv_camera);
					CameraModel cameraModel = (CameraModel) item;
					tvName.setText(cameraModel.name);
				}
			};
		// The view receives the adapter and the click listener, and notifyEmpty then chooses
		// between the empty view and the list.
		getView().setListAdapter(listAdapter);
		getView().setOnItemClickListener(mOnItemClick);
		notifyEmpty();
	}

	@Override
	public void refreshCamera() {
		// The refresh is indirect: only a message is posted, and the list is rebuilt when the
		// GET_CAMERA_COMPLETE broadcast arrives in broadcastReceiver.
		EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_CAMERA"));
	}

	@Override
	public void initRefreshLayout() {
		PullToRefreshLayout.OnRefreshListener onRefreshListener = new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// A pull with no current family requests nothing.
				FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
				if (familyModel != null) {
					refreshCamera();
				}
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

			}
		};
		getView().setOnRefreshListener(onRefreshListener);
	}

	private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			// Only the owner of the current family gets the management menu; anyone else gets the
			// no-permission dialog in the else branch.
			if (FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily) {
				cameraModel = (CameraModel) listAdapter.getItem(position);
				MAlertDialog.Builder dialog = new MAlertDialog.Builder(getView());
				final LayoutInflater inflater = getView().getLayoutInflater();
				View v = inflater.inflate(R.layout.device_menu, null);
				Button btnMoveRoom = (Button) v.findViewById(R.id.btnMoveRoom);
				Button btn_updatename = (Button) v.findViewById(R.id.btn_updatename);
				Button btn_updatepass = (Button) v.findViewById(R.id.btn_updatepass);
				Button btn_delete = (Button) v.findViewById(R.id.btn_delete);

				Button btn_revese_img = (Button) v.findViewById(R.id.btn_reverse);
				Button btn_net_set = (Button) v.findViewById(R.id.btn_net_set);

				Button btn_record = (Button) v.findViewById(R.id.btn_record);
				Button btn_update = (Button) v.findViewById(R.id.btn_update_device);

                Button btn_time_set = (Button) v.findViewById(R.id.btn_update_time);

				dialog.setContentView(v);
				dialog.setTitle(getView().getString(R.string.btn_manage_camera));
				dialog.setCanceledOnTouchOutside(true);
				final MAlertDialog menuDialog = dialog.create();
				menuDialog.setTitle(getView().getString(R.string.edit_camera_title));
				menuDialog.show();
				// Same item as the cameraModel field, but held in a final local so each button
				// handler below keeps this camera even if another menu later changes the field.
				final CameraModel camera = (CameraModel) listAdapter.getItem(position);
				// Copied into fields for the firmware update dialogs, which are opened from
				// broadcast handling and have no access to this local.
				camera_id = String.valueOf(camera.cameraId);
				camera_pass = camera.password;
				btnMoveRoom.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						menuDialog.dismiss();
						View view1 = LayoutInflater.from(getView()).inflate(R.layout.fragment_select_family, null);
						Spinner spinner = (Spinner) view1.findViewById(R.id.spinnerFamily);
						// A null result becomes an empty array so the spinner adapter still gets a
						// valid list.
						String[] roomNames = FamilyManager.getFamilyManager().getRoomNames();
						if (null == roomNames) {
							roomNames = new String[0];
						}
						ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getView(), android.R.layout.simple_spinner_item, roomNames);
						arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner.setAdapter(arrayAdapter);
						// Preselects the camera's current room; the selection listener below
						// copies any chosen index into the shared roomPosition field, which the OK
						// handler reads.
						if (cameraModel.room != null) {
							int position = FamilyManager.getFamilyManager().getRoomPositionById(cameraModel.room.id);
							spinner.setSelection(position);
						}
						spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								roomPosition = position;
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {

							}
						});
						MAlertDialog.Builder builderMove = new MAlertDialog.Builder(getView())
								.setTitle(R.string.select_room)
								.setContentView(view1)
								.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// A camera with no room always moves; a camera whose
										// current room index equals the chosen index is left as it
										// is.
										boolean doMove = true;
										final RoomModel sourceRoom = cameraModel.room;
										if (cameraModel.room != null) {
											if (roomPosition == FamilyManager.getFamilyManager().getRoomPositionById(cameraModel.room.id)) {
												doMove = false;
											} else {
												doMove = true;
											}
										}
										if (doMove) {
											// roomPosition indexes the family's rooms list, so
											// this relies on getRoomNames listing rooms in the
											// same order as that list.
											final RoomModel targetRoom = FamilyManager.getFamilyManager().getCurrentFamily().rooms.get(roomPosition);
											// The server, local model, preferences, database and
											// list are updated only when the target room accepts
											// the camera. Otherwise a duplicate-name message is shown.
											boolean doAdded = targetRoom.addCamera(cameraModel);
											// The server removes the camera from its old room on a
											// worker thread, and only when the target room
											// accepted it and an old room exists.
											if (doAdded && sourceRoom != null) {
												new Thread(new Runnable() {
													@Override
													public void run() {
														NetManager.getNetManager().removeRoomCamera(sourceRoom.id, cameraModel.cameraId);
													}
												}).start();
											}
											// Produces a body like
											// {"room_id":3,"camera_id":[1234]}; the array is
											// attached before it is filled, which still works
											// because the object holds the array itself and not a
											// snapshot of it.
											try {
												jsonSave = new JSONObject();
												jsonSave.put("room_id", targetRoom.id);
												JSONArray cameraId = new JSONArray();
												jsonSave.put("camera_id", cameraId);
												cameraId.put(cameraModel.cameraId);
											} catch (JSONException e) {
												e.printStackTrace();
											}
											if (doAdded) {
												new Thread(new Runnable() {
													@Override
													public void run() {
														NetManager.getNetManager().saveRoomDev(jsonSave);
													}
												}).start();
												// After the server save starts, the preferences map
												// the camera to its new room, listeners are told a
												// camera was added, the database room rows are
												// rewritten, and the list is rebuilt from the
												// updated model.
												SPManager.getSPManager().setCameraRoomId(getView(), cameraModel.cameraId, targetRoom.id);
												EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartADD_CAMERA_COMPLETE"));
												// Passing -1 tells setDBAfterMoveRoom that there is
												// no source room row to edit.
												setDBAfterMoveRoom(sourceRoom != null ? sourceRoom.id : -1,targetRoom.id, String.valueOf(cameraModel.cameraId));
												refreshRooms();
											} else {
												getView().showToast(getView().getString(R.string.same_name_device_already));
											}
										}
									}
								})
								.setNegativeButton(R.string.btn_cancel, null);
						builderMove.create().show();
					}
				});

				btn_updatename.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg) {

						menuDialog.dismiss();
						final MAlertDialog.Builder NameDialog = new MAlertDialog.Builder(getView());
						View NameView = getView().getLayoutInflater().inflate(R.layout.layout_edit_camera, null);
						final EditText cameraname = (EditText) NameView.findViewById(R.id.btn_editename);
						cameraname.setText(camera.name);
						// Places the cursor after the existing name so typing appends to it.
						cameraname.setSelection(camera.name.length());
						NameDialog.setContentView(NameView);
						NameDialog.setTitle(getView().getString(R.string.edit_camera_title));
						Tools tools = new Tools();
						tools.setEditTextInhibitInputSpeChat(getView(), cameraname);
						NameDialog.setPositiveButton(getView().getString(R.string.OK),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// An empty name is refused with a toast; otherwise UpdateCamera
								// sends the new name and updates the model only if the server
								// reports success.
								if (!"".equals(cameraname.getText().toString())) {
									new UpdateCamera(camera.cameraId,cameraname.getText().toString(), camera).execute();
									dialog.dismiss();
								} else {
									getView().showToast(getView().getString(R.string.camera_name_empty));
								}
							}
						});
						NameDialog.setNegativeButton(getView().getString(R.string.btn_cancel), null);
						NameDialog.create().show();
					}
				});

				btn_updatepass.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						menuDialog.dismiss();
						final MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
						final View modifyview = getView().getLayoutInflater().inflate(R.layout.layout_modify_password, null);
						builder.setContentView(modifyview);
						builder.setTitle(getView().getString(R.string.update_pass))
								.setPositiveButton(getView().getString(R.string.OK),new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int id) {
										final EditText oldpass = (EditText) modifyview.findViewById(R.id.edit_oldpass);
										EditText ensurepass=(EditText) modifyview.findViewById(R.id.edit_enturepass);
										final EditText passWard = (EditText) modifyview.findViewById(R.id.edit_newpass);
										// The length check runs on the untrimmed text, while the
										// match check and the value sent are trimmed, so spaces
										// count toward the six-character minimum.
										if (passWard.getText().length() < 6) {
											passWard.setError(getView().getString(R.string.password_length_incorrect));
										} else {
											if (passWard.getText().toString().trim().equals(ensurepass.getText().toString().trim())) {
												dialog.dismiss();
												// A password that Tools judges too simple needs a
												// second confirmation before editPass runs; any
												// other password goes straight to editPass.
												if (new Tools().isSimplePass(passWard.getText().toString().trim())){
													final MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
															.setTitle(R.string.pass_too_simple)
															.setMessage(R.string.pass_too_simple_desc)
															.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialogInterface, int i) {
																	dialogInterface.dismiss();
																	editPass(camera, oldpass.getText().toString().trim(), passWard.getText().toString().trim());
																}
															})
															.setNegativeButton(R.string.btn_cancel, null);
													builder.create().show();
												}else {
													editPass(camera, oldpass.getText().toString().trim(), passWard.getText().toString().trim());
												}
											} else {
												ensurepass.setError(getView().getString(R.string.password_not_confirm));
											}
										}
									}
								});
						builder.setNegativeButton(com.BRIRARO.jishismart.R.string.btn_cancel, null);
						builder.create().show();
					}
				});

				btn_delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						menuDialog.dismiss();
						MAlertDialog.Builder builder = new com.BRIRARO.jishismart.widget.MAlertDialog.Builder(getView());
						getView().getLayoutInflater();
						builder.setTitle(getView().getString(R.string.dialog_delete))
								.setMessage(R.string.ensure_delete_camera)
								.setPositiveButton(getView().getString(R.string.OK),new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,int id) {
										// Deletion starts only after confirmation, and
										// DeleteCamera updates the list and storage only when the
										// server answers success.
										new DeleteCamera(camera.cameraId).execute();
										dialog.dismiss();
									}
								});
						builder.setNegativeButton(getView().getString(R.string.btn_cancel), null);
						builder.create().show();
					}
				});

				btn_revese_img.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v){
						menuDialog.dismiss();
						MAlertDialog.Builder builder = new com.BRIRARO.jishismart.widget.MAlertDialog.Builder(getView());
            			builder.setTitle(getView().getString(R.string.dialog_reverse_image));
            			builder.setMessage(getView().getString(R.string.dialog_ensure_reverse));
						builder.setPositiveButton(getView().getString(R.string.OK), new DialogInterface.OnClickListener() {
            				@Override
            				public void onClick(DialogInterface dialog, int which) {
            					dialog.dismiss();
            					// The local flag is flipped first, and the new state is then sent
            					// to the camera as 1 for reversed or 0 for normal.
            					camera.setReserveImg(!camera.getReserveImg());
                                P2PHandler.getInstance().setImageReverse(String.valueOf(camera.cameraId),P2PHandler.getInstance().EntryPassword(camera.password),camera.getReserveImg() ? 1:0);
            				}
            			});
            		builder.setNegativeButton(getView().getString(R.string.btn_cancel), null);
            		builder.create().show();
	    			}
				});

				btn_net_set.setOnClickListener(new View.OnClickListener()   {
    				@Override
    				public void onClick(View v){
						menuDialog.dismiss();
						Bundle camera_data = new Bundle();
						// Both fragments receive the password already passed through
						// EntryPassword, under the key Camera_pass, with the numeric id under
						// Camera_id.
						camera_data.putString("Camera_pass",P2PHandler.getInstance().EntryPassword(camera.password));
						camera_data.putInt("Camera_id", camera.cameraId);
						fmcamera = getView().getSupportFragmentManager();
						ftx = fmcamera.beginTransaction();

        				NetControlFrag NetSetFragment = new NetControlFrag();
						NetSetFragment.setArguments(camera_data);
        				// The network settings fragment is put on the back stack, so Back returns
        				// to the list; the recordings fragment below is not.
        				ftx.addToBackStack(null);
						ftx.replace(R.id.setting_fragment, NetSetFragment,"net");
        				ftx.commit();
    				}
				});

				btn_record.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						menuDialog.dismiss();

						// The list adapter is detached before the recordings fragment replaces the
						// settings container.
						getView().lvCamera.setAdapter(null);

						Bundle camera_data = new Bundle();
						camera_data.putString("Camera_pass",P2PHandler.getInstance().EntryPassword(camera.password));
						camera_data.putInt("Camera_id", camera.cameraId);

						RecordVedioFragment recordVedioFragment = new RecordVedioFragment();
						recordVedioFragment.setArguments(camera_data);

						fmcamera = getView().getSupportFragmentManager();
						ftx = fmcamera.beginTransaction();
						ftx.replace(R.id.setting_fragment, recordVedioFragment,"vedio");
						ftx.commit();
					}
				});

				btn_update.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						menuDialog.dismiss();
						getView().showLoading();
						// The loading indicator stays up until the ACK_RET_CHECK_DEVICE_UPDATE or
						// RET_CHECK_DEVICE_UPDATE broadcast clears it.
						P2PHandler.getInstance().checkDeviceUpdate(
								String.valueOf(camera.cameraId),
								P2PHandler.getInstance().EntryPassword(camera.password));
					}
				});

                btn_time_set.setOnClickListener(new View.OnClickListener(){


                    @Override
                    public void onClick(View v) {
						menuDialog.dismiss();
                        // The time request is sent before devcie_time and time_progress are
                        // assigned, but broadcasts are delivered on the main thread, which is busy
                        // with this click, so the RET_GET_TIME handler always sees the new views.
                        P2PHandler.getInstance().getDeviceTime(String.valueOf(camera.cameraId),
                                P2PHandler.getInstance().EntryPassword(camera.password));

						P2PHandler.getInstance().getNpcSettings(String.valueOf(camera.cameraId),
								P2PHandler.getInstance().EntryPassword(camera.password));

                        MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
                        final View time_view = getView().getLayoutInflater().inflate(R.layout.layout_dialog_time, null);
                        builder.setContentView(time_view);

                        devcie_time = (TextView) time_view.findViewById(R.id.tv_device_time);
                        time_progress = (ProgressBar) time_view.findViewById(R.id.progressBar_time);

                        final Calendar calendar = Calendar.getInstance();
                        int curYear =calendar.get(Calendar.YEAR);
                        Year = (WheelView) time_view.findViewById(R.id.date_year);
                        // The year wheel runs from 2015 to 2100, so an item index is the year
                        // minus 2015, e.g. 2025 is item 10.
                        DateNumericAdapter yearAdapter = new DateNumericAdapter(getView(), 2015,100+2000);
                        Year.setViewAdapter(yearAdapter);
                        Year.setCurrentItem(curYear-2015);
                        // Only the year and month wheels get the scroll listener, because only
                        // they change how many days the day wheel offers.
                        Year.addScrollingListener(scrollListener);
                        Year.setCyclic(true);


                       // Calendar.MONTH starts at 0, so it is raised to 1-12 here and lowered
                       // again for the wheel index; days are handled the same way, while hours and
                       // minutes start at 0 and map directly.
                       int curmonth =calendar.get(Calendar.MONTH)+1;
                        Month = (WheelView) time_view.findViewById(R.id.date_month);
                        DateNumericAdapter monthAdapter = new DateNumericAdapter(getView(), 1, 12);
                        Month.setViewAdapter(monthAdapter);
                        Month.setCurrentItem(curmonth-1);
                        Month.addScrollingListener(scrollListener);
                        Month.setCyclic(true);

                        int curday =calendar.get(Calendar.DAY_OF_MONTH);
                        Day = (WheelView) time_view.findViewById(R.id.date_day);
                        DateNumericAdapter dayAdapter = new DateNumericAdapter(getView(), 1, 31);
                        Day.setViewAdapter(dayAdapter);
                        Day.setCurrentItem(curday-1);
                        Day.addScrollingListener(scrollListener);
                        Day.setCyclic(true);

                        int curhour = calendar.get(Calendar.HOUR_OF_DAY);
                        Hour = (WheelView) time_view.findViewById(R.id.date_hour);
                        DateNumericAdapter hourAdapter = new DateNumericAdapter(getView(), 0, 23);
                        Hour.setViewAdapter(hourAdapter);
                        Hour.setCurrentItem(curhour);
                        Hour.setCyclic(true);

                        int curmin = calendar.get(Calendar.MINUTE);
                        Min = (WheelView) time_view.findViewById(R.id.date_min);
                        DateNumericAdapter minAdapter = new DateNumericAdapter(getView(), 0, 59);
                        Min.setViewAdapter(minAdapter);
                        Min.setCurrentItem(curmin);
                        Min.setCyclic(true);

                        builder.setTitle(R.string.set_time);
                        builder.setPositiveButton(getView().getString(R.string.OK),new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                time_progress.setVisibility(View.VISIBLE);
                                // A DelayThread with delay 0 moves the time conversion and the
                                // network call off the main thread; the result arrives as
                                // RET_SET_TIME or ACK_RET_SET_TIME.
                                DelayThread delayThread = new DelayThread(0, new DelayThread.OnRunListener() {

                                    @Override
                                    public void run() {
                                        // The year is passed as an offset from 2000: item 10
                                        // (2025) plus 15 gives 25, and month item 2 plus 1 gives
                                        // 3.
                                        modify_time = new Utils().convertDeviceTime(Year.getCurrentItem() + 15,
                                                Month.getCurrentItem() + 1, Day.getCurrentItem() + 1,
                                                Hour.getCurrentItem(), Min.getCurrentItem());
                                        P2PHandler.getInstance().setDeviceTime(String.valueOf(camera.cameraId),
                                                P2PHandler.getInstance().EntryPassword(camera.password), modify_time);
                                    }
                                });
                                delayThread.start();

                                dialog.dismiss();

                            }
                        });
                        builder.setNegativeButton(R.string.btn_cancel, null);
                        builder.create().show();
                    }
                });
			}else{
				MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
						.setTitle(R.string.no_permission)
						.setMessage(R.string.cant_edit_family)
						.setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.setNegativeButton(R.string.btn_cancel, null);
				builder.create().show();
			}
		}
	};


    OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {
            wheelScrolled = true;
            updateTimeStatus();
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            wheelScrolled = false;
            updateTimeStatus();
        }
    };
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Rebuilds the room categories the same way initCamera does, then stops the
			// pull-to-refresh and loading indicators and reselects the empty or list view.
			if (action.equals("com.BRIRARO.jishismartGET_CAMERA_COMPLETE")) {
                getView().refreshDone();
				getView().hideLoading();
				if (listCameras != null) {
					listCameras.clear();
				}
				FamilyModel currentFamily = FamilyManager.getFamilyManager().getCurrentFamily();
				if (currentFamily != null) {
					for (RoomModel roomModel : currentFamily.rooms) {
						Category<CameraModel> categoryRoom = new Category<>(roomModel.name);
						for (CameraModel camera : roomModel.cameras) {
							categoryRoom.addItem(camera);
						}
						listCameras.add(categoryRoom);
					}
				}
				listAdapter.notifyDataSetChanged();
				notifyEmpty();
			} else if(action.equals("com.BRIRARO.jishismart.RET_GET_TIME")) {
                String time = intent.getStringExtra("time");
                // This branch and the time branches below use devcie_time and time_progress, which
                // are assigned only when the time dialog is opened.
                devcie_time.setText(time);
                time_progress.setVisibility(View.GONE);
            } else if(action.equals("com.BRIRARO.jishismart.ACK_RET_GET_TIME")) {
                int result = intent.getIntExtra("result", -1);
                // Result 9999 is shown with the pass_error message and 9998 with
                // internet_exception; any other value leaves the progress bar showing until the
                // RET_GET_TIME reply hides it.
                if (result == 9999) {
                    time_progress.setVisibility(View.GONE);
					T.showLong(getView(), R.string.pass_error);
				} else if (result == 9998) {
                    time_progress.setVisibility(View.GONE);
					T.showLong(getView(), R.string.internet_exception);
				}
            } else if(action.equals("com.BRIRARO.jishismart.ACK_RET_SET_TIME")) {
				int result = intent.getIntExtra("result", -1);
				if (result == 9999) {
                    time_progress.setVisibility(View.GONE);
					T.showLong(getView(), R.string.pass_error);
				} else if (result == 9998) {
                    time_progress.setVisibility(View.GONE);
					T.showLong(getView(), R.string.internet_exception);
				}
            }else if(action.equals("com.BRIRARO.jishismart.RET_SET_TIME")) {
                int result = intent.getIntExtra("result", -1);
                // Result 0 shows the time that was sent; any other result clears the shown time
                // and reports an error.
                if(result == 0){
                    time_progress.setVisibility(View.GONE);
                    devcie_time.setText(modify_time);
					T.showLong(getView(), R.string.edit_success);
                } else{
                    time_progress.setVisibility(View.GONE);
                    devcie_time.setText("");
					T.showLong(getView(),R.string.operator_error);
				}
            }else if (action.equals("com.BRIRARO.jishismart.ACK_RET_CHECK_DEVICE_UPDATE")) {
				int result = intent.getIntExtra("result", -1);
				if (result == 9999) {
					getView().hideLoading();
					T.showLong(getView(), R.string.pass_error);
				} else if (result == 9998) {
					getView().hideLoading();
					T.showLong(getView(), R.string.internet_exception);
				}
			} else if (action.equals("com.BRIRARO.jishismart.RET_CHECK_DEVICE_UPDATE")) {
				int result = intent.getIntExtra("result", -1);
				intent.getStringExtra("cur_version");
				// Results handled: 54 reports already up to date, 58 another update in progress,
				// 72 shows the sd_have_soft message and then offers the update, 1 offers the
				// update, and -1 an unknown error; other values change nothing here.
				if (result == 54) {
					getView().hideLoading();
					T.showLong(getView(), R.string.lastest_version_already);
				} else if (result == 58) {
					getView().hideLoading();
					T.showLong(getView(), R.string.other_updating);
				} else if (result == 72) {
					getView().hideLoading();
					T.showLong(getView(), R.string.sd_have_soft);
					showupdate();
				} else if (result == -1) {
					getView().hideLoading();
					T.showLong(getView(), R.string.unknow_error);
				} else if (result == 1) {
					getView().hideLoading();
					showupdate();
				}
			} else if (action.equals("com.BRIRARO.jishismart.ACK_RET_DO_DEVICE_UPDATE")) {
				int result = intent.getIntExtra("result", -1);
				if (result == 9999) {
					getView().hideLoading();
					// updateDialog exists here because showupdate creates it immediately after
					// sending doDeviceUpdate, before any reply can be handled.
					updateDialog.dismiss();
					T.showLong(getView(), R.string.pass_error);
				} else if (result == 9998) {
					getView().hideLoading();
					updateDialog.dismiss();
					T.showLong(getView(), R.string.internet_exception);
				}
			} else if (action.equals("com.BRIRARO.jishismart.RET_DO_DEVICE_UPDATE")) {
				getView().hideLoading();
				int result = intent.getIntExtra("result", -1);
				int value = intent.getIntExtra("value", -1);
				// Result 65 closes the progress dialog as finished, result 1 carries a progress
				// value in the value extra, and any other result closes the dialog and shows an
				// error.
				if (result == 65) {
					updateDialog.dismiss();
					T.showLong(getView(), R.string.down_complete);
				} else if (result == 1) {
					Message msg = new Message();
					// The value is stored in the progress field and applied at once, and the
					// handler message applies the same value again when it is processed.
					progress = value;
					mCircleProgressView.setmCurrent(progress);
					msg.what = 0x11011000;
					mHandler.sendMessage(msg);
				} else {
					updateDialog.dismiss();
					// error text resources follow one another, offset by the result code
					T.showLong(getView(), 2131296806 + result);
				}
			} else if (action.equals("com.BRIRARO.jishismart.ACK_RET_CANCEL_DEVICE_UPDATE")) {
				int result = intent.getIntExtra("result", -1);
				if (result == 9999) {
					T.showLong(getView(), R.string.pass_error);
				} else if (result == 9998) {
					T.showLong(getView(), R.string.internet_exception);
				}
			} else if (action.equals("com.BRIRARO.jishismart.RET_CANCEL_DEVICE_UPDATE")) {
				int result = intent.getIntExtra("result", -1);
				if (result == -1) {
					getView().hideLoading();
					T.showLong(getView(), R.string.cancel_fail);
				} else {
					getView().hideLoading();
					T.showLong(getView(), R.string.cancel_update);
				}
			}
		}
	};
	private int progress = 0;
	/**
	 * Applies the latest stored progress to the circle view on the main thread for message
	 * 0x11011000; other message codes are ignored.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0x11011000:
				mCircleProgressView.setmCurrent(progress);
				break;
			}
		}
	};

	@Override
	public void registerBroadcast() {
		// These actions must match the ones tested in broadcastReceiver; an action left out here
		// is never delivered to it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.BRIRARO.jishismartGET_CAMERA_COMPLETE");
		intentFilter.addAction("com.BRIRARO.jishismart.RET_GET_TIME");
		intentFilter.addAction("com.BRIRARO.jishismart.RET_SET_TIME");
        intentFilter.addAction("com.BRIRARO.jishismart.ACK_RET_GET_TIME");
        intentFilter.addAction("com.BRIRARO.jishismart.ACK_RET_SET_TIME");
		intentFilter.addAction("com.BRIRARO.jishismart.ACK_RET_CHECK_DEVICE_UPDATE");
		intentFilter.addAction("com.BRIRARO.jishismart.RET_CHECK_DEVICE_UPDATE");
		intentFilter.addAction("com.BRIRARO.jishismart.ACK_RET_DO_DEVICE_UPDATE");
		intentFilter.addAction("com.BRIRARO.jishismart.RET_DO_DEVICE_UPDATE");
		intentFilter.addAction("com.BRIRARO.jishismart.ACK_RET_CANCEL_DEVICE_UPDATE");
		intentFilter.addAction("com.BRIRARO.jishismart.RET_CANCEL_DEVICE_UPDATE");
		getView().registerReceiver(broadcastReceiver, intentFilter);
		// EventBus registration goes with the receiver so onEventMainThread receives the
		// password-change results.
		EventBus.getDefault().register(this);
	}

	@Override
	public void unregisterBroadcast() {
		getView().unregisterReceiver(broadcastReceiver);
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(EventMessage eventMessage) {
		final String action = eventMessage.getAction();
		if (action.equals("com.BRIRARO.jishismartACK_SET_CAMERA_PASSWORD_COMPLETE")) {
			int result = eventMessage.get("result", 0);
			// Result 9997 leaves the loading indicator showing; every other result hides it and
			// shows a matching error, with unlisted codes reported as unknown errors.
			switch (result) {
				case 9996:
					getView().hideLoading();
					getView().showToast(R.string.permission_error);
					break;
				case 9997:
					break;
				case 9998:
					getView().hideLoading();
					getView().showToast(R.string.modifypass_error);
					break;
				case 9999:
					getView().hideLoading();
					getView().showToast(R.string.prepass_error);
					break;
				default:
					getView().hideLoading();
					getView().showToast(R.string.unknow_error);
					break;
			}
		} else if (action.equals("com.BRIRARO.jishismartSET_CAMERA_PASSWORD_COMPLETE")) {
			int result = eventMessage.get("result", 0);
			switch (result) {
				case 0:
					getView().hideLoading();
					// Result 0 makes ModifyCameraPass store the new password on the server for the
					// camera held in the cameraModel field, using the plain password kept in
					// Init_new.
					new ModifyCameraPass(cameraModel.cameraId,cameraModel.name,Init_new,cameraModel).execute();
					break;
				default:
					getView().hideLoading();
					getView().showToast(R.string.modifypass_error);
					break;
			}
		}
	}

	/**
	 * Set by the move-room spinner listener and read by that dialog's OK handler.
	 */
	private int roomPosition = 0;

	@Override
	public void notifyEmpty() {
		int cameraCount = 0;
		for (Category category : listCameras) {
			// One is taken off each category's getCount() before the rest is counted as cameras;
			// e.g. counts 3 and 1 give 2 + 0 = 2, so the list is shown.
			cameraCount += category.getCount() - 1;
		}
		if (cameraCount <= 0) {
			getView().showEmpty();
		} else {
			getView().hideEmpty();
		}
	}

	/**
	 * Builds the download progress dialog; mCircleProgressView and updateDialog are the fields the
	 * RET_DO_DEVICE_UPDATE branch later updates and dismisses.
	 */
	private void showupdateing() {
    	MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
    	final View update_view = getView().getLayoutInflater().inflate(R.layout.layout_download_progress, null);
    	mCircleProgressView = (CircleProgressView) update_view.findViewById(R.id.dp_progress);
    	builder.setContentView(update_view);
		update_cancel_btn = (Button) update_view.findViewById(R.id.updatecancel);
    	builder.setTitle(R.string.updating);
    	updateDialog = builder.create();
    	updateDialog.show();
    	update_cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
					// Cancelling closes the dialog and shows loading until
					// RET_CANCEL_DEVICE_UPDATE reports the outcome, sending the camera stored in
					// the camera_id and camera_pass fields.
					updateDialog.dismiss();
					getView().showLoading();
					P2PHandler.getInstance().cancelDeviceUpdate(camera_id,
							P2PHandler.getInstance().EntryPassword(camera_pass));
				}
			});
    	}

	private void showupdate() {
		getView().hideLoading();
        MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
        builder.setTitle(R.string.dialog_device_update);
        builder.setMessage(R.string.update_soft);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The update command is sent before the progress dialog is created, but both run
				// in this one main-thread call, so no reply is handled before the dialog exists.
				P2PHandler.getInstance().doDeviceUpdate(camera_id,
						P2PHandler.getInstance().EntryPassword(camera_pass));
				showupdateing();
            }
		});
		builder.setNegativeButton(R.string.btn_cancel, null);
        builder.create().show();
    }

    /**
     * Unlike the GET_CAMERA_COMPLETE branch, this leaves the list untouched when no family is
     * current and does not reselect the empty view.
     */
    private void refreshRooms() {
		FamilyModel currentFamily = FamilyManager.getFamilyManager().getCurrentFamily();
		if (currentFamily != null) {
			listCameras.clear();
			for (RoomModel roomModel : currentFamily.rooms) {
				Category<CameraModel> categoryRoom = new Category<>(roomModel.name);
				for (CameraModel camera : roomModel.cameras) {
					categoryRoom.addItem(camera);
				}
				listCameras.add(categoryRoom);
			}
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Resizes the day wheel to the chosen month: 31 days for months 1, 3, 5, 7, 8, 10 and 12, 28
	 * or 29 for February, and 30 for the rest.
	 */
	private void updateTimeStatus() {
        int year = Year.getCurrentItem() + 2015;

        int month = Month.getCurrentItem() + 1;

        if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8
                || month == 10 || month == 12) {
            Day.setViewAdapter(new DateNumericAdapter(getView(), 1, 31));
        } else if (month == 2) {
            boolean isLeap = false;
            // Gregorian leap rule: century years are leap only when divisible by 400 (2100 is not)
            // and other years when divisible by 4 (2016 is).
            if (year % 100 == 0) {
                if (year % 400 == 0) {
                    isLeap = true;
                }
            } else if (year % 4 == 0) {
                isLeap = true;
            }
            if (isLeap) {
                // Item indexes start at 0, so item 28 is day 29; when the selected day is past the
                // new last day, the wheel is scrolled by 30 items over 2000 ms before the shorter
                // adapter is set.
                if (Day.getCurrentItem() > 28)
                    Day.scroll(30, 2000);
                Day.setViewAdapter(new DateNumericAdapter(getView(), 1, 29));
            } else {
                if (Day.getCurrentItem() > 27)
                    Day.scroll(30, 2000);
                Day.setViewAdapter(new DateNumericAdapter(getView(), 1, 28));
            }
        } else {
            if (Day.getCurrentItem() > 29)
                Day.scroll(30, 2000);
            Day.setViewAdapter(new DateNumericAdapter(getView(), 1, 30));
        }

    }

	/**
	 * Shows loading and keeps the plain new password in Init_new; both passwords are passed
	 * through EntryPassword for the device call, and the plain new password is also passed in the
	 * last two arguments.
	 */
	private void editPass(CameraModel cameraModel,String oldPass,String newPass){
		getView().showLoading();
		String Init_old = oldPass;
		Init_new = newPass;
		String old = P2PHandler.getInstance().EntryPassword(Init_old);
		String newpass = P2PHandler.getInstance().EntryPassword(Init_new);
		try {
			// The outcome arrives as the ACK_SET_CAMERA_PASSWORD_COMPLETE or
			// SET_CAMERA_PASSWORD_COMPLETE EventBus messages, and any exception thrown here is
			// only printed.
			P2PHandler.getInstance()
					.setDevicePassword(String.valueOf(cameraModel.cameraId), old, newpass, newPass, newPass);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes a camera from the current family on the server; on success it clears the camera's
	 * room in the preferences, removes its database row and requests a list refresh.
	 */
	private class DeleteCamera extends AsyncTask {
		private int cid;
		public DeleteCamera(int cid) {
			super();
			this.cid = cid;
		}
		@Override
		protected void onPreExecute() {
			getView().showLoading();
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			// Reads the current family on the worker thread at the time the task runs.
			return NetManager.getNetManager().deleteCamera(FamilyManager.getFamilyManager().getCurrentFamily().id, cid);
		}

		@Override
		protected void onPostExecute(Object o) {
			// Results that arrive after the view is gone are dropped, including hiding the loading
			// indicator.
			if (getView() != null) {
				String result = o.toString();
				getView().hideLoading();
				// SERVER_EXCEPTION and success are matched exactly; any other text is shown to the
				// user as it is.
				if (result.equals("SERVER_EXCEPTION")) {
					getView().showToast(getView().getString(R.string.internet_exception));
				} else if (result.equals("success")) {
					listAdapter.notifyDataSetChanged();    //删除摄像机后刷新
					SPManager.getSPManager().setCameraRoomId(getView(),cid,-1);

					CameraInfo cameraInfo = DaoHelper.getHelper().queryCamerafromCid(getView(),cid+"");
					// Camera rows use table code 5 here and in the other tasks, while room rows in
					// setDBAfterMoveRoom use 1.
					DaoHelper.getHelper().delete(getView(),cameraInfo, 5);

					refreshCamera();
					getView().showToast(getView().getString(R.string.tv_delete_camera_ok));
				} else {
					getView().showToast(result);
				}
			}
		}
	}

	/**
	 * Stores a changed camera password on the server once the device has accepted it, then updates
	 * the model, the database row and the list.
	 */
	private class ModifyCameraPass extends AsyncTask{
		private int cid;
		private String name;
		private String pass;
		private CameraModel cameraModel;
		public ModifyCameraPass (int cid,String name,String pass,CameraModel cameraModel){
			this.cid = cid;
			this.name = name;
			this.pass = pass;
			this.cameraModel=cameraModel;
		}
		@Override
		protected void onPreExecute() {
			getView().showLoading();
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return NetManager.getNetManager().editCameraPass(cid,name,pass);
		}

		@Override
		protected void onPostExecute(Object o) {
			if (getView() != null) {
				String result = o.toString();
				getView().hideLoading();
				if(result.equals("SERVER_EXCEPTION")){
					getView().showToast(getView().getString(R.string.internet_exception));
				}else if ("success".equals(result)) {
					// Uses Init_new, which holds the same value this task was given as pass,
					// unless another password change has set it since.
					cameraModel.password = Init_new;
					CameraInfo cameraInfo = DaoHelper.getHelper().queryCamerafromCid(getView(),cid+"");
					if (cameraInfo != null){
						cameraInfo.setPass(cameraModel.password);
						DaoHelper.getHelper().save(getView(),cameraInfo, 5);
					}
					listAdapter.notifyDataSetChanged();
					getView().showToast(getView().getString(R.string.edit_success));
				}else if("fail".equals(result)){
					// A fail answer is shown with the pass_edit_same message, separate from other
					// errors.
					getView().showToast(R.string.pass_edit_same);
				}else{
					getView().showToast(result);
				}
			}
		}
	}

	/**
	 * Renames a camera on the server; only a success answer updates the model's name, the database
	 * row and the list.
	 */
	private class UpdateCamera extends AsyncTask{
		private int cid;
		private String name;
		private CameraModel cameraModel;
		public UpdateCamera(int cid,String name,CameraModel cameraModel){
			super();
			this.cid = cid;
			this.name = name;
			this.cameraModel = cameraModel;
		}
		@Override
		protected void onPreExecute() {
			getView().showLoading();
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return NetManager.getNetManager().editCameraName(cid,name);
		}

		@Override
		protected void onPostExecute(Object o) {
			if (getView() != null){
			String result = o.toString();
			getView().hideLoading();
			if(result.equals("SERVER_EXCEPTION")){
				getView().showToast(getView().getString(R.string.internet_exception));
			}else if (result.equals("success")){
				cameraModel.name = name;
				CameraInfo cameraInfo = DaoHelper.getHelper().queryCamerafromCid(getView(),cid+"");
				if (cameraInfo != null){
					cameraInfo.setName(name);
					DaoHelper.getHelper().save(getView(),cameraInfo, 5);
				}
				listAdapter.notifyDataSetChanged();
				getView().showToast(getView().getString(R.string.edit_success));
			}else {
					getView().showToast(result);
				}
			}
			}
	}

	/**
	 * Rewrites the comma-terminated camera_id lists of the room rows: source "11,22,33," without
	 * "22" becomes "11,33," (split drops the trailing empty piece), and target "44," becomes
	 * "44,22,".
	 */
	private void setDBAfterMoveRoom(int sourceRoomId,int targetRoomId,String cameraId){

		// A source room id of -1 means the camera had no room, so there is nothing to remove.
		if (sourceRoomId != -1) {
		RoomInfo sourceRoomInfo = DaoHelper.getHelper().queryRoomfromRid(getView(),String.valueOf(sourceRoomId));
		String[] cameraIds = sourceRoomInfo.getCamera_id().split(",");
		String newCameraIds = "";
		for (String s:cameraIds){
			if (!s.equals(cameraId)){
				newCameraIds = newCameraIds + s +",";
			}
		}
		sourceRoomInfo.setCamera_id(newCameraIds);
		DaoHelper.getHelper().save(getView(),sourceRoomInfo, 1);
		}

		RoomInfo targetRoomInfo = DaoHelper.getHelper().queryRoomfromRid(getView(),String.valueOf(targetRoomId));
		// The id is appended to the target list without checking whether it is already there.
		String targetCameraIds = targetRoomInfo.getCamera_id() + cameraId + ",";
		targetRoomInfo.setCamera_id(targetCameraIds);
		DaoHelper.getHelper().save(getView(),targetRoomInfo,1);
	}
}

/*
 * Drives the room list screen of a RoomActivity for the current family. getRoom loads the rooms
 * from the network and builds the single Category and the ListAdapter, and mOnItemClick opens a
 * per-room menu for rename, delete, picture change and picture restore. Each action runs an
 * AsyncTask that calls NetManager, then patches the in-memory list, the family's room list and the
 * local greenDAO tables, and posts EventBus messages for other screens. The tasks share state:
 * categoryRooms and roomAdapter exist only after a successful load, and roomModel holds the room
 * last tapped, so the menu actions must follow a load and an item click.
 */
package com.BRIRARO.jishismart.presenter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.ListAdapter;
import com.BRIRARO.jishismart.adapter.ViewHolder;
import com.BRIRARO.jishismart.contract.RoomContract;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.greendao.UserInfoDao;
import com.BRIRARO.jishismart.greendao.model.RoomInfo;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.RoomModel;
import com.BRIRARO.jishismart.model.UserInfo;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.util.Category;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.GreenDaoManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.SettingsManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.Activity.ClipActvity;
import com.BRIRARO.jishismart.view.Activity.RoomActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomPresenter extends BasePresenter implements RoomContract.Presenter {

    /**
     * Holds only categoryRooms after a load, so its size is 0 or 1, and notifyEmpty reads that
     * size rather than the room count.
     */
    private List<Category> lists = new ArrayList<>();
    /**
     * Rebuilt from scratch on every successful load; AddRoomTask and DeleteRoomTask add or remove
     * items here directly instead of reloading.
     */
    private Category<RoomModel> categoryRooms;
    private ListAdapter roomAdapter;
    /**
     * The room most recently tapped in the list; the edit, delete, picture and restore flows and
     * the EditRoomPic result all act on this object, so a later tap changes which room they touch.
     */
    private RoomModel roomModel;
    /**
     * Count of rooms from the last load, kept in step by AddRoomTask (+1) and DeleteRoomTask (-1);
     * addRoom compares it with SettingsManager.MAX_ROOM_COUNT.
     */
    private int myRoomSize;

    @Override
    public RoomActivity getView() {
        // The base presenter stores a generic view; every use here needs RoomActivity members such
        // as tempFile and the request codes, hence the cast.
        return (RoomActivity) super.getView();
    }

    @Override
    public void initRoom() {
        // Without a current family there is nothing to load, so the empty state is shown right
        // away and no task starts.
        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        if (familyModel != null){
            new getRoom(familyModel.id).execute();
        } else {
            getView().showEmpty();
        }

    }


    /**
     * Hides the empty view whenever lists holds a category, so after any successful parse the
     * empty view is hidden even when room_list has no entries.
     */
    private void notifyEmpty() {
        if (lists.size() > 0) {
            getView().hideEmpty();
        } else {
            getView().showEmpty();
        }
    }

    @Override
    public void initRefreshLayout() {
        PullToRefreshLayout.OnRefreshListener onRefreshListener = new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // The returned family is discarded; initRoom asks FamilyManager again on its own.
                FamilyManager.getFamilyManager().getCurrentFamily();
                initRoom();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

            }
        };

        getView().setOnRefreshListener(onRefreshListener);
    }

    @Override
    public void restorePic(int roomId) {
      // With no network the request is silently skipped; no toast is shown from here.
      if (NetManager.getNetManager().isNetworkAvailable(getView())) {
          new RestoreTask(roomId).execute();
        }
    }

    @Override
    public void addRoom() {
        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        if (familyModel != null) {
            if (familyModel.isMyFamily) {
                // Uses <=, so when myRoomSize equals MAX_ROOM_COUNT the add dialog still opens and
                // one more room can be requested.
                if (myRoomSize <= SettingsManager.MAX_ROOM_COUNT) {
                    MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
                    builder.setTitle(getView().getString(R.string.btn_add_room));
                    View layout = getView().getLayoutInflater().inflate(R.layout.layout_edit_room, null);
                    final EditText etRoomName = (EditText) layout.findViewById(R.id.etRoomName);
                    // Restricts what can be typed into the name field before the dialog is shown.
                    new Tools().setEditTextInhibitInputSpeChat(getView(),etRoomName);
                    builder.setContentView(layout)
                            .setPositiveButton(getView().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    String name = etRoomName.getText().toString().trim();

                                    // The name is trimmed first, so input of only spaces counts as
                                    // empty and sets an error on the field.
                                    if ("".equals(name)) {
                                        etRoomName.setError(getView().getString(R.string.room_name_empty));
                                    } else {

                                        // The dialog is dismissed before the request starts; the
                                        // network check happens inside addRoom(String).
                                        dialog.dismiss();

                                        addRoom(name);

                                    }
                                }
                            })
                            .setNegativeButton(getView().getString(R.string.btn_cancel), null);

                    builder.create().show();
                } else {
                    MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                            .setTitle(R.string.room_prompt)
                            .setMessage(R.string.room_max)
                            .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.btn_cancel, null);
                    builder.create().show();
                }
            } else {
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
    }

    /**
     * Reads the family id again at click time rather than the one seen when the dialog opened.
     */
    private void addRoom(String roomName) {
        if (NetManager.getNetManager().isNetworkAvailable(getView())) {
            new AddRoomTask(FamilyManager.getFamilyManager().getCurrentFamily().id, roomName).execute();
        }
    }

    @Override
    public void handleEventMessage(EventMessage eventMessage) {
        String action = eventMessage.getAction();
        // Handles messages with the action names posted by the picture dialog in mOnItemClick:
        // gallery pick, camera capture, and the finished picture result.
        if (action.equals("FROM_GALLERY")){
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            getView().startActivityForResult(Intent.createChooser(i, "请选择图片"),getView().INTENT_TO_GALLERY);
        } else if (action.equals("FROM_CAPTURE")){
            Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes its output into the activity's tempFile, which initData prepares
            // and restores across recreation.
            in.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getView().tempFile));
            getView().startActivityForResult(in,getView().INTENT_TO_CAMETA);
        } else if (action.equals("com.BRIRARO.jishismartGET_ROOM_PIC_COMPLETE")){
            // Takes the "result" value, defaulting to -1, and turns it into a string, so a message
            // without a result sends "-1" to setRoomImg.
            setRoomImg(String.valueOf((Object) eventMessage.get("result", -1)));
        }
    }

    /**
     * Hands a picked or captured image to ClipActvity with type "roomImg" and side_length 200; a
     * null uri starts nothing.
     */
    public void startCropPhoto(Uri uri) {
        if (uri != null) {
            Intent intent = new Intent();
            intent.setClass(getView().getApplicationContext(), ClipActvity.class);
            intent.putExtra("imgType","roomImg");
            intent.setData(uri);
            intent.putExtra("side_length",200);
            getView().startActivityForResult(intent, getView().INTENT_TO_CROP);
        }
    }

    public void initData(Bundle State){
        // Reuses the saved tempFile after recreation so a capture started before the activity was
        // rebuilt still lands in the file the camera was told to use.
        if (State != null && State.containsKey("tempFile")){
            getView().tempFile = (File) State.getSerializable("tempFile");
        } else {
            // A new target is named by the current time in milliseconds, e.g. 1700000000000.jpg,
            // inside a folder that CheckDirPath creates first if needed.
            getView().tempFile = new File(CheckDirPath(Environment.getExternalStorageDirectory().getPath()
                    + "//JSHouse/JSRoomImage/image"), System.currentTimeMillis() + ".jpg");
        }
    }

    /**
     * 检查目录是否存在，不存在则创建
     */
    private String CheckDirPath(String dirPath) {
        // Null or empty paths return "" with no directory created; the result of mkdirs is not
        // checked, so a failed create still returns the path.
        if(dirPath == null || dirPath.length() <= 0 || "".equals(dirPath)){
            return "";
        }
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dirPath;
    }

    public void setRoomImg(String img){
        // Uses the room last tapped; if no room was ever tapped or there is no network, the
        // picture is not sent.
        if (roomModel != null && NetManager.getNetManager().isNetworkAvailable(getView())){
            new EditRoomPic(roomModel.id, img).execute();
        }
    }

    /**
     * Opens the room menu for family owners; other users get the no-permission dialog, and a null
     * current family ignores the tap.
     */
    private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
            if (familyModel != null) {
                if (familyModel.isMyFamily) {

                    MAlertDialog.Builder builder = new MAlertDialog.Builder(getView()).setTitle(R.string.room_menu);
                    View roomMenu = getView().getLayoutInflater().inflate(R.layout.layout_room_menu, null);
                    builder.setContentView(roomMenu);
                    builder.setCanceledOnTouchOutside(true);
                    // The dialog is created and shown before roomModel is set; the button handlers
                    // read roomModel only when clicked, after that assignment.
                    final MAlertDialog dialog = builder.create();
                    dialog.show();

                    // Stores the tapped room in the shared field that every sub-action below and
                    // the later async results depend on.
                    roomModel = (RoomModel) roomAdapter.getItem(position);

                    Button btn_edit = (Button) roomMenu.findViewById(R.id.btnEditRoom);
                    Button btn_delete = (Button) roomMenu.findViewById(R.id.btnDeleteRoom);
                    Button btn_img = (Button) roomMenu.findViewById(R.id.btnImgRoom);
                    Button btnRestorePic = (Button) roomMenu.findViewById(R.id.btnRestore);

                    // The main room (isMainRoom == 1) cannot be deleted, so its delete button is
                    // removed from the menu.
                    if (roomModel.isMainRoom == 1) {
                        btn_delete.setVisibility(View.GONE);
                    }

                    btn_edit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            MAlertDialog.Builder build = new MAlertDialog.Builder(getView());
                            build.setTitle(R.string.btn_edit_room);
                            View Menu = getView().getLayoutInflater().inflate(R.layout.layout_edit_room, null);
                            final EditText editName = (EditText) Menu.findViewById(R.id.etRoomName);
                            new Tools().setEditTextInhibitInputSpeChat(getView(),editName);
                            editName.setText(roomModel.name);
                            // Puts the cursor after the current name so the user can edit from its
                            // end.
                            editName.setSelection(roomModel.name.length());
                            build.setContentView(Menu);

                            build.setCanceledOnTouchOutside(true);

                            build.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // Unlike addRoom, the name here is not trimmed, so a name of
                                    // spaces passes the empty check and is sent.
                                    String roomName = editName.getText().toString();

                                    // An unchanged name only shows a toast, and the same-name
                                    // check comes before the empty check; a request goes out only
                                    // for a new, non-empty name with network present.
                                    if (roomModel.name.equals(roomName)) {
                                        getView().showToast(getView().getString(R.string.room_name_same));
                                    } else if ("".equals(roomName)) {
                                        getView().showToast(getView().getString(R.string.room_name_empty));
                                    } else if (NetManager.getNetManager().isNetworkAvailable(getView())) {
                                        new EditRoomTask(roomModel.id, roomName).execute();
                                    }
                                }
                            });
                            build.setNegativeButton(R.string.btn_cancel, null);
                            build.create().show();
                        }
                    });

                    btn_delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                    .setTitle(R.string.btn_delete_room)
                                    .setMessage(R.string.delete_room_desc)
                                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            if (NetManager.getNetManager().isNetworkAvailable(getView())) {

                                                // Reads roomModel when the confirm button is
                                                // pressed, not when the menu opened.
                                                new DeleteRoomTask(roomModel.id).execute();
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.btn_cancel, null);
                            builder.create().show();
                        }
                    });

                    btn_img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // A second dialog named dialog shadows the menu dialog, which was
                            // already dismissed on the line above.
                            final Dialog dialog = new Dialog(getView(), R.style.BottomDialog);
                            View contentView = LayoutInflater.from(getView()).inflate(R.layout.layout_picture_item, null);
                            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, content
                            // height.
                            dialog.setContentView(contentView, new ViewGroup.LayoutParams(-1, -2));
                            Window wd = dialog.getWindow();
                            WindowManager.LayoutParams wl = wd.getAttributes();
                            wl.x = 0;
                            // Setting y to the full display height together with the BottomDialog
                            // style places the sheet at the bottom edge.
                            wl.y = getView().getWindowManager().getDefaultDisplay().getHeight();

                            wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            // Pushes the changed attributes to the window before it is shown.
                            dialog.onWindowAttributesChanged(wl);
                            dialog.setCanceledOnTouchOutside(true);//设置点击Dialog外部任意区域关闭Dialog
                            //获取window窗口
                            Window window = dialog.getWindow();
                            //设置窗口动画
                            window.setWindowAnimations(R.style.BotttomDialog_Animation);
                            dialog.show();

                            Button btn_gallery = (Button) contentView.findViewById(R.id.btn_gallery);
                            Button btn_camera = (Button) contentView.findViewById(R.id.btn_camera);
                            Button btn_cancel = (Button) contentView.findViewById(R.id.btn_cancel);

                            btn_gallery.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();


                                    // The picture source is chosen through EventBus;
                                    // handleEventMessage responds to this action name by opening
                                    // the gallery.
                                    EventMessage eventMessage = new EventMessage("FROM_GALLERY");
                                    // Carries the room id so the receiver can tell which room the
                                    // picture is for.
                                    eventMessage.put("room_index",roomModel.id);
                                    EventBus.getDefault().post(eventMessage);
                                }
                            });

                            btn_camera.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();

                                    // Same route as the gallery button, but handleEventMessage
                                    // opens the camera for this action name.
                                    EventMessage eventMessage = new EventMessage("FROM_CAPTURE");
                                    eventMessage.put("room_index",roomModel.id);
                                    EventBus.getDefault().post(eventMessage);
                                }
                            });

                            btn_cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    });

                    btnRestorePic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                    .setTitle(R.string.btn_restore_room_pic)
                                    .setMessage(R.string.btn_restore_room_pic_desc)
                                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // restorePic checks the network itself and starts
                                            // RestoreTask for the room tapped.
                                            restorePic(roomModel.id);

                                        }
                                    })
                                    .setNegativeButton(R.string.btn_cancel, null);
                            builder.create().show();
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
                            })
                            .setNegativeButton(R.string.btn_cancel, null);

                    builder.create().show();
                }
            }
        }
    };

    /**
     * Loads the room list for one family. The worker thread only fetches, and all parsing and view
     * updates run in onPostExecute on the UI thread.
     */
    private class getRoom extends AsyncTask{
        private int familyId;
        public getRoom(int familyId) {
            this.familyId = familyId;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().getRoom(familyId);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The activity may be gone by the time the request finishes; without this check every
            // view call below would act on a null view.
            if (getView() == null){
                return;
            }
            String result = o.toString();
            // NetManager reports a failed request with this marker string instead of JSON, and the
            // refresh spinner is stopped before the toast.
            if (result.equals("SERVER_EXCEPTION")) {
                getView().refreshDone();
                getView().showToast(R.string.internet_exception);
            } else {
                try {

                    // A fresh category replaces the old one, so the clear call right after empties
                    // an already empty object; lists is also cleared so old data is never shown
                    // twice.
                    categoryRooms = new Category<RoomModel>(getView().getString(R.string.room_info));
                    if (categoryRooms != null) {
                        categoryRooms.clearItem();
                    }
                    if (lists != null) {
                        lists.clear();
                    }
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.getJSONArray("room_list");
                    // Sets the quota counter from the server's list, discarding any earlier local
                    // +1 or -1 changes.
                    myRoomSize = jsonArray.length();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        String name = json.getString("room_name");
                        int isMain = json.getInt("is_main");
                        int roomId = json.getInt("id");
                        // The image URL is built as base + "Public/img/room/" + file name, where
                        // the base comes from the system property jishismart.img with a fixed
                        // default; AddRoomTask and EditRoomPic build URLs the same way.
                        String room_img = System.getProperty("jishismart.img", "http://smarthome.example/") + "Public/img/room/" + json.getString("room_img");

                        RoomModel roomModel = new RoomModel(roomId,name,isMain,room_img);
                        categoryRooms.addItem(roomModel);
                    }

                    lists.add(categoryRooms);

                    // A new adapter is made on each load, so roomAdapter always points to the
                    // adapter showing categoryRooms.
                    roomAdapter = new ListAdapter(getView(), lists, R.layout.layout_room_item) {
                        @Override
                        public void convert(ViewHolder helper, Object item) {
                            TextView roomName = (TextView) helper.getView(R.id.roomName);
                            CircleImageView roomImg = (CircleImageView) helper.getView(R.id.roomImg);
                            RoomModel roomModel = (RoomModel) item;
                            roomName.setText(roomModel.name);
                            // Disk and memory caching are turned off so a changed picture at the
                            // same URL is fetched again; a failed load shows the living_room
                            // image.
                            Glide.with(RoomPresenter.this.getView()).load(roomModel.room_img).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).dontAnimate()
                                    .centerCrop().error(R.mipmap.living_room).into(roomImg);
                        }
                    };

                    // Stops the refresh spinner, updates the empty state, then attaches the new
                    // adapter and the click handler; the handler needs roomAdapter, which now
                    // exists.
                    getView().refreshDone();
                    notifyEmpty();
                    getView().setListAdapter(roomAdapter);
                    getView().setOnItemClickListener(mOnItemClick);

                } catch (JSONException e) {
                    // On malformed JSON the list keeps whatever state the clear above left, and a
                    // generic error toast is shown.
                    e.printStackTrace();
                    getView().refreshDone();
                    getView().showToast(R.string.exception);
                }
            }
        }
    }

    /**
     * Sends the new picture value for one room and, once it succeeds, updates the tapped room's
     * URL, the list, the cached picture record and the room table.
     */
    private class EditRoomPic extends AsyncTask{
        private int roomId;
        private String img;
        /**
         * The second argument is stored as the picture value img, the string handed in by
         * setRoomImg.
         */
        public EditRoomPic(int roomId, String type) {
            this.roomId = roomId;
            this.img = type;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the UI thread; the result is either the failure marker or a JSON string.
            return NetManager.getNetManager().editRoomPic(roomId,img);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null){
                getView().hideLoading();
                String result = o.toString();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else {
                    try {
                        JSONObject json = new JSONObject(result);

                        // Without a current family the update is treated as failed, even if the
                        // server accepted it.
                        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
                        if (familyModel != null) {
                            String url = json.getString("img_url");
                            // Updates roomModel, the tapped room, not a lookup by roomId; they
                            // match when this task was started from the menu flow.
                            roomModel.room_img = System.getProperty("jishismart.img", "http://smarthome.example/") + "Public/img/room/" + url;
                            roomAdapter.notifyDataSetChanged();

                            // Lets other screens update their copy of this room's picture URL
                            // using roomId and roomUrl.
                            EventMessage event = new EventMessage("com.BRIRARO.jishismartUPLOAD_IMG_SUCCESS");
                            event.put("roomId",roomId);
                            event.put("roomUrl",roomModel.room_img);
                            EventBus.getDefault().post(event);

                            UserInfoDao userInfoDao = GreenDaoManager.getInstance().getNewSession().getUserInfoDao();
                            // Overwrites the cached picture row for this room with the raw img
                            // value, not the full URL.
                            userInfoDao.update(new UserInfo(roomId,img));

                            RoomInfo roomInfo = DaoHelper.getHelper().queryRoomfromRid(getView(),""+roomId);
                            // The room table is updated only when a row already exists; no row is
                            // created here.
                            if (roomInfo != null) {
                                roomInfo.setRoom_img(img);
                                DaoHelper.getHelper().save(getView(),roomInfo, 1);
                            }

                        } else {
                            getView().showToast(getView().getString(R.string.fail));
                        }
                    } catch (JSONException e) {
                        // A JSON error only logs; no toast is shown and the loading view has
                        // already been hidden.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Renames one room on the server and, on success, updates the tapped room, the list, the local
     * room table and other screens.
     */
    private class EditRoomTask extends AsyncTask{
        private int roomId;
        private String roomName;

        public EditRoomTask(int roomId, String roomName) {
            this.roomId = roomId;
            this.roomName = roomName;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().editRoomName(roomId,roomName);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() == null){
                return;
            }
            getView().hideLoading();
            String result = o.toString();
            if (result.equals("SERVER_EXCEPTION")) {
                getView().showToast(getView().getString(R.string.internet_exception));
            } else {
                try {
                    JSONObject json = new JSONObject(result);
                    // The server reply carries a boolean success field; a missing field throws and
                    // is caught below.
                    boolean res = json.getBoolean("success");
                    if (res) {

                        // Renames the shared roomModel in place; the adapter holds the same
                        // object, so notifyDataSetChanged shows the new name.
                        roomModel.name = roomName;
                        roomAdapter.notifyDataSetChanged();

                        RoomInfo roomInfo = DaoHelper.getHelper().queryRoomfromRid(getView(),""+roomId);
                        // Upsert: an existing row is reused, otherwise a new one is created, then
                        // id and name are set and saved.
                        if (roomInfo == null){
                            roomInfo = new RoomInfo();
                        }
                        roomInfo.setRoom_id(roomId+"");
                        roomInfo.setRoom_name(roomName);
                        DaoHelper.getHelper().save(getView(),roomInfo,1);

                        EventMessage eventMessage = new EventMessage("com.BRIRARO.jishismartEDIT_ROOM_NAME_SUCCESS");
                        // Sends roomModel.id, which equals roomId for a task started from the
                        // rename dialog.
                        eventMessage.put("roomId", roomModel.id);
                        eventMessage.put("roomName", roomName);
                        EventBus.getDefault().post(eventMessage);
                        getView().showToast(R.string.edit_success);
                    } else {
                        getView().showToast(getView().getString(R.string.fail));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Deletes one room on the server and removes it from the list, the family model and both local
     * tables.
     */
    private class DeleteRoomTask extends AsyncTask{
        private int roomId;

        public DeleteRoomTask(int roomId) {
            this.roomId = roomId;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The family id is read on the worker thread when the task runs, not when the delete
            // was confirmed.
            return NetManager.getNetManager().deleteRoom(FamilyManager.getFamilyManager().getCurrentFamily().id, roomId);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                getView().hideLoading();
                String result = o.toString();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else {
                    // This endpoint replies with plain strings: "success", "fail", or any other
                    // text, which is shown as is in a toast.
                    if (result.equals("success")){
                        // Scans the current family's rooms for the matching id; the index found
                        // becomes the position sent in the event, e.g. a match at index 2 posts
                        // position 2.
                        for (int i = 0; i < FamilyManager.getFamilyManager().getCurrentFamily().rooms.size(); i++){
                            RoomModel room = FamilyManager.getFamilyManager().getCurrentFamily().rooms.get(i);
                            if (room.id == roomId ){

                                // The removal below works on roomModel, the tapped room, while the
                                // search uses roomId; the two name the same room when the task
                                // came from the menu.
                                roomModel.clear(getView(),true);

                                categoryRooms.removeItem(roomModel);
                                // Frees one slot of the room quota checked by addRoom.
                                myRoomSize--;
                                roomAdapter.notifyDataSetChanged();

                                // Removes by object identity or equals, so it depends on roomModel
                                // being the same room as the one found in the family list.
                                FamilyManager.getFamilyManager().getCurrentFamily().rooms.remove(roomModel);

                                UserInfoDao userInfoDao = GreenDaoManager.getInstance().getNewSession().getUserInfoDao();
                                UserInfo userInfo = new UserInfo(roomModel.id,null);
                                // Deletes the cached picture row keyed by the room id; the image
                                // field does not need a value for a delete.
                                userInfoDao.delete(userInfo);

                                RoomInfo roomInfo = new RoomInfo();
                                roomInfo.setRoom_id(roomId+"");
                                // Only the room id is set on this RoomInfo, as that is what the
                                // delete needs to match.
                                DaoHelper.getHelper().delete(getView(), roomInfo,1);

                                EventMessage eventMessage = new EventMessage("com.BRIRARO.jishismartREMOVE_ROOM_SUCCESS");
                                eventMessage.put("position", i);
                                EventBus.getDefault().post(eventMessage);

                                // A separate message asks for the family data to be refreshed
                                // after the removal event.
                                EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_FAMILY"));

                                // Stops after the first match; if no room in the family has this
                                // id, nothing in memory or storage changes.
                                return;
                            }
                        }
                    } else if ("fail".equals(result)) {
                        getView().showToast(getView().getString(R.string.fail));
                    } else {
                        getView().showToast(result);
                    }
                }
            }
        }
    }

    /**
     * Creates a room in the given family and, on success, adds it to the list, the family model
     * and both local tables without reloading.
     */
    private class AddRoomTask extends AsyncTask{
        private int familyId;
        private String roomName;
        public AddRoomTask(int familyId, String roomName) {
            this.familyId = familyId;
            this.roomName = roomName;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The third argument 2 is passed as is to NetManager.addRoom.
            return NetManager.getNetManager().addRoom(familyId, roomName, 2);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null){
                getView().hideLoading();
                String result = o.toString();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else {
                    try {
                        JSONObject addRoomJSON = new JSONObject(result);
                        boolean success = addRoomJSON.getBoolean("success");
                        if (success) {

                            // This local roomModel shadows the field, so adding a room does not
                            // change which room the menu actions target.
                            RoomModel roomModel = new RoomModel();
                            roomModel.id = addRoomJSON.getInt("id");
                            roomModel.name = roomName;
                            // New rooms start with the default picture file under the same image
                            // base as loaded rooms.
                            roomModel.room_img = System.getProperty("jishismart.img", "http://smarthome.example/") + "Public/img/room/2.png";
                            categoryRooms.addItem(roomModel);
                            roomAdapter.notifyDataSetChanged();
                            EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartADD_ROOM_SUCCESS"));
                            // Counts the new room toward the quota so the next addRoom check sees
                            // it.
                            myRoomSize++;

                            // Upsert by the server-assigned id, the same pattern as in
                            // EditRoomTask.
                            RoomInfo roomInfo = DaoHelper.getHelper().queryRoomfromRid(getView(),roomModel.id+"");
                            if (roomInfo == null){
                                roomInfo = new RoomInfo();
                            }
                            roomInfo.setRoom_id(roomModel.id+"");
                            roomInfo.setRoom_name(roomModel.name);
                            DaoHelper.getHelper().save(getView(),roomInfo , 1);

                            FamilyManager.getFamilyManager().getCurrentFamily().rooms.add(roomModel);

                            Bitmap bitmap = BitmapFactory.decodeResource(getView().getResources(), R.mipmap.living_room);
                            UserInfoDao userInfoDao = GreenDaoManager.getInstance().getNewSession().getUserInfoDao();
                            // Caches the living_room bitmap as Base64 bytes as this room's
                            // picture; insert is used rather than update since the room is new.
                            UserInfo userInfo = new UserInfo(roomModel.id, Base64.encodeToString(Tools.convertByte(bitmap),Base64.DEFAULT));
                            userInfoDao.insert(userInfo);

                            // Recycled only after the bytes were encoded above; doing it sooner
                            // would leave nothing to encode.
                            bitmap.recycle();


                        } else {
                            // On failure the server's info text is shown directly.
                            getView().showToast(addRoomJSON.getString("info"));
                        }
                    } catch (Exception e) {
                        // Catches any exception, including JSON errors and failures in the local
                        // writes, after the list may already have changed.
                        e.printStackTrace();
                        getView().showToast(getView().getString(R.string.exception));
                    }
                }
            }
        }
    }

    /**
     * Asks the server to reset one room's picture, then reloads the list and marks the room's
     * local picture state.
     */
    private class RestoreTask extends AsyncTask{
        private int roomId;
        public RestoreTask(int roomId) {
            this.roomId = roomId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().restRoomPic(roomId);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (getView() != null) {
                getView().hideLoading();
                // No failure-marker check is done here; that string fails to parse as JSON and
                // ends in the generic error toast in the catch block.
                String result = o.toString();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String info = jsonObject.getString("info");
                    // The server's info text is shown whether or not the reset succeeded.
                    getView().showToast(info);
                    boolean success = jsonObject.getBoolean("success");
                    if (success){
                        EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_ROOMS"));
                        // Reloads the full list so the restored picture URL comes from the server;
                        // with caching off in the adapter, the new image is fetched.
                        initRoom();
                        RoomInfo roomInfo = DaoHelper.getHelper().queryRoomfromRid(getView(),String.valueOf(roomId));
                        if (roomInfo != null){
                            // The stored picture value is "0" when the room is unknown to
                            // FamilyManager or is the main room, and "1" for any other room; it is
                            // written only if a row exists.
                            String roomImg = "0";
                            if (FamilyManager.getFamilyManager().getRoomById(roomId) != null) {
                                // Looked up a second time to use the room that the null check
                                // above found.
                                RoomModel roomModel = FamilyManager.getFamilyManager().getRoomById(roomId);
                                if (roomModel.isMainRoom != 1){
                                    roomImg = "1";
                                }
                            }
                            roomInfo.setRoom_img(roomImg);
                            DaoHelper.getHelper().save(getView(),roomInfo,1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    getView().showToast(R.string.exception);
                }

            }
        }
    }

}

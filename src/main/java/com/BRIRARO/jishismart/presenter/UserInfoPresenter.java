/*
 * Runs the user-profile screen: dialogs for nickname, sex, email and avatar each send their change
 * on an AsyncTask through NetManager, and only a "success" reply updates the cached current
 * UserModel and the activity's labels. Avatar changes pass through the activity: modifyImg starts
 * the gallery or camera, startCropPhoto opens the cropper, and setUserImg uploads the Base64
 * image. The avatar is cached as Base64 in a local file keyed by username; setUserHead reads it
 * first and downloads only when it is unusable. initData must run before the camera button is
 * used, since that button writes into the activity's tempFile.
 */
package com.BRIRARO.jishismart.presenter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.UserInfoContract;
import com.BRIRARO.jishismart.model.UserModel;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.Activity.ClipActvity;
import com.BRIRARO.jishismart.view.Activity.UserInfoActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class UserInfoPresenter extends BasePresenter implements UserInfoContract.Presenter {
    /**
     * Sex choices for the spinner, rebuilt by each MySpinnerAdapter constructor; the sex dialog's
     * OK button reads the chosen value by spinner position.
     */
    private ArrayList<String> lists;
    /**
     * Shared between the adapter and the sex dialog, so its value is whatever was written last: a
     * row bind or the OK button.
     */
    private String sex;

    @Override
    public UserInfoActivity getView() {
        // The cast throws ClassCastException if the attached view is not a UserInfoActivity; it
        // returns null when super.getView() does, which the async callbacks check for.
        return (UserInfoActivity) super.getView();
    }

    @Override
    public void modifyNickNmae() {
        //初始化修改昵称dialog
        MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
        View eidt_nick_view = getView().getLayoutInflater().inflate(R.layout.layout_edit_nick, null);
        builder.setContentView(eidt_nick_view);
        final EditText nick = (EditText) eidt_nick_view.findViewById(R.id.btn_editename);//新昵称
        new Tools().setEditTextInhibitInputSpeChat(getView(), nick);
        String name = UserManager.getUserManager().getCurrentUser().name;
        nick.setText(name);
        // Puts the cursor after the current name so the user can edit it in place.
        nick.setSelection(name.length());//显示用户名
        builder.setTitle("修改昵称");
        builder.setPositiveButton(getView().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String usernick = nick.getText().toString().trim();
                // The input is trimmed, so a whitespace-only nickname is rejected as empty;
                // dismiss is called only on the send branch.
                if ("".equals(usernick)) {
                    getView().showToast(getView().getString(R.string.usernick_empty));
                } else if (NetManager.getNetManager().isNetworkAvailable(getView())){
                    UserModel userModel = UserManager.getUserManager().getCurrentUser();
                    // The current sex is sent unchanged, because editInfo takes sex and name
                    // together.
                    new editUserTask(userModel.uid,userModel.sex,usernick).execute();
                    // The cached name is set before the server replies, so it keeps the new value
                    // even if the request fails; editUserTask sets it again on success.
                    userModel.name = usernick;
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(getView().getString(R.string.btn_cancel), null);
        builder.create().show();
    }

    //修改头像
    @Override
    public void modifyImg() {
        // 自定义对话框
        final Dialog dialog = new Dialog(getView(), R.style.BottomDialog);
        // 从底部弹出
        View view = getView().getLayoutInflater().inflate(R.layout.layout_picture_item, null);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window wd = dialog.getWindow();
        WindowManager.LayoutParams wl = wd.getAttributes();
        wl.x = 0;
        // A y offset of the full screen height pushes the dialog to the bottom edge, so it slides
        // up as a bottom sheet.
        wl.y = getView().getWindowManager().getDefaultDisplay().getHeight();
        // 设置显示位置
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // 设置显示宽度,高度
        dialog.onWindowAttributesChanged(wl);
        // 设置点击外围解散
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BotttomDialog_Animation);
        dialog.show();

        Button btn_gallery = (Button) view.findViewById(R.id.btn_gallery);
        Button btn_camera = (Button) view.findViewById(R.id.btn_camera);
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);

        //从相册中获取图片
        btn_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // ACTION_PICK on external images lets the user choose an existing photo; the
                // chooser wraps it so any matching app can handle it.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The activity's result handling reads the same request codes.
                getView().startActivityForResult(Intent.createChooser(intent, "请选择图片"), UserInfoActivity.RESULT_PICK);
            }
        });

        //拍照
        btn_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                // EXTRA_OUTPUT makes the camera write the full-size photo into tempFile rather
                // than return a thumbnail, so tempFile must already be set by initData.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getView().tempFile));
                getView().startActivityForResult(intent, UserInfoActivity.RESULT_CAPTURE);
            }
        });

        //取消
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    //设置头像
    public void setUserHead(){
        String head_img = null;
        UserModel userModel = UserManager.getUserManager().getCurrentUser();
        try {
            // Reads the Base64 avatar saved under the username; if reading fails, head_img stays
            // null and the download path below is taken.
            head_img = Tools.readFile(getView(),userModel.username);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Shorter than 20 characters is treated as no usable image. For example, an empty file
        // gives length 0, so the avatar is fetched from the head URL instead.
        if(head_img == null || head_img.length()<20){
            new getUserHead(userModel.head).execute();
        }else {
            byte[] bytes  = Base64.decode(head_img, Base64.DEFAULT);
            getView().setUserHead(bytes);
        }

    }

    //打开截图界面
    public void startCropPhoto(Uri uri){
        // A null Uri, for example when no image came back, opens nothing.
        if(uri != null){
            Intent intent = new Intent();
            intent.setClass(getView(), ClipActvity.class);
            intent.setData(uri);
            intent.putExtra("side_length", 200);
            intent.putExtra("imgType","headImg");
            // The extras are read by ClipActvity; CROP_PHOTO is the request code the activity uses
            // to tell the crop result apart from RESULT_PICK and RESULT_CAPTURE.
            getView().startActivityForResult(intent, UserInfoActivity.CROP_PHOTO);
        }
    }

    public void initData(Bundle savedState){
        // Restoring the saved file keeps a camera result pointing at the same path after the
        // activity is recreated; otherwise a new file named by the current millisecond is created
        // under the app's image folder.
        if(savedState != null && savedState.containsKey("tempFile")){
            getView().tempFile = (File) savedState.getSerializable("tempFile");
        }else{
            getView().tempFile = new File(CheckDirPath(Environment.getExternalStorageDirectory().getPath() + "/JSHouse/JSUserImage/image"), System.currentTimeMillis() + ".jpg");
        }
    }

    private String CheckDirPath(String dirPath) {
        // Returns "" for a null or empty path; otherwise creates any missing parent directories
        // and returns the path unchanged. The result of mkdirs is not checked.
        if (dirPath == null || dirPath.length() <= 0 || "".equals(dirPath)) {
            return "";
        }
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dirPath;
    }

    public void setUserImg(String data){
        UserModel userModel = UserManager.getUserManager().getCurrentUser();
        String userImg = data;
        // The string is sent as-is, and editHeadTask later Base64-decodes it for display and saves
        // it as the cached avatar, so it must be Base64 image data.
        new editHeadTask(userModel.uid,userImg).execute();
    }

    //修改性别
    @Override
    public void modifySex() {
        MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
        View user_sex = getView().getLayoutInflater().inflate(R.layout.layout_edit_sex, null);
        builder.setContentView(user_sex);
        final Spinner sex_spinner = (Spinner) user_sex.findViewById(R.id.user_sex);
        final UserModel userModel = UserManager.getUserManager().getCurrentUser();
        // The constructor refills lists so that the user's current sex is at position 0, which the
        // spinner selects by default.
        final MySpinnerAdapter adapter = new MySpinnerAdapter(getView().getApplicationContext(),userModel.sex);
        sex_spinner.setAdapter(adapter);
        builder.setTitle("性别");
        builder.setPositiveButton(getView().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (NetManager.getNetManager().isNetworkAvailable(getView())) {
                    // Reads the choice from lists by position, because the adapter's getItem
                    // returns null.
                    sex = lists.get(sex_spinner.getSelectedItemPosition());
                    new editUserTask(userModel.uid, sex, userModel.name).execute();
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(getView().getString(R.string.btn_cancel), null);
        builder.create().show();
    }

    //修改邮箱
    @Override
    public void modifyEmail() {
        MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
        View email_view = getView().getLayoutInflater().inflate(R.layout.layout_modify_email, null);
        // The email field is looked up by the id btn_newpass in layout_modify_email.
        final EditText new_email = (EditText) email_view.findViewById(R.id.btn_newpass);
        final UserModel userModel =  UserManager.getUserManager().getCurrentUser();
        if(!"".equals(userModel.email)){
            new_email.setText(userModel.email);
            new_email.setSelection(userModel.email.length());
        }
        builder.setContentView(email_view);
        builder.setPositiveButton(getView().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The format is checked on the untrimmed text, but the comparison and the upload
                // use the trimmed text; an unchanged email does nothing and shows no toast.
                if (new Tools().isEmail(new_email.getText().toString())) {
                    if (!userModel.email.equals(new_email.getText().toString().trim())) {
                        if (NetManager.getNetManager().isNetworkAvailable(getView())) {
                            // The dialog is dismissed before the task starts, so a failure is
                            // reported by toast only.
                            dialog.dismiss();
                            new editEmailTask(userModel.uid, new_email.getText().toString().trim(), userModel.sex, userModel.name).execute();
                        }
                    }
                } else {
                    getView().showToast(getView().getString(R.string.email_invaild));
                }
            }
        });
        builder.setNegativeButton(getView().getString(R.string.btn_cancel), null);
        builder.create().show();
    }


    //添加用户性别队列
    private class MySpinnerAdapter extends BaseAdapter {
        private LayoutInflater inflate;

        /**
         * Traced from the three defaults with sex put at index 0: "男" leaves [男, 女, 保密]; "女" gives
         * [女, 保密, 男]; "保密" gives [保密, 男, 女]; "未设置" gives [未设置, 女, 保密, 男]; any other value X gives
         * [X, 女, 保密].
         */
        public MySpinnerAdapter(Context mContext, String sex) {
            lists = new ArrayList<String>();
            lists.add(0, "男");
            lists.add(1, "女");
            lists.add(2, "保密");
            // Overwriting slot 0 creates a duplicate when sex is 女 or 保密, which the branches below
            // remove before re-adding 男.
            lists.set(0, sex);
            if (sex.equals(lists.get(1))) {
                lists.remove(1);
                lists.add(2, "男");
            } else if (sex.equals(lists.get(2))) {
                lists.remove(2);
                lists.add(1, "男");
            } else if("未设置".equals(sex)){
                lists.add(3, "男");
            }
            inflate = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return lists.size();
        }

        @Override
        public Object getItem(int position) {
            // Callers get nothing from getItem or getItemId; the selected value is read from lists
            // by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses the row's cached ViewHolder when the spinner recycles a view, and inflates a
            // new row only when none is given.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflate.inflate(R.layout.layout_spinner_item, null);
                holder.sex_tv = (TextView) convertView.findViewById(R.id.tv_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.sex_tv.setText(lists.get(position));
            // Each row bind overwrites the outer sex field; the sex dialog's OK button sets it to
            // the selected row before sending it.
            sex = holder.sex_tv.getText().toString().trim();
            return convertView;
        }
    }

    private class ViewHolder {
        public TextView sex_tv;
    }

    /**
     * Sends uid, sex and name in one call, so each nickname or sex edit resends the other field's
     * current value.
     */
    private class editUserTask extends AsyncTask {
        private int uid;
        private String sex,name;

        public editUserTask(int uid,String sex,String name) {
            this.uid = uid;
            this.sex = sex;
            this.name = name;

        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the loading indicator shows before
            // the network call starts.
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The blocking network call runs on the worker thread; its reply string selects the
            // branch in onPostExecute.
            return NetManager.getNetManager().editInfo(uid,sex,name);
        }

        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            // Skips all UI work if the presenter no longer has a view when the reply arrives.
            if(getView() != null){
                getView().hideLoading();
                String result = response.toString();
                // "SERVER_EXCEPTION", "success" and "fail" are handled; any other reply is shown
                // to the user as it is.
                if(result.equals("SERVER_EXCEPTION")){
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else if("success".equals(result)){
                    UserModel user = UserManager.getUserManager().getCurrentUser();
                    // The cached user and both labels change only on success, so a failed sex edit
                    // leaves the screen showing the old value.
                    user.sex = sex;
                    user.name = name;
                    getView().tv_sex.setText(sex);
                    getView().tv_nick.setText(name);
                    // Lets any EventBus subscribers refresh their copy of the user after the edit.
                    EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartEDIT_NICK_COMPLETE"));
                    getView().showToast(getView().getString(R.string.edit_success));
                }else if ("fail".equals(result)){
                    getView().showToast("修改失败！");
                }else{
                    getView().showToast(result);
                }
            }

        }
    }

    /**
     * Like editUserTask, but it also sends the email and updates only the cached email on success;
     * no label on this screen is changed.
     */
    private class editEmailTask extends AsyncTask {
        private int uid;
        private String email,sex,name;

        public editEmailTask(int uid,String email,String sex, String name) {
            this.uid = uid;
            this.email = email;
            this.sex = sex;
            this.name = name;

        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().editInfo(uid,email,sex,name);
        }

        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            if(getView() != null){
                getView().hideLoading();
                String result = response.toString();
                if(result.equals("SERVER_EXCEPTION")){
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else if("success".equals(result)){
                    UserModel user = UserManager.getUserManager().getCurrentUser();
                    user.email = email;
                    getView().showToast(getView().getString(R.string.edit_success));
                }else if ("邮箱已经存在！".equals(result)){
                    getView().showToast("邮箱未做修改！");
                }else{
                    getView().showToast(result);
                }
            }

        }
    }

    private class editHeadTask extends AsyncTask {
        private int uid;
        private String head_pic;

        public editHeadTask(int uid, String head_pic) {
            this.uid = uid;
            this.head_pic = head_pic;

        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().editHead(uid,head_pic);
        }

        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            if(getView() != null){
                getView().hideLoading();
                String result = response.toString();
                if(result.equals("SERVER_EXCEPTION")){
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else if("success".equals(result)){
                    try{
                        // Saves the uploaded Base64 string to the same username-keyed file that
                        // setUserHead reads, so the next visit needs no download; a write failure
                        // is only logged.
                        Tools.writeFile(getView(),UserManager.getUserManager().getCurrentUser().username,head_pic);
                    }catch (Exception e){
                        Log.d("JS_user_head","head img save fail  "+e);
                    }
                    // Both of Glide's caches are skipped, so the freshly decoded bytes are neither
                    // served from nor stored in a cache.
                    Glide.with(getView()).load(Base64.decode(head_pic, Base64.DEFAULT)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().centerCrop().into(getView().tv_img);
                    getView().showToast(getView().getString(R.string.edit_success));
                    // Posted after the view is updated, so any subscribers can refresh their own
                    // avatar display.
                    EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartEDIT_HEAD_COMPLETE"));
                }else if ("fail".equals(result)){
                    getView().showToast("修改失败");
                }else{
                    getView().showToast(result);
                }
            }

        }
    }

    /**
     * Downloads the avatar from the head URL when no usable local copy exists, shows it, and
     * writes it to the local cache file.
     */
    class getUserHead extends AsyncTask{
        String url;
        FutureTarget<Bitmap> target;
        public getUserHead(String url){
            this.url =url;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Object result;
            try{
                // original image size
                target = Glide.with(getView()).load(url).asBitmap().into(Integer.MIN_VALUE, Integer.MIN_VALUE);
                // get() blocks this worker thread until Glide finishes loading or throws.
                result = target.get();
            }catch (Exception e){
                result = e;
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object response) {
            if(getView() != null){
                super.onPostExecute(response);
                // loading failed, the exception was returned instead of a bitmap
                if(!(response instanceof Bitmap)){
                    return;
                }
                // The bitmap is converted to bytes twice: once for the view, and once to Base64
                // for the cache file that setUserHead reads.
                getView().setUserHead(Tools.convertByte((Bitmap)response));
                try{
                    Tools.writeFile(getView(),UserManager.getUserManager().getCurrentUser().username,Base64.encodeToString(Tools.convertByte((Bitmap)response),Base64.DEFAULT));
                }catch (Exception e){
                    e.printStackTrace();
                }
                // The bitmap is Glide's: it goes back to Glide, which may still hold it in its cache.
                Glide.clear(target);
            }

        }
    }

}

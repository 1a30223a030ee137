/*
 * Presenter for the user screen: it logs out, changes the password through a dialog and a
 * background network task, shows the avatar, builds a QR business card and refreshes head and
 * nickname when EventBus messages arrive. The avatar is cached as a Base64 string in a file named
 * after the username. setUserHead, createMyCard and the event handler read that file, and the
 * getUserHead task writes it after downloading the image. registerEventBus must be paired with
 * unregisterEventBus so the presenter stops receiving events.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.UserContract;
import com.BRIRARO.jishismart.model.UserModel;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.Activity.ForgetPassActivity;
import com.BRIRARO.jishismart.view.Activity.LoginActivity;
import com.BRIRARO.jishismart.view.Activity.UserActivity;
import com.BRIRARO.jishismart.view.Activity.UserInfoActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UserPresenter extends BasePresenter implements UserContract.Presenter{
    @Override
    public UserActivity getView() {
        return (UserActivity)super.getView();
    }

    @Override
    public void logout() {
        // Clears the saved password for the current username while the current user is still set,
        // which is why it runs before UserManager.logout().
        SPManager.getSPManager().saveUser(getView(),UserManager.getUserManager().getCurrentUser().username,"");
        UserManager.getUserManager().logout();
        getView().showToast(R.string.relogin);
        // Hands result code 1 back to the activity that started this screen before it closes.
        getView().setResult(1);
        getView().finish();
    }

    @Override
    public void toEditPassActivity() {
        final MAlertDialog.Builder builder=new MAlertDialog.Builder(getView());
        final View edit_pass = getView().getLayoutInflater().inflate(R.layout.layout_modify_password, null);
        Tools tools = new Tools();
        final EditText oldpass = (EditText) edit_pass.findViewById(R.id.edit_oldpass);
        tools.setEditTextInhibitInputSpeChat(getView(),oldpass);
        final EditText newpass = (EditText) edit_pass.findViewById(R.id.edit_newpass);
        tools.setEditTextInhibitInputSpeChat(getView(),newpass);
        final EditText ensurepass = (EditText) edit_pass.findViewById(R.id.edit_enturepass);
        tools.setEditTextInhibitInputSpeChat(getView(),ensurepass);
        builder.setContentView(edit_pass);
        builder.setTitle(getView().getString(R.string.btn_edit_password));
        builder.setPositiveButton(getView().getString(R.string.OK),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UserModel userModel=UserManager.getUserManager().getCurrentUser();
                String old=oldpass.getText().toString().trim();
                String newp=newpass.getText().toString().trim();
                String ensure=ensurepass.getText().toString().trim();
                // Checks run on trimmed text: the new password needs at least six characters and
                // then must equal the confirmation. For example, a new password "abc12" (5
                // characters) only sets an error on the new-password field and the task never
                // starts. The old password is not checked here; it is only sent with the request.
                if(newp.length()>=6){
                    if(newp.equals(ensure)){
                        new editPassTask(userModel.username,old,newp).execute();
                        // dismiss() is reached only on the path that starts the task.
                        dialog.dismiss();
                    } else {
                        ensurepass.setError(getView().getString(R.string.password_not_confirm));
                    }
                }else {
                    newpass.setError(getView().getString(R.string.password_length_incorrect));
                }
            }
        });
        builder.setNegativeButton(getView().getString(R.string.btn_cancel),null);
        builder.create().show();
    }

    @Override
    public void toForgetPassActivity() {
        toActivity(ForgetPassActivity.class);
    }

    @Override
    public void setUserHead() {
        UserModel userModel=UserManager.getUserManager().getCurrentUser();
        // head_img stays null when reading the cache file throws, which sends the code to the
        // network branch below.
        String head_img=null;
        try{
            head_img=Tools.readFile(getView(),userModel.username);
        }catch (Exception e){
            e.printStackTrace();
        }
        // A missing cache, or one under 20 characters, counts as no cached avatar. The URL is then
        // shown directly with memory and disk caching off, and getUserHead fetches the same URL in
        // the background to fill the cache file for the next call.
        if(head_img==null||head_img.length()<20){
            Glide.with(getView()).load(userModel.head)
                    .skipMemoryCache(true)
                    .dontAnimate()
                    .centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(getView().user_img);
            //异步刷新 详见内部类
            new getUserHead(userModel.head).execute();
        }else {
            // The cached text is decoded back to image bytes for the view.
            byte[] bytes= Base64.decode(head_img, Base64.DEFAULT);
            getView().setUserHead(bytes);
        }
    }

    /**
     * Downloads the avatar at its original size on a worker thread. Back on the UI thread, it
     * stores the image as a Base64 string in the username-named file that setUserHead,
     * createMyCard and onEventMainThread read.
     */
    class getUserHead extends AsyncTask {
        String url;
        public getUserHead(String url){this.url=url;}
        @Override
        protected Object doInBackground(Object[] params) {
            // Returns either the downloaded Bitmap or the exception that stopped the download.
            Object obj;
            try{
                FutureTarget<Bitmap> target = Glide.with(getView())
                        .load(url)
                        .asBitmap()
                        .into(Target.SIZE_ORIGINAL,Target.SIZE_ORIGINAL);
                obj = target.get();
                return obj;
            }catch (Exception e){
                e.printStackTrace();
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The write is skipped when the view is gone by the time the download ends, and any
            // failure while encoding or writing is only printed.
            if(getView()!=null){
                //将下载的头像储存到本地文件
                try{
                    Tools.writeFile(getView(),UserManager.getUserManager().getCurrentUser().username,Base64.encodeToString(Tools.convertByte((Bitmap)o),Base64.DEFAULT));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    public void createMyCard() {
        // Without a qrId no card is built, and a toast is shown instead.
        String qrId=UserManager.getUserManager().getCurrentUser().qrId;
        if (qrId!=null) {
            final MAlertDialog.Builder builder=new MAlertDialog.Builder(getView());
            View card_view = getView().getLayoutInflater().inflate(R.layout.dialog_mycard, null);
            builder.setContentView(card_view);
            builder.setTitle("我的二维码名片");
            ImageView imageView = (ImageView) card_view.findViewById(R.id.iv_mycard);
            //根据二维码id生成二维码并设置Bitmap
            Tools tools=new Tools();
            UserModel currentUser=UserManager.getUserManager().getCurrentUser();
            // The QR centre picture is the cached avatar when the user has a head URL and the
            // cache file decodes to a bitmap; otherwise the bundled default avatar is used. The QR
            // text is "{type:userinfo,qr_id:" plus the id plus "}", drawn 200 dp square.
            if(currentUser.head.length()>0){
                String user_img=null;
                Bitmap tem=null;
                try{
                    user_img=Tools.readFile(getView(),currentUser.username);
                }catch(Exception e){
                    e.printStackTrace();
                }
                if(user_img!=null&&!"".equals(user_img)){
                    tem=new Tools().convertString(user_img);
                }
                if(tem!=null){
                    imageView.setImageBitmap(CodeUtils.createImage("{type:userinfo,qr_id:" + qrId + "}", tools.dp2px(getView(), 200), tools.dp2px(getView(), 200), tem));
                    // The avatar bitmap is recycled after createImage has produced the QR image
                    // from it.
                    tem.recycle();
                }else{
                    imageView.setImageBitmap(CodeUtils.createImage("{type:userinfo,qr_id:" + qrId + "}", tools.dp2px(getView(), 200), tools.dp2px(getView(), 200), BitmapFactory.decodeResource(getView().getResources(),R.mipmap.avatar_1)));
                }
            }else {
                imageView.setImageBitmap(CodeUtils.createImage("{type:userinfo,qr_id:" + qrId + "}", tools.dp2px(getView(), 200), tools.dp2px(getView(), 200), BitmapFactory.decodeResource(getView().getResources(),R.mipmap.avatar_1)));
            }
            builder.setCanceledOnTouchOutside(true);
            builder.create().show();
        } else {
            getView().showToast("未获取到您的uid");
        }
    }

    @Override
    public void toUserinfoActivity() {
        toActivity(UserInfoActivity.class);
    }
    /**
     * Opens the given activity class from the view with a plain Intent carrying no extras.
     */
    private void toActivity(Class activity){
        Intent intent = new Intent(getView(), activity);
        getView().startActivity(intent);
    }

    @Override
    public void registerEventBus() {
        EventBus.getDefault().register(this);
    }


    /**
     * Handles two action strings; any other action is ignored. A head update reloads the avatar
     * from the cache file and falls back to the head URL through Glide when the file is empty or
     * unreadable. A nickname update copies the current user's name into the view.
     */
    @Subscribe
    public void onEventMainThread(EventMessage eventMessage){
        if(eventMessage.getAction().equals("com.BRIRARO.jishismartEDIT_HEAD_COMPLETE")){
            String head_img=null;
            try{
                head_img=Tools.readFile(getView(),UserManager.getUserManager().getCurrentUser().username);
            }catch (Exception e){
                e.printStackTrace();
            }
            if(head_img!=null&&!"".equals(head_img)){
                byte[] bytes= Base64.decode(head_img, Base64.DEFAULT);
                getView().setUserHead(bytes);
            }else {//如果更新过程中出错
                Glide.with(getView()).load(UserManager.getUserManager().getCurrentUser().head).dontAnimate().centerCrop().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(getView().user_img);
            }
        }else if(eventMessage.getAction().equals("com.BRIRARO.jishismartEDIT_NICK_COMPLETE")){
            getView().setNick(UserManager.getUserManager().getCurrentUser().name);
        }
    }

    @Override
    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sends the password change on a worker thread with a loading indicator shown before it and
     * hidden after it, then maps the returned string to feedback.
     */
    private class editPassTask extends AsyncTask{
        private String username;
        private String oldpass;
        private String newpass;
        public editPassTask(String username,String oldpass,String newpass){
            this.username=username;
            this.oldpass=oldpass;
            this.newpass=newpass;
        }
        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().editPassword(username,oldpass,newpass);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if(getView()!=null){
                getView().hideLoading();
                // "SERVER_EXCEPTION" shows a network error, "success" clears the stored password
                // and opens LoginActivity, and "fail" shows a failure toast. Any other text is
                // shown as it is.
                String result=o.toString();
                if(result.equals("SERVER_EXCEPTION")){
                    getView().showToast(getView().getString(R.string.internet_exception));
                }else if ("success".equals(result)){
                    //清除存储的密码
                    SPManager.getSPManager().saveUser(getView(),username,"");
                    getView().showToast(getView().getString(R.string.edit_success));
                    toActivity(LoginActivity.class);
                }else if("fail".equals(result)){
                    getView().showToast("修改失败！");
                }else{
                    getView().showToast(result);
                }

            }
        }
    }
}

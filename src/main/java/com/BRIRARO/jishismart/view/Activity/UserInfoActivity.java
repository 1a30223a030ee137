/*
 * Profile editing screen: it fills name, sex, account and email from the current user, leaving
 * them blank when there is none, and passes each row tap to UserInfoPresenter. Avatar changes run
 * through the activity result flow. A gallery pick or a camera capture into tempFile is handed to
 * the presenter for cropping. A head-complete event on the EventBus then lets the presenter set
 * the new image. tempFile is kept across recreation through the saved state bundle, which initData
 * also receives.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.UserInfoContract;
import com.BRIRARO.jishismart.model.UserModel;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.presenter.UserInfoPresenter;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.GlideCircleTransform;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UserInfoActivity extends BaseActivity implements UserInfoContract.view, View.OnClickListener {

    private RelativeLayout User_img;
    private RelativeLayout User_nick;
    private RelativeLayout User_sex;
    private RelativeLayout User_email;
    private ImageView btn_back;

    public CircleImageView tv_img;
    public TextView tv_nick;
    public TextView tv_sex;
    public TextView tvEmail;
    private TextView tv_account;

    /**
     * Drawer holding the avatar choices; its buttons and grid are public so code outside the
     * activity can work with them.
     */
    public DrawerLayout DL;       //更改头像框
    public Button close_btn;
    public Button select_btn;
    public GridView IvHead_gv;    //头像数据
    /**
     * Target file for a camera capture; it has to be set before the camera is started because the
     * capture result carries no Uri and is read from here.
     */
    public File tempFile;

    /**
     * Request codes; they must stay distinct, and onActivityResult only acts on RESULT_PICK and
     * RESULT_CAPTURE.
     */
    public static final int RESULT_CAPTURE = 100;
    public static final int RESULT_PICK = 101;
    public static final int CROP_PHOTO = 102;

    //初始化ui,操作事件等，可根据每个activity而单独分开
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new UserInfoPresenter());
        setContentView(R.layout.activity_editinfo);  //设置布局
        //初始化组件
        InitUi();
        // Registered after the views are bound so an arriving event finds them; paired with
        // unregister in onDestroy.
        EventBus.getDefault().register(this);   //注册EventBus
        getPresenter().setUserHead();
        // Gets the saved bundle, which may hold the tempFile stored by onSaveInstanceState.
        getPresenter().initData(savedInstanceState);

    }

    private void InitUi() {

        User_img = (RelativeLayout) findViewById(R.id.User_img);
        User_nick = (RelativeLayout) findViewById(R.id.User_nick);
        User_sex = (RelativeLayout) findViewById(R.id.User_sex);
        User_email = (RelativeLayout) findViewById(R.id.User_email);
        btn_back = (ImageView) findViewById(R.id.iv_Back);

        tv_img = (CircleImageView) findViewById(R.id.self_img);
        tv_nick = (TextView) findViewById(R.id.tv_nick);
        tv_sex = (TextView) findViewById(R.id.tv_sex);
        tv_account = (TextView) findViewById(R.id.tv_account);

        DL = (DrawerLayout) findViewById(R.id.IvHead_DL);
        close_btn = (Button) findViewById(R.id.btnCloseAvatar);
        select_btn = (Button) findViewById(R.id.btnEditAvatar);
        IvHead_gv = (GridView) findViewById(R.id.gvAvatar);
        tvEmail = (TextView)findViewById(R.id.tv_email);


        UserModel userModel = UserManager.getUserManager().getCurrentUser();
        // With no current user the fields keep their layout text instead of failing.
        if (userModel != null) {
            tv_nick.setText(userModel.name);
            tv_sex.setText(userModel.sex);
            tv_account.setText(userModel.username);
            tvEmail.setText(userModel.email);
        }


        User_img.setOnClickListener(this);
        User_nick.setOnClickListener(this);
        User_sex.setOnClickListener(this);
        User_email.setOnClickListener(this);
        btn_back.setOnClickListener(this);

    }

    //获取Presenter操作接口
    @Override
    public UserInfoPresenter getPresenter() {
        return ((UserInfoPresenter) super.getPresenter());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_Back:
                finish();
                break;
            case R.id.User_img:
                getPresenter().modifyImg();
                break;
            case R.id.User_nick:
                getPresenter().modifyNickNmae();
                break;
            case R.id.User_email:
                getPresenter().modifyEmail();
                break;
            case R.id.User_sex:
                getPresenter().modifySex();
                break;
        }

    }

    @Override
    public void setUserHead(byte[] res) {
        // Same loading as the account screen, with caches skipped so a newly uploaded head shows
        // at once, plus centerCrop for this view.
        Glide.with(getApplicationContext())
                .load(res)
                .dontAnimate()
                .transform(new GlideCircleTransform(this))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .into(tv_img);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Android may destroy this activity while the camera app is in front, so the pending file
        // path is saved here.
        outState.putSerializable("tempFile", tempFile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored; only RESULT_OK leads to cropping.
        if (requestCode == RESULT_PICK) {             // 读取相册缩放图片
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                getPresenter().startCropPhoto(uri);
            }
        } else if (requestCode == RESULT_CAPTURE) {
            if (resultCode == RESULT_OK)                // 调用相机拍照保存后
                getPresenter().startCropPhoto(Uri.fromFile(tempFile));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receives every EventMessage posted to the default bus while registered; other actions are
     * ignored.
     */
    @Subscribe
    public void onEventMainThread(EventMessage msg) {
        if (msg.getAction().equals("com.BRIRARO.jishismartGET_HEAD_COMPLETE")) {
            // The cast to Object selects String.valueOf(Object), so whatever get returns is passed
            // on as text, and a null becomes "null".
            getPresenter().setUserImg(String.valueOf((Object) msg.get("result", -1)));
        }
    }

    //生命周期中activity销毁时默认调用
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


}

/*
 * Shows the signed-in user's account and name, and a round avatar whose bytes come from
 * UserPresenter. Each button maps to one presenter action. The presenter's event bus registration
 * in onCreate is paired with unregistration in onDestroy. InitUI runs before setUserHead so that
 * the avatar view exists when the presenter calls back into it.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.UserContract;
import com.BRIRARO.jishismart.model.UserModel;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.presenter.UserPresenter;
import com.BRIRARO.jishismart.util.GlideCircleTransform;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserActivity extends BaseActivity implements UserContract.View, View.OnClickListener {

    public CircleImageView user_img;

    private TextView user_nick;
    private TextView tvName;

    //初始化ui,操作事件等，可根据每个activity而单独分开
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new UserPresenter());
        setContentView(R.layout.activity_user);   //设置布局
        InitUI();
        getPresenter().setUserHead();
        getPresenter().registerEventBus();
    }

    //获取Presenter操作接口
    @Override
    public UserPresenter getPresenter() {
        return (UserPresenter) super.getPresenter();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;

            case R.id.btnForgetPass:
                getPresenter().toForgetPassActivity();
                break;

            case R.id.btnLogout:
                getPresenter().logout();
                break;

            case R.id.btnUserinfo:
                getPresenter().toUserinfoActivity();
                break;

            case R.id.btnEditPass:
                getPresenter().toEditPassActivity();
                break;

            case R.id.btnMyCard:
                getPresenter().createMyCard();
                break;
        }
    }

    private void InitUI()
    {
        // user_nick shows the account name (username), while tvName shows the display name.
        user_img= (CircleImageView) findViewById(R.id.ivAvatar);
        user_nick = (TextView)findViewById(R.id.tvAccount);
        UserModel userModel = UserManager.getUserManager().getCurrentUser();
        user_nick.setText(userModel.username);
        tvName = (TextView)findViewById(R.id.tvName);
        // Initial value only; setNick later replaces it with whatever the presenter passes.
        tvName.setText(userModel.name);
    }

    @Override
    public void setUserHead(byte[] res)
    {
        // Both Glide caches are skipped, so each call decodes the given bytes fresh and a changed
        // avatar is never hidden by a cached copy; the application context ties the load to the
        // app rather than this activity.
        Glide.with(getApplicationContext())
                .load(res)
                .dontAnimate()
                .transform(new GlideCircleTransform(this))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(user_img);
    }

    @Override
    public void setNick(String nick) {
        tvName.setText(nick);
    }

    //生命周期中activity销毁时默认调用
    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no event reaches this view after it starts
        // tearing down.
        getPresenter().unregisterEventBus();
        super.onDestroy();
    }
}

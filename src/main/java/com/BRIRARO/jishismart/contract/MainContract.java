package com.BRIRARO.jishismart.contract;

import android.widget.ImageView;
import android.widget.PopupMenu;

import com.BRIRARO.jishismart.model.EnergySocketDM;
import com.BRIRARO.jishismart.model.RoomModel;
import com.BRIRARO.jishismart.view.Fragment.DailyFragment;
import com.BRIRARO.jishismart.view.Fragment.MonitorFragment;
import com.BRIRARO.jishismart.view.Fragment.RoomsFragment;
import com.BRIRARO.jishismart.view.Fragment.SceneFragment;

import java.util.ArrayList;

/**
 * -------------------------
 * 契约类 (主页)
 * V:  View     完成各种视图的创建以及响应
 * P:  Presenter 根据用户的指令 , 选择数据发送给 V
 * <p/>-----------------------
 */
public interface MainContract {

    /**
     * V 层接口
     */
    interface View {
        /**
         * 注册广播接收者
         */
        void registerBroadcast();

        /**
         * Counterpart of registerBroadcast. Both are declared, so every implementing view must
         * supply both.
         */
        void unregisterBroadcast();

        /**
         *初始化房间页面
         */
        void initRoomPage();

        /**
         * 跳转到各个页面的方法
         */
        void toSceneFragment();

        void toDailyFragment();

        void toRoomsFragment();

        /**
         * toStoreFragment has no matching getter among the fragment accessors below, unlike the
         * scene, daily and rooms pages.
         */
        void toStoreFragment();

        /**
         *获取当前的Fragment
         */
        SceneFragment getSceneFragment();

        DailyFragment getDailyFragment();

        RoomsFragment getRoomsFragment();

        /**
         * No to...Fragment method is declared for the monitor page; it is only exposed here as an
         * accessor.
         */
        MonitorFragment getMonitorFragment();

        /**
         *设置用户的昵称 , 头像 , 用户名及账号
         */
        void setUserHead(byte[] head);

        void setNick(String nick);

        void setUserName(String name);

        void setUserAccount(String account);

        /**
         *设置未读消息及警报的个数
         * @param count
         */
        void setUnreadMessageCount(int count);

        void setUnreadAlertCount(int count);

        /**
         * 删除的动画
         * @param view
         */
        void showDeleteAnim(android.view.View view);

        void removeCancelZone();

        /**
         * 进入/离开取消语音的区域
         */
        void cancelZoneOn();

        void cancelZoneOff();

        /**
         *开始下载更新
         */
        void startDownloading();

        /**
         * Total size comes first, then the downloaded amount. As ints, both are capped at
         * Integer.MAX_VALUE, about 2 GB.
         */
        void showDownload(int totalSize, int downloadedSize);

        void endDownloading();

        /**
         * 弹出对话框提示更新
         * @param percent
         * @param path
         * @param content
         */
        void ensureUpdate(float percent, String path, String content);

        /**
         * Takes only the path, while ensureUpdate above also carries a percent and a content
         * string.
         */
        void ensureInstall(String path);

        /**
         * 关闭侧滑的DrawerLayout
         */
        void closeDrawerlayout();

        /**
         * 打开侧滑的DrawerLayout
         */
        void openDrawerlayout();

        /**
         * 语音是否可用
         * @return
         */
        boolean isSpeakEnable();

        /**
         * Setter paired with isSpeakEnable. SpeakContract.View declares the same two signatures,
         * so one class implementing both contracts satisfies them with a single method each.
         */
        void setSpeakEnable(boolean enable);
    }

    /**
     * Presenter 层处理相关的业务数据
     */
    interface Presenter {
        /**
         *初始化PopupMenu
         *
         * @param popupMenu
         */
        void initPopupMenu(PopupMenu popupMenu);

        /**
         * 注册EventBus
         */
        void registerEventBus();
        /**
         * Counterpart of registerEventBus.
         */
        void unregisterEventBus();

        /**
         *初始化震动器
         */
        void initVibrator();

        /**
         * 跳转到语音界面
         */
        void toSpeakActivity();

        /**
         * 初始化语音识别
         */
        void initSpeech();


        /**
         * 初始化网关设备
         */
        void initGatewayDevices();

        /**
         * 获取MQTT服务器地址
         */
        void getMqttServer();

        /**
         * 登录OTT
         *
         * @param name     账号名
         * @param password 密码
         */
        void loginOTT(String name, String password);

        /**
         * 根据用户名登录OTT
         * @param token
         * @param uid
         * @param name
         */
        void loginOTTWithName(String token, String uid, String name);

        /**
         * 获取未读的信息
         * @param force 强制获取 , true: 强制获取
         */
        void getUnreadMessageCount(boolean force);

        /**
         * Unlike getUnreadMessageCount, this takes no force flag.
         */
        void getUnreadAlertCount();
        /**
         * 获取所有Fragment 中的所有房间图片
         * @return
         */
        ArrayList<ImageView> getAllRoomPic();

        /**
         *  控制设备
         * @param id  设备的ID号
         */
        void callDevice(int id);

        /**
         * 检查设备是否更换
         * @param d1  登陆之前的生成的设备列表
         * @param d2  登录之后生成的设备列表
         */
        void checkDevice(String d1, String d2);

        /**
         * 检查是否需要添加遥控器
         */
        void checkAddRomete();

        /**
         * 初始化房间
         */
        void initRooms();

        /**
         * 初始化场景
         */
        void initScene();

        /**
         * 初始化设置
         */
        void initSettings();

        /**
         * 家庭列表
         */
        void initFamily();

        void switchRoomDevice(RoomModel room);

        /**
         * 初始化摄像头
         */
        void initCamera();

        /**
         * 添加摄像头
         * @param alias 别名
         * @param serial 序列号
         * @param user 账号
         * @param pwd 密码
         */
        void addCamera(final String alias,final int serial,final String user, final int pwd);

        void switchRoomCamera(RoomModel room);

        /**
         * 显示场景
         */
        void showScene();

        void checkUpdate();

        /**
         * Overload of the no-argument checkUpdate. The interface does not tie the no-argument form
         * to either value of man, so each overload is implemented on its own.
         */
        void checkUpdate(boolean man);

        void vibratePositive();

        /**
         * Paired with vibratePositive. Both take no arguments, so the two kinds of vibration
         * differ only by which method is called.
         */
        void vibrateNegative();

        /**
         * 获取当前房间的名字
         * @return
         */
        String getCurrentRoomName();
        /**
         *获取当前房间的类型
         * @return
         */
        int getCurrentRoomType();

        /**
         * Class is raw here, so any class literal compiles, not only activity classes.
         */
        void toActivity(Class clazz);

        void toActivity(Class clazz, int requestCode);

        /**
         * The device id is passed as a String, not as the int used by callDevice.
         */
        void toActivityFinger(Class clazz, String device_id);

        /**
         * 各种没有房间的情况下的处理
         */
        void notifyEmpty();

        /**
         * 判断是否正在删除
         * @return
         */
        boolean isDeleting();

        void initUserinfo();

        void checkLogin();

        void getFamily();

        void showEnergySocketMenu(EnergySocketDM device);

        /**
         * 开始/结束语音
         */
        void startSpeaking();

        /**
         * Counterpart of startSpeaking. cancelSpeaking below is a third, separate way to end
         * speaking.
         */
        void stopSpeaking();

        /**
         * 取消语音
         */
        void cancelSpeaking();

        /**
         * 停止删除设备
         */
        void stopDeletingDevice();

        /**
         *登录摄像头
         */
        void loginCamera();
        /**
         * 检测物联网网关的版本号
         */
        void checkGatewayUpdate();
        /**
         * 初始化摄像头的点击监听
         * @param state
         */
        void initCameraClickListener(ImageView state);

        void installApk(String path);

        /**
         * 开启下载APK
         * @param percent 百分比
         * @param path  放置的本地的路径
         */
        void startDownloading(float percent, String path);
    }
}

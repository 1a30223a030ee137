/*
 * Robolectric end-to-end tests that log a phone number into the app, open the door-bell home and
 * check each door-bell job against BellServer, DoorBellStandIn bells and AnyChatServer: account
 * setup, binding, parameters, keep-alive, calls, rings, media downloads and message records. setUp
 * gives each test a new BellServer and resets two statics of the app. Services are built through
 * mapService or runStartedService, which record their controllers so tearDown can destroy them.
 * The helpers phone() and number() draw from one shared counter, and home() chains keepService,
 * logIn and the Daily tab before it returns the door-bell screen.
 */
package cn.garlefen.mysmartdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.BRIRARO.jishismart.service.DoorRegistService;
import com.BRIRARO.jishismart.view.Activity.LoginActivity;
import com.bairuitech.anychat.AnyChatServer;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.garlefen.mysmartdemo.bean.FileBean;
import cn.garlefen.mysmartdemo.control.DoorBellControlCenter;
import cn.garlefen.mysmartdemo.doorbell.CallActivity;
import cn.garlefen.mysmartdemo.doorbell.ImgRecordDescActivity;
import cn.garlefen.mysmartdemo.doorbell.ImgRecordFragment;
import cn.garlefen.mysmartdemo.doorbell.MediaImgFragment;
import cn.garlefen.mysmartdemo.doorbell.MediaVideoFragment;
import cn.garlefen.mysmartdemo.doorbell.MsgRecordFragment;
import cn.garlefen.mysmartdemo.service.DownloadService;
import cn.garlefen.mysmartdemo.service.KeepBackLocalService;
import cn.garlefen.mysmartdemo.util.SharePreUtil;
import standin.BellServer;
import standin.DoorBellStandIn;
import standin.Jobs;

@RunWith(RobolectricTestRunner.class)
public class DoorBellJobsTest {

    /** The password DoorRegistService gives every door-bell account. */
    private static final String BELL_PWD = "DOORBELL_PASSWORD_PLACEHOLDER";
    /**
     * One counter serves both phone() and number(), so no two values drawn from it share a suffix;
     * for example, phone() then number() give the suffixes 0001 and 0002.
     */
    private static int sSeq;

    private BellServer server;
    private Application app;
    /**
     * Set by keepService. The keep-alive test unbinds it and asks whether the service stopped
     * itself.
     */
    private ServiceController<KeepBackLocalService> keepController;
    /**
     * Every controller made by mapService or runStartedService, in creation order, for tearDown.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A new server before each test; the tests add accounts, bells and notices to it.
        server = BellServer.start();
        app = RuntimeEnvironment.getApplication();
        // External storage is reported as mounted for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // These statics belong to no activity or service that the test destroys, so they are put
        // back to their start values by hand.
        DoorBellControlCenter.sIsCalling = false;
        KeepBackLocalService.sTargetPath = null;
    }

    @After
    public void tearDown() {
        // Walks backwards, so the newest service, such as DownloadService after
        // KeepBackLocalService, is destroyed first.
        for (int i = services.size() - 1; i >= 0; i--) {
            services.get(i).destroy();
        }
    }

    @Test
    public void bellAccountIsSetUpAtLoginAndKeptOnline() throws Exception {
        String phone = phone();
        // The server already holds an account for this phone with the door-bell password, and a
        // bell bound to it.
        DoorBellStandIn bell = bellOf(server.addAccount(phone, BELL_PWD), "front door");
        keepService();

        logIn(phone);
        // Logging in is expected to start DoorRegistService; this picks up that start and runs the
        // service.
        runStartedService(DoorRegistService.class);

        // Passes once the service has logged in to AnyChat; the saved account and the friendship
        // with the bell are checked after that.
        Jobs.waitUntil(() -> DoorBellControlCenter.sIsAnychatLogin);
        assertEquals(phone, SharePreUtil.getInstance(app).getString("account", ""));
        assertTrue(AnyChatServer.areFriends(AnyChatServer.getAppUserId(), bell.anychatId));
    }

    @Test
    public void newBellAccountIsSignedUp() throws Exception {
        // No server account exists for this phone, so the service has to register one, with
        // BELL_PWD as its password.
        String phone = phone();
        logIn(phone);
        runStartedService(DoorRegistService.class);

        Jobs.waitUntil(() -> phone.equals(SharePreUtil.getInstance(app).getString("account", "")));
        assertEquals(BELL_PWD, server.account(phone).password);
    }

    @Test
    public void homeShowsBellsAndUsersChoosesAndReboots() throws Exception {
        BellServer.Account account = account();
        DoorBellStandIn front = bellOf(account, "front door");
        DoorBellStandIn back = bellOf(account, "back door");
        // Back door offline, so that choosing it later shows the offline message and the refresh
        // targets an offline bell.
        back.setOnline(false);
        // A second account binds the front bell under another alias, which gives the user list its
        // second row.
        server.addAccount(phone(), BELL_PWD).bells.put(front.number, "neighbour's view");
        Activity home = home(account);

        TextView title = home.findViewById(R.id.tv_title);
        // The first bound bell is shown as the current device, and it is online, so the video
        // button is visible.
        assertEquals(home.getString(R.string.current_device) + "front door", title.getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_conncet_video).getVisibility());

        Jobs.tap(home, R.id.ll_user_list);
        // The popup opens after the tap has been handled, so the test waits for it before reading
        // its list.
        Jobs.waitUntil(() -> shadowOf(app).getLatestPopupWindow() != null);
        RecyclerView users = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rv_content);
        assertEquals(2, users.getAdapter().getItemCount());

        Jobs.tap(home, R.id.ll_door_bell_list);
        RecyclerView bells = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rv_content);
        item(bells, 2).performClick();
        assertEquals(home.getString(R.string.current_device) + "back door", title.getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_offline_msg).getVisibility());

        ((SwipeRefreshLayout.OnRefreshListener) home).onRefresh();
        Jobs.waitUntil(() -> server.bell(back.number).commands.contains("reboot"));
    }

    @Test
    public void bindBellByQrCodeAndName() throws Exception {
        BellServer.Account account = account();
        // Created but not bound to the account, because binding it is the job under test.
        DoorBellStandIn bell = new DoorBellStandIn(server, number());
        Activity home = home(account);
        Jobs.tap(home, R.id.ibtn_add_device1);
        Intent addIntent = shadowOf(home).getNextStartedActivity();
        Activity add = Jobs.start(addIntent);

        // Granted before the scan button is tapped, so the permission check passes.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // CaptureActivity gives back this text as its scan result.
        CaptureActivity.scanText = bell.number;
        Jobs.tap(add, R.id.ibtn_sao);
        Intent scanIntent = shadowOf(add).getNextStartedActivity();
        Activity scan = Jobs.start(scanIntent);
        // Hands the scanner's result code and intent to the add screen, as the system would when
        // the scanner finishes.
        shadowOf(add).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals(bell.number, ((TextView) add.findViewById(R.id.et_device_no)).getText().toString());
        Jobs.type(add, R.id.et_device_name, "garden gate");
        Jobs.tap(add, R.id.tv_right_msg);
        // Confirms in the popup that tapping save brought up.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_1).performClick();

        Jobs.waitUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The server now maps the bell's number to the typed name.
        assertEquals("garden gate", account.bells.get(bell.number));
        assertTrue(AnyChatServer.areFriends(AnyChatServer.getAppUserId(), bell.anychatId));
        // Gives home the add screen's result, after which its title is expected to switch to the
        // new bell's name.
        shadowOf(home).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        TextView title = home.findViewById(R.id.tv_title);
        Jobs.waitUntil(() -> title.getText().toString().endsWith("garden gate"));
    }

    @Test
    public void wrongOrBoundNumbersAreRefused() throws Exception {
        BellServer.Account account = account();
        DoorBellStandIn bound = bellOf(account, "front door");
        Activity home = home(account);
        Jobs.tap(home, R.id.ibtn_add);
        Activity add = Jobs.next(home);
        TextView name = add.findViewById(R.id.et_device_name);
        Jobs.type(add, R.id.et_device_name, "porch");

        // Five digits are not a valid bell number, so the error goes on the number field.
        Jobs.type(add, R.id.et_device_no, "12345");
        Jobs.tap(add, R.id.tv_right_msg);
        assertEquals(add.getString(R.string.input_error), String.valueOf(((TextView) add.findViewById(R.id.et_device_no)).getError()));
        // A number that is already bound puts its error on the name field instead, and the account
        // keeps its one bell.
        Jobs.type(add, R.id.et_device_no, bound.number);
        Jobs.tap(add, R.id.tv_right_msg);
        assertEquals(add.getString(R.string.had_binded), String.valueOf(name.getError()));
        assertEquals(1, account.bells.size());
    }

    @Test
    public void bellParametersMonitorAndUnbind() throws Exception {
        BellServer.Account account = account();
        DoorBellStandIn bell = bellOf(account, "front door");
        Activity home = home(account);
        Jobs.tap(home, R.id.rl_params);
        Intent paramsIntent = shadowOf(home).getNextStartedActivity();
        FragmentActivity params = (FragmentActivity) Jobs.start(paramsIntent);
        TextView monitor = params.findViewById(R.id.tv_monitor_state);
        // Monitoring of a newly bound bell starts out closed, and its push frame is hidden.
        Jobs.waitUntil(() -> monitor.getText().toString().equals(params.getString(R.string.close)));
        assertEquals(View.GONE, params.findViewById(R.id.fl_mode_push).getVisibility());

        Jobs.tap(params, R.id.rl_doorbell_set);
        View mode = dialog(params, "DoorBellParamDialog");
        // Push is chosen and then call; after confirming, both the call frame and the push frame
        // are visible.
        mode.findViewById(R.id.my_mode_push).performClick();
        mode.findViewById(R.id.my_mode_call).performClick();
        mode.findViewById(R.id.tv_confirm).performClick();
        Jobs.waitUntil(() -> params.findViewById(R.id.fl_mode_call).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, params.findViewById(R.id.fl_mode_push).getVisibility());

        Jobs.tap(params, R.id.rl_monitor);
        ViewGroup sensors = (ViewGroup) dialog(params, "MonitorParamDialog");
        ViewGroup onOff = sensors.findViewById(R.id.my_switch);
        // The on/off control is a view group; the touch goes to its last child rather than being a
        // click on the group.
        touch(onOff.getChildAt(onOff.getChildCount() - 1));
        sensors.findViewById(R.id.my_net_pull).performClick();
        sensors.findViewById(R.id.tv_confirm).performClick();
        Jobs.waitUntil(() -> monitor.getText().toString().equals(params.getString(R.string.open)));
        assertEquals(View.VISIBLE, params.findViewById(R.id.fl_sensor_push).getVisibility());
        // The server-side setting shows that the change was sent to the bell, not only drawn on
        // screen.
        assertEquals(1, (int) server.bell(bell.number).settings.get("sensor_push"));

        Jobs.tap(params, R.id.btn_unbind);
        // Confirming the unbind dialog finishes the screen with RESULT_OK, empties the account's
        // bells and ends the AnyChat friendship.
        dialog(params, "HintDialogFragmemt").findViewById(R.id.tv_confirm).performClick();
        Jobs.waitUntil(params::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(params).getResultCode());
        assertTrue(account.bells.isEmpty());
        Jobs.waitUntil(() -> !AnyChatServer.areFriends(AnyChatServer.getAppUserId(), bell.anychatId));
    }

    @Test
    public void keepAliveSwitchKeepsTheServiceWithoutScreens() throws Exception {
        BellServer.Account account = account();
        bellOf(account, "front door");
        Activity home = home(account);
        Jobs.tap(home, R.id.rl_more_setting);
        Activity setting = Jobs.next(home);
        Switch alive = setting.findViewById(R.id.setting_open_cb);

        alive.performClick();
        // Runs the main-thread work that the click posted, so the preference and the service
        // reaction are in place before the asserts.
        ShadowLooper.idleMainLooper();
        assertTrue(SharePreUtil.getInstance(app).getBoolean("door_isalive", false));
        // With no client bound, the service must not stop itself while keep-alive is on; switching
        // it off makes it stop itself.
        keepController.unbind();
        assertFalse(shadowOf(keepController.get()).isStoppedBySelf());
        alive.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(keepController.get()).isStoppedBySelf());
    }

    @Test
    public void callTheBellAndWatchLive() throws Exception {
        BellServer.Account account = account();
        DoorBellStandIn bell = bellOf(account, "front door");
        Activity home = home(account);
        home.findViewById(R.id.tv_conncet_video).performClick(); // a quick second tap asks no more
        Jobs.tap(home, R.id.tv_conncet_video);
        // The bell has to enter the session, and then the app user has to join the same AnyChat
        // room as the bell.
        Jobs.waitUntil(bell::inSession);
        Jobs.waitUntil(() -> AnyChatServer.isInRoom(AnyChatServer.getAppUserId(), sessionRoom(bell)));
        watchAndHangUp(Jobs.next(home), bell);
    }

    @Test
    public void refusedOrOfflineCallsAreToldSo() throws Exception {
        BellServer.Account account = account();
        DoorBellStandIn bell = bellOf(account, "front door");
        // The bell turns down every call, which the home screen reports in a toast.
        bell.rejectCalls = true;
        Activity home = home(account);
        Jobs.tap(home, R.id.tv_conncet_video);
        assertEquals(home.getString(R.string.str_returncode_requestrefuse), Jobs.toast());

        // Going offline shows the offline message and hides the video button, and no session
        // starts.
        bell.setOnline(false);
        Jobs.waitUntil(() -> home.findViewById(R.id.rl_offline_msg).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.tv_conncet_video).getVisibility());
        assertFalse(bell.inSession());
    }

    @Test
    public void answerARingWithItsSnapshot() throws Exception {
        BellServer.Account account = account();
        DoorBellStandIn bell = bellOf(account, "front door");
        home(account);
        // Rings with "button" as its argument; the rejection test rings with an empty one.
        bell.ring("button");
        Activity call = ring();
        Jobs.waitUntil(() -> call.findViewById(R.id.iv_image).getVisibility() == View.VISIBLE);
        // The caller line reads alias then number in brackets, for example "front
        // door(BELL00000000001)".
        assertEquals("front door(" + bell.number + ")", ((TextView) call.findViewById(R.id.tv_call_name)).getText().toString());

        call.findViewById(R.id.ibtn_accept).performClick(); // a quick second tap, before the waiting dialog is up, asks no more
        Jobs.tap(call, R.id.ibtn_accept);
        Jobs.waitUntil(call::isFinishing);
        // The call screen finishes once the session has begun, with the app user in the bell's
        // room.
        assertTrue(bell.inSession());
        assertTrue(AnyChatServer.isInRoom(AnyChatServer.getAppUserId(), sessionRoom(bell)));
        watchAndHangUp(Jobs.next(call), bell);
        // the call screen gone, the screen may sleep and lock again
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(call);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(
                app.getSystemService(KeyguardManager.class).newKeyguardLock("test"))).isEnabled());
    }

    @Test
    public void rejectARingKeepsItsSnapshotInTheRecords() throws Exception {
        BellServer.Account account = account();
        DoorBellStandIn bell = bellOf(account, "front door");
        Activity home = home(account);
        bell.ring("");
        Activity call = ring();
        Jobs.waitUntil(() -> call.findViewById(R.id.iv_image).getVisibility() == View.VISIBLE);
        // Rejecting ends the ring without any session.
        Jobs.tap(call, R.id.ibtn_reject);
        Jobs.waitUntil(call::isFinishing);
        assertFalse(bell.isRinging());
        assertFalse(bell.inSession());

        Jobs.tap(home, R.id.rl_pull_msg);
        FragmentActivity msgs = (FragmentActivity) Jobs.next(home);
        // The rejected ring's snapshot shows up as one day row in the image records.
        RecyclerView days = fragment(msgs, ImgRecordFragment.class).getView().findViewById(R.id.rv_content);
        assertEquals(1, days.getAdapter().getItemCount());
    }

    @Test
    public void picturesOnTheBellDownloadViewAndDelete() throws Exception {
        BellServer.Account account = account();
        DoorBellStandIn bell = bellOf(account, "front door");
        bell.addPicture("p1.jpg", DoorBellStandIn.snapshot());
        bell.addPicture("p2.jpg", DoorBellStandIn.snapshot());
        MediaImgFragment pictures = media(home(account), MediaImgFragment.class);

        // A refresh lists the bell's two pictures into mImgFiles.
        pictures.onRefresh();
        Jobs.waitUntil(() -> pictures.mImgFiles.size() == 2);
        RecyclerView grid = pictures.getView().findViewById(R.id.rv_content);
        item(grid, 0).performClick();
        Intent view = shadowOf(pictures.getActivity()).getNextStartedActivity();
        ActivityController<ImgRecordDescActivity> viewer = Robolectric.buildActivity(ImgRecordDescActivity.class, view).setup();
        // The viewer pages through both pictures.
        assertEquals(2, ((ViewPager) viewer.get().findViewById(R.id.vp_content)).getAdapter().getCount());
        // back to the list (here the viewer shares the list object the intent carried; a phone gets a copy)
        viewer.pause().stop().destroy();

        // The path is saved first, because the entry leaves the list when it is deleted.
        String deleted = pictures.mImgFiles.get(0).getFilePath();
        // Multi-select mode, so the next row tap selects the picture instead of opening it.
        pictures.getView().findViewById(R.id.tv_choose_more).performClick();
        item(grid, 0).performClick();
        pictures.getView().findViewById(R.id.ibtn_delete).performClick();
        dialog(pictures.getActivity(), "HintDialogFragmemt").findViewById(R.id.tv_confirm).performClick();
        Jobs.waitUntil(() -> pictures.mImgFiles.size() == 1);
        // Deleting removes the local file as well as the list entry.
        assertFalse(new File(deleted).exists());
    }

    @Test
    public void videosOnTheBellDownloadWithProgressOrCancel() throws Exception {
        BellServer.Account account = account();
        DoorBellStandIn bell = bellOf(account, "front door");
        // Transfers wait for progress and finish calls from the test, so the download states can
        // be seen one by one.
        bell.stepTransfers = true;
        bell.addVideo("v1", DoorBellStandIn.snapshot(), "video one".getBytes());
        bell.addVideo("v2", DoorBellStandIn.snapshot(), "video two".getBytes());
        MediaVideoFragment videos = media(home(account), MediaVideoFragment.class);

        videos.onRefresh();
        Jobs.waitUntil(() -> videos.mVideoFiles.size() == 2);
        RecyclerView grid = videos.getView().findViewById(R.id.rv_content);
        // The listing order is not fixed, so v1 is found by its thumbnail name: if entry 0 ends in
        // v1.jpg, v1 is 0 and the other video is 1, otherwise the reverse.
        int v1 = videos.mVideoFiles.get(0).getFilePath().endsWith("v1.jpg") ? 0 : 1;
        FileBean first = videos.mVideoFiles.get(v1), second = videos.mVideoFiles.get(1 - v1);

        item(grid, v1).performClick();
        dialog(videos.getActivity(), "HintDialogFragmemt").findViewById(R.id.tv_confirm).performClick();
        Jobs.waitUntil(() -> bell.pendingTransfers().size() == 1);
        // The only pending transfer is the one the download just asked for.
        int task = bell.pendingTransfers().keySet().iterator().next();
        bell.progress(task, 40);
        // Download states as these asserts use them: 1 while running, 2 when finished, 0 when
        // there is none or it was cancelled.
        waitPolling(() -> first.getDownloadState() == 1);
        bell.finish(task);
        waitPolling(() -> first.getDownloadState() == 2);
        // The finished video sits next to its thumbnail, with .mp4 in place of .jpg.
        assertTrue(new File(first.getFilePath().replace(".jpg", ".mp4")).exists());
        item(grid, v1).performClick();
        Intent play = shadowOf(videos.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());

        item(grid, 1 - v1).performClick();
        dialog(videos.getActivity(), "HintDialogFragmemt").findViewById(R.id.tv_confirm).performClick();
        Jobs.waitUntil(() -> bell.pendingTransfers().size() == 1);
        int task2 = bell.pendingTransfers().keySet().iterator().next();
        bell.progress(task2, 10);
        waitPolling(() -> second.getDownloadState() == 1);
        // Tapping a video that is still downloading asks to cancel; confirming cancels task2 at
        // AnyChat and puts its state back to 0.
        item(grid, 1 - v1).performClick();
        dialog(videos.getActivity(), "HintDialogFragmemt").findViewById(R.id.tv_confirm).performClick();
        Jobs.waitUntil(() -> AnyChatServer.isCancelled(task2));
        assertEquals(0, second.getDownloadState());
    }

    @Test
    public void messageRecordsListAndDelete() throws Exception {
        BellServer.Account account = account();
        DoorBellStandIn bell = bellOf(account, "front door");
        // Two notices for this account and bell, which should be the records list's two rows.
        server.addNotice(account.mobile, bell.number, "alarm", "someone at the door");
        server.addNotice(account.mobile, bell.number, "alarm", "the bell was moved");
        Activity home = home(account);
        Jobs.tap(home, R.id.rl_pull_msg);
        FragmentActivity msgs = (FragmentActivity) Jobs.next(home);
        MsgRecordFragment records = fragment(msgs, MsgRecordFragment.class);
        RecyclerView list = records.getView().findViewById(R.id.rv_content);
        Jobs.waitUntil(() -> list.getAdapter().getItemCount() == 2);

        item(list, 0).findViewById(R.id.fl_delete).performClick();
        // The delete confirmation is a popup window, not a dialog fragment.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_confirm).performClick();
        Jobs.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        // Counts only this account's notices left on the server after the delete.
        assertEquals(1, server.notices.stream().filter(n -> n.account.equals(account.mobile)).count());
    }

    // ---------------- helpers ----------------

    private BellServer.Account account() {
        return server.addAccount(phone(), BELL_PWD);
    }

    /** The app's user logs in, opens Daily and the door bell: the door-bell home (service bound and logged in). */
    private Activity home(BellServer.Account account) throws Exception {
        // The keep service is mapped before login, so that bindService calls made from the app get
        // an answer.
        keepService();
        Activity main = Jobs.next(logIn(account.mobile));
        // Saves the bell account and password as the first two tests expect setup to save them, so
        // home finds them.
        SharePreUtil.getInstance(app).setString("account", account.mobile);
        SharePreUtil.getInstance(app).setString("pwd", BELL_PWD);
        main.findViewById(com.BRIRARO.jishismart.R.id.rbTabDaily).performClick();
        // Lets the tab switch take effect before the door-bell entry is tapped.
        ShadowLooper.idleMainLooper();
        Jobs.tap(main, com.BRIRARO.jishismart.R.id.daily_doorbell);
        Activity home = Jobs.next(main);
        // Home is returned only once the AnyChat login has completed.
        Jobs.waitUntil(() -> DoorBellControlCenter.sIsAnychatLogin);
        return home;
    }

    /** A new user of the app (cloud) logs in with phone on the login screen. */
    private static Activity logIn(String phone) throws Exception {
        // Registers the cloud user first, so that the login with this phone and password can
        // succeed.
        Jobs.servers().addUser(phone, "secret");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Jobs.type(login, com.BRIRARO.jishismart.R.id.etTel, phone);
        Jobs.type(login, com.BRIRARO.jishismart.R.id.etPassword, "secret");
        Jobs.tap(login, com.BRIRARO.jishismart.R.id.btnLogin);
        return login;
    }

    /** The media screen of the home's current bell, and its page of the given kind. */
    private <T extends Fragment> T media(Activity home, Class<T> page) {
        // Mapped before the media screen opens, so its bindService gets an answer.
        mapService(DownloadService.class);
        Jobs.tap(home, R.id.rl_media);
        return fragment((FragmentActivity) Jobs.next(home), page);
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
        // Returns the first attached fragment of the class, and fails the test if there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** The view of the dialog shown under tag. */
    private static View dialog(Activity activity, String tag) {
        // Runs pending main-thread work, so a dialog fragment that has just been shown is added
        // before the lookup by tag.
        ShadowLooper.idleMainLooper();
        Fragment f = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f.getView();
    }

    /** The laid-out row of a list at position. */
    private static View item(RecyclerView list, int position) {
        // A RecyclerView has no view holders until it is measured and laid out, so it is given a
        // fixed 1080 by 1920 frame first.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Fails if the row at this position was not laid out within that frame.
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** Waits while the clock runs on, for the download service's progress queries (every 0.5 s). */
    private static void waitPolling(BooleanSupplier condition) {
        Jobs.waitUntil(() -> {
            // Each check moves the main looper clock on by 500 ms, so the service's timed progress
            // queries fire between checks.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** A finger down and up on the same spot. */
    private static void touch(View view) {
        // Down at time 0 and up at 10 ms, both at (1,1), so the view sees a tap and not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The call screen the door-bell service opens for a ring. */
    private Activity ring() {
        final Intent[] started = new Intent[1];
        // Each poll takes one started activity off the queue, so any activity started before
        // CallActivity is dropped.
        Jobs.waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(CallActivity.class.getName()));
        return Jobs.start(started[0]);
    }

    /** The session window shows the bell's name and the stand-in's (grey) frame; a hang-up ends the bell's session. */
    private static void watchAndHangUp(Activity session, DoorBellStandIn bell) {
        assertEquals("front door", ((TextView) session.findViewById(R.id.tv_name)).getText().toString());
        ImageView video = session.findViewById(R.id.iv_video);
        // The session's first frame is expected to be dark grey, checked at pixel (0,0).
        assertEquals(Color.DKGRAY, ((BitmapDrawable) video.getDrawable()).getBitmap().getPixel(0, 0));
        // The room is read before the hang-up, because afterwards sessionRoom would find the bell
        // in no room.
        int room = sessionRoom(bell);
        Jobs.tap(session, R.id.ibtn_hang_up);
        Jobs.waitUntil(() -> !bell.inSession());
        assertTrue(session.isFinishing());
        assertFalse(AnyChatServer.isInRoom(AnyChatServer.getAppUserId(), room));
    }

    private static int sessionRoom(DoorBellStandIn bell) {
        // Tries rooms 5001 to 5999 in turn for the bell's AnyChat id, and gives -1 if the bell is
        // in none of them.
        for (int room = 5001; room < 6000; room++) {
            if (AnyChatServer.isInRoom(bell.anychatId, room)) {
                return room;
            }
        }
        return -1;
    }

    private static synchronized String phone() {
        // ++sSeq then a four-digit suffix; for example, sSeq 6 becomes 7 and gives "13700000007".
        return "1370000" + String.format("%04d", ++sSeq);
    }

    private static synchronized String number() {
        // Same counter as phone(); for example, sSeq 7 gives "BELL00000000008".
        return "BELL0000000" + String.format("%04d", ++sSeq);
    }

    /** A new bell, bound to the account under alias, and an AnyChat friend of the account's user. */
    private DoorBellStandIn bellOf(BellServer.Account account, String alias) {
        DoorBellStandIn bell = new DoorBellStandIn(server, number());
        // The account's AnyChat user is 30000 plus its id (id 4 gives 30004), added only with the
        // first bell so that it is not added twice.
        if (account.bells.isEmpty()) {
            AnyChatServer.addUser(30000 + account.id, account.mobile, false);
        }
        account.bells.put(bell.number, alias);
        // Each bound bell is made an AnyChat friend of the account's user.
        AnyChatServer.addFriend(30000 + account.id, bell.anychatId);
        return bell;
    }

    /** The door-bell service, created and answering bindService as the system would. */
    private void keepService() {
        keepController = mapService(KeepBackLocalService.class);
    }

    private <T extends Service> ServiceController<T> mapService(Class<T> cls) {
        // The service is created but not started; its own binder, from onBind, is registered as
        // the answer to bindService for its intent.
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        services.add(controller);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), new ComponentName(app, cls),
                controller.get().onBind(null));
        return controller;
    }

    /** Waits for the app to start the service, then runs it as the system would. */
    private <T extends Service> T runStartedService(Class<T> cls) {
        final Intent[] started = new Intent[1];
        Jobs.waitUntil(() -> {
            Intent intent;
            // Takes started services off the queue one by one, dropping others, until this class's
            // intent appears.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent().getClassName().equals(cls.getName())) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        });
        // Runs the service with the captured intent, start flags 0 and start id 1, and records it
        // for tearDown.
        ServiceController<T> controller = Robolectric.buildService(cls, started[0]).create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }
}

/*
 * Each test creates a fresh user and family with one room, one gateway and three devices: a lamp,
 * a curtain and a door lock whose password is 1234. The same devices are registered both in the
 * CloudServer and on the GatewayStandIn. The test then logs in through LoginActivity and waits
 * until the current family shows that gateway online with its three devices. The gateway and IR
 * centre servers are started once and shared through static fields, while the counter next gives
 * each test its own phone, family name, gateway uuid and device macs. Device states are read back
 * from the gateway side, and spoken words are set on SpeechRecognizer before the button is
 * pressed.
 */
package com.BRIRARO.jishismart.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.util.Base64;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.ListView;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.WidgetFamilyManager;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.service.JSGuardService;
import com.BRIRARO.jishismart.service.JSService;
import com.BRIRARO.jishismart.service.MyJobService;
import com.BRIRARO.jishismart.service.widgetservice;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.greendao.DbManager;
import com.BRIRARO.jishismart.util.JavaScriptObject;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.model.manager.YKManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.util.guide.HighLight;
import com.BRIRARO.jishismart.view.Activity.BGMActivity;
import com.BRIRARO.jishismart.view.Activity.DeviceActivity;
import com.BRIRARO.jishismart.view.Activity.SpeakActivity;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.BRIRARO.jishismart.view.Activity.HelpActivity;
import com.BRIRARO.jishismart.view.Activity.JSWidget;
import com.BRIRARO.jishismart.view.Activity.SettingActivity;
import com.BRIRARO.jishismart.view.Activity.LoginActivity;
import com.BRIRARO.jishismart.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import standin.CloudServer;
import standin.GatewayStandIn;
import standin.Jobs;
import standin.IrCentreStandIn;
import standin.OttStandIn;
import standin.YkanServer;

/** Background music, voice assistant, home-screen widget, settings, app update and keep-alive. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Started on first use and kept for the rest of the run; centres() starts irCentres the same
     * way.
     */
    private static GatewayStandIn gateways;
    private static IrCentreStandIn irCentres;
    /**
     * Starts at 100 and is raised before its first use, so the first test gets 101: phone
     * 13919000101, gateway gw19101 and lamp 00124B19A101.
     */
    private static int next = 100;

    private CloudServer cloud;
    private CloudServer.User user;
    private CloudServer.Family family;
    private CloudServer.Room hall;
    private String uuid, lamp, curtain, door;

    @Before
    public void setUp() throws Exception {
        cloud = Jobs.servers();
        // The class lock makes the check-and-start and the increment one step, so two setUps never
        // start the server twice or share a number.
        synchronized (AppJobsTest.class) {
            if (gateways == null) {
                gateways = GatewayStandIn.start();
            }
            next++;
        }
        user = cloud.addUser("13919000" + next, "secret");
        family = cloud.addFamily(user, "Home " + next);
        // hall keeps the room for the air-conditioner test, which adds a remote to it by id.
        CloudServer.Room room = hall = cloud.addRoom(family, "Hall", 2);
        uuid = "gw19" + next;
        lamp = "00124B19A" + next;
        curtain = "00124B19B" + next;
        door = "00124B19C" + next;
        // The uuid and the macs are the same on the cloud and on the gateway side, and the device
        // types match, so the app's family and the gateway's states refer to the same devices.
        cloud.addGateway(family, uuid, "Hall gateway", "AA:BB:CC:19:11:" + next);
        cloud.addDevice(uuid, "light_sw_1", "台灯", lamp, room.id);
        cloud.addDevice(uuid, "curtain", "窗帘", curtain, room.id);
        // The lock's cloud password 1234 is the one the voice test types to open it.
        cloud.addDevice(uuid, "door_lock_1", "大门", door, room.id).doorPass = "1234";
        gateways.addGateway(uuid);
        gateways.addDevice(uuid, lamp, "light_sw_1");
        gateways.addDevice(uuid, curtain, "curtain");
        gateways.addDevice(uuid, door, "door_lock_1");
    }

    /**
     * Lets the room pictures the test's log-in asked for arrive: Glide hands a picture over through the main looper,
     * which the next test starts empty, and a picture lost so keeps the app's background tasks waiting for good.
     */
    @After
    public void letPictureLoadsEnd() {
        // The end is taken from the wall clock, so the wait lasts about 500 ms of real time.
        long end = System.currentTimeMillis() + 500;
        Jobs.waitUntil(() -> System.currentTimeMillis() > end);
    }

    // ---------------------------------------------------------------- background music

    @Test
    public void backgroundMusicOfTheBoundOttBox() throws Exception {
        // The mac is made unique per test with next, and cloud.addOtt binds this box to the user.
        String mac = "0a19000000" + next;
        OttStandIn box = OttStandIn.start(mac);
        try {
            int first = box.addMusic("Song A", "Singer A");
            int second = box.addMusic("Song B", "Singer B");
            box.addMusic("Song C", "Singer C");
            cloud.addOtt(user, mac, "Living box");
            MainActivity home = logIn();
            home.findViewById(R.id.rbTabDaily).performClick();
            Jobs.waitUntil(() -> home.findViewById(R.id.btnBGM) != null);
            Jobs.tap(home, R.id.btnBGM);
            Jobs.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.spOTT) != null);
            tapInDialog(R.id.btnMAlertPositive);
            BGMActivity bgm = (BGMActivity) Jobs.next(home);
            ListView list = (ListView) bgm.findViewById(R.id.lvPullable);
            // Three songs give four rows, and row 1 is played as the first song.
            Jobs.waitUntil(() -> list.getAdapter().getCount() == 4);
            pick(bgm, R.id.lvPullable, 1); // play the first song
            // Each step waits first on the box's state and then on what the app shows.
            Jobs.waitUntil(() -> box.status() == OttStandIn.PLAYING && box.current().id == first);
            Jobs.waitUntil(() -> playing(bgm).equals("Song A"));
            Jobs.tap(bgm, R.id.ivPlay); // pause
            Jobs.waitUntil(() -> box.status() == OttStandIn.PAUSED);
            Jobs.waitUntil(() -> status(bgm, 1).equals("已暂停"));
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS); // the list takes a new tap 600 ms after the last
            pick(bgm, R.id.lvPullable, 1); // continue
            Jobs.waitUntil(() -> box.status() == OttStandIn.PLAYING && status(bgm, 1).equals("播放中"));
            // Next and previous move from song A to B and back, checked by song id on the box and
            // by title in the bar.
            Jobs.tap(bgm, R.id.ivNext);
            Jobs.waitUntil(() -> box.current().id == second && playing(bgm).equals("Song B"));
            Jobs.tap(bgm, R.id.ivPrevious);
            Jobs.waitUntil(() -> box.current().id == first && playing(bgm).equals("Song A"));
            assertEquals(OttStandIn.PLAYING, box.status());
        } finally {
            box.stop();
        }
    }

    @Test
    public void backgroundMusicWithNoBoundBoxAsksToBindOne() {
        // With no OTT added for this user, the button only shows the bind-first toast and starts
        // nothing.
        MainActivity home = logIn();
        home.findViewById(R.id.rbTabDaily).performClick();
        Jobs.waitUntil(() -> home.findViewById(R.id.btnBGM) != null);
        Jobs.tap(home, R.id.btnBGM);
        assertEquals(home.getString(R.string.bind_ott_first), Jobs.toast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- voice assistant

    @Test
    public void voiceAssistantSwitchesDevicesRunsScenesOpensTheLockAndScreensAndChats() throws Exception {
        // The scene 回家_1 sets the lamp's switch to 0. The family must list it before the assistant
        // can run it, hence the wait on scenes.
        gateways.addScene(uuid, "回家_1", new JSONArray().put(new JSONObject().put("mac", lamp).put("switch", 0)));
        MainActivity home = logIn();
        Jobs.waitUntil(() -> family().scenes.size() == 1);
        // An ACTION_UP on its own, with no long click before it, opens the assistant.
        touch(home.findViewById(R.id.ivSpeak), MotionEvent.ACTION_UP); // a tap on the microphone opens the assistant
        SpeakActivity speak = (SpeakActivity) Jobs.next(home);
        say(speak, "打开台灯");
        // Each state is read from the gateway side: switch for the lamp, touch for the curtain and
        // door_value for the lock.
        Jobs.waitUntil(() -> state(lamp, "switch") == 1);
        say(speak, "打开窗帘");
        Jobs.waitUntil(() -> state(curtain, "touch") == 1);
        say(speak, "情景回家");
        // The lamp was switched on just before, so seeing it back at 0 shows that the scene ran.
        Jobs.waitUntil(() -> state(lamp, "switch") == 0);
        say(speak, "开启台灯"); // the two-character keyword, not "开" and a device "启台灯"
        Jobs.waitUntil(() -> state(lamp, "switch") == 1);
        say(speak, "打开大门"); // the lock asks for its password, which the cloud checks
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.etFingerPw) != null);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.etFingerPw)).setText("1234");
        tapInDialog(R.id.btnMAlertPositive);
        Jobs.waitUntil(() -> state(door, "door_value") == 1);
        say(speak, "你是谁");
        assertTrue(spoken().contains("语音助手"));
        say(speak, "看看设备");
        // The words 看看设备 make the assistant start DeviceActivity.
        assertTrue(Jobs.next(speak) instanceof DeviceActivity);
    }

    @Test
    public void voiceAssistantAnswersAWrongLockPasswordAndAnUnknownDevice() throws Exception {
        MainActivity home = logIn();
        touch(home.findViewById(R.id.ivSpeak), MotionEvent.ACTION_UP);
        SpeakActivity speak = (SpeakActivity) Jobs.next(home);
        say(speak, "打开大门");
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.etFingerPw) != null);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.etFingerPw)).setText("0000");
        tapInDialog(R.id.btnMAlertPositive);
        Jobs.waitUntil(() -> "密码错误".equals(spoken()));
        assertEquals(0, state(door, "door_value"));
        say(speak, "打开冰箱");
        // The family has no 冰箱, and the assistant's answer names the device that was said.
        Jobs.waitUntil(() -> spoken() != null && spoken().contains("冰箱"));
    }

    @Test
    public void voiceAssistantSetsTheAirConditioner() throws Exception {
        YkanServer ykan = YkanServer.start();
        IrCentreStandIn centres = centres();
        // The remote centre is added to the family in the cloud and registered by its uuid with
        // the IR centres.
        CloudServer.Remote remote = cloud.addRemote(family, "中心", "AA:BB:CC:19:22:" + next);
        centres.addCentre(remote.uuid);
        JSONObject keys = addAirConditioner(ykan, remote, hall.id);
        MainActivity home = logIn();
        // Waits until a room lists the 空调 remote and YKManager sees the centre online, so the
        // voice commands have a centre to go to.
        Jobs.waitUntil(() -> family().rooms.stream().anyMatch(r -> r.yk.stream().anyMatch(y -> y.name.equals("空调")))
                && YKManager.getykManager().gizWifiDevices.stream().anyMatch(c -> c.getUuid().equals(remote.uuid) && c.getOnline()));
        touch(home.findViewById(R.id.ivSpeak), MotionEvent.ACTION_UP);
        SpeakActivity speak = (SpeakActivity) Jobs.next(home);
        YKManager.getykManager().setVoiceAirType(""); // no mode said yet, as at the app's start: a sweep cools
        say(speak, "空调左右扫风");
        // Each command is checked by comparing the src of a named key in the code table with the
        // last code the centre received.
        Jobs.waitUntil(() -> keys.optJSONObject("r_s0_16_u1_l1_p0").optString("src").equals(centres.lastCode(remote.uuid)));
        say(speak, "空调制冷26度");
        Jobs.waitUntil(() -> keys.optJSONObject("r_s0_26_u0_l0_p0").optString("src").equals(centres.lastCode(remote.uuid)));
        SpeechRecognizer.setSpokenText("空调制冷二十五度"); // the chat shows it in digits
        // The button is pressed directly instead of through say, because say waits for the exact
        // spoken words in the chat, and the chat shows them in digits.
        speak.findViewById(R.id.btnSpeak).performLongClick();
        touch(speak.findViewById(R.id.btnSpeak), MotionEvent.ACTION_UP);
        Jobs.waitUntil(() -> keys.optJSONObject("r_s0_25_u0_l0_p0").optString("src").equals(centres.lastCode(remote.uuid)));
    }

    @Test
    public void holdToTalkOnTheHomeScreenSwitchesADevice() throws Exception {
        MainActivity home = logIn();
        SpeechRecognizer.setSpokenText("打开台灯");
        View mic = home.findViewById(R.id.ivSpeak);
        // On the home screen, a long press, a move and a release send the words straight to the
        // devices; no activity is started.
        mic.performLongClick();
        touch(mic, MotionEvent.ACTION_MOVE);
        touch(mic, MotionEvent.ACTION_UP);
        Jobs.waitUntil(() -> state(lamp, "switch") == 1);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- home-screen widget

    @Test
    public void homeScreenWidgetShowsAndSwitchesTheFamilyRunsByVoiceAndOpensTheApp() throws Exception {
        // A second family gives the widget's next and previous buttons somewhere to go.
        cloud.addFamily(user, "Villa " + next);
        gateways.addScene(uuid, "回家_1", new JSONArray().put(new JSONObject().put("mac", lamp).put("switch", 0)));
        Context app = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        shadowOf(widgets).createWidget(JSWidget.class, R.layout.layout_js_app_widget); // the widget is on the home screen
        // Taken from the started services once the widget has been created.
        widgetservice service = widgetService();
        logIn(); // the app hands the widget its login
        // widgetText reads the label from the service's current RemoteViews; it shows 当前家庭:
        // followed by the family name.
        Jobs.waitUntil(() -> ("当前家庭:Home " + next).equals(widgetText(service, R.id.widget_family_name)));
        app.sendBroadcast(new Intent("btn_next_family"));
        Jobs.waitUntil(() -> ("当前家庭:Villa " + next).equals(widgetText(service, R.id.widget_family_name)));
        app.sendBroadcast(new Intent("btn_next_family")); // next again wraps round to the first family,
        app.sendBroadcast(new Intent("btn_before_family")); // previous goes back to the last, before their answers come
        Jobs.waitUntil(() -> ("当前家庭:Villa " + next).equals(widgetText(service, R.id.widget_family_name)));
        app.sendBroadcast(new Intent("btn_before_family"));
        Jobs.waitUntil(() -> ("当前家庭:Home " + next).equals(widgetText(service, R.id.widget_family_name)));
        // The widget's own current family must list the scene before the spoken scene name can run
        // it.
        Jobs.waitUntil(() -> WidgetFamilyManager.getWidgetFamilyManager().getWidgetCurrentFamily().scenes.size() == 1);
        SpeechRecognizer.setSpokenText("打开台灯");
        app.sendBroadcast(new Intent("btn_speak"));
        Jobs.waitUntil(() -> state(lamp, "switch") == 1);
        tasksDone(); // the last page's own answer reloads the family, and its scene comes again
        Jobs.waitUntil(() -> WidgetFamilyManager.getWidgetFamilyManager().getWidgetCurrentFamily().scenes.size() == 1);
        SpeechRecognizer.setSpokenText("情景回家");
        app.sendBroadcast(new Intent("btn_speak"));
        Jobs.waitUntil(() -> state(lamp, "switch") == 0);
        // FLAG_NO_CREATE returns only an existing PendingIntent, so a match here shows the widget
        // registered one that opens MainActivity.
        PendingIntent picture = PendingIntent.getActivity(app, 0, new Intent(app, MainActivity.class), PendingIntent.FLAG_NO_CREATE);
        assertEquals(MainActivity.class.getName(), shadowOf(picture).getSavedIntent().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- settings, about, guide, help, store

    @Test
    public void settingsSwitchVibrationAndKeepAliveAndClearTheLocalDatabase() {
        MainActivity home = logIn();
        Context app = RuntimeEnvironment.getApplication();
        // Waits until gateways are in the local database, so clearing it has something to remove.
        Jobs.waitUntil(() -> DbManager.getDaoSession(app).getGatewayInfoDao().count() > 0);
        Jobs.tap(home, R.id.btnSettings);
        SettingActivity settings = (SettingActivity) Jobs.next(home);
        // Vibration starts on. One tap turns it off and one tap turns keep-alive on, and both are
        // read back from SPManager.
        assertTrue(((Switch) settings.findViewById(R.id.setting_open_cb)).isChecked());
        Jobs.tap(settings, R.id.setting_open_cb);
        Jobs.tap(settings, R.id.setting_open_cb_alive);
        assertFalse(SPManager.getSPManager().getVibrateMode(app));
        assertTrue(SPManager.getSPManager().getAliveMode(app));
        Jobs.tap(settings, R.id.setting_clear);
        Jobs.waitUntil(() -> DbManager.getDaoSession(app).getGatewayInfoDao().count() == 0);
        Jobs.waitUntil(() -> ShadowToast.showedToast("清除成功"));
        Jobs.tap(settings, R.id.setting_about);
        assertEquals("版本号：1.0", shown(Jobs.next(settings), R.id.tvVersion));
    }

    @Test
    public void firstRunGuideThenHelpAndStore() {
        MainActivity home = logIn();
        // Each round looks at the topmost child of the decor view; a tap must detach that overlay
        // before the next one is looked for.
        for (int step = 0; step < 3; step++) { // three highlights, each gone with a tap
            ViewGroup decor = (ViewGroup) home.getWindow().getDecorView();
            Jobs.waitUntil(() -> guide(decor) != null);
            View overlay = guide(decor);
            tapOn(overlay);
            assertNull(overlay.getParent());
        }
        // After the three steps, the first-run flag is cleared.
        assertFalse(SPManager.getSPManager().getIsFirst(home));
        Jobs.tap(home, R.id.btnDesc);
        HelpActivity help = (HelpActivity) Jobs.next(home);
        WebView page = (WebView) help.findViewById(R.id.wvHelp);
        assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
        ((JavaScriptObject) shadowOf(page).getJavascriptInterface("jsObject")).closeActivity(); // the page's back link
        assertTrue(help.isFinishing());
        home.findViewById(R.id.rbTabStore).performClick();
        Jobs.waitUntil(() -> home.findViewById(R.id.wvStore) != null);
        // findViewById returns null until the store tab's page exists, hence the wait; the page
        // loads the cloud's base URL plus store.
        assertEquals(cloud.baseUrl() + "store", shadowOf((WebView) home.findViewById(R.id.wvStore)).getLastLoadedUrl());
    }

    // ---------------------------------------------------------------- app update

    @Test
    public void updateFromTheDrawerDownloadsAndOffersToInstall() throws Exception {
        byte[] build = "app build 4 2.0".getBytes("UTF-8");
        // Release 4 with version 2.0. The finally block puts 1.0 back, so later tests find no
        // newer version.
        cloud.setAppRelease(4, "2.0", "Faster。Smaller", build);
        try {
            MainActivity home = logIn();
            Jobs.tap(home, R.id.btnUpdate);
            Jobs.waitUntil(() -> dialogTitled(home.getString(R.string.ensure_update)));
            // Tells the package manager that the file at the download path is this package, signed
            // like the installed app. The next test shows the download is refused without this.
            signedLikeTheApp(downloaded("2.0"));
            tapInDialog(R.id.btnMAlertPositive);
            Jobs.waitUntil(() -> dialogTitled(home.getString(R.string.download_success)));
            tapInDialog(R.id.btnMAlertPositive);
            Intent install = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The install intent views the downloaded file as an APK, and its bytes equal the
            // release's.
            assertArrayEquals(build, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        } finally {
            cloud.setAppRelease(4, "1.0", "", "app build 4 1.0".getBytes("UTF-8"));
        }
    }

    @Test
    public void aDownloadNotSignedLikeTheAppIsRefused() throws Exception {
        // No archive info is set for this file. The app shows the network-error toast, no file is
        // left at the download path and no install is offered.
        cloud.setAppRelease(4, "2.1", "", "someone else's build".getBytes("UTF-8"));
        try {
            MainActivity home = logIn();
            Jobs.tap(home, R.id.btnUpdate);
            Jobs.waitUntil(() -> dialogTitled(home.getString(R.string.ensure_update)));
            tapInDialog(R.id.btnMAlertPositive);
            assertEquals(home.getString(R.string.internet_exception), Jobs.toast());
            assertFalse(downloaded("2.1").exists());
            assertNull(shadowOf(home).getNextStartedActivity());
        } finally {
            cloud.setAppRelease(4, "1.0", "", "app build 4 1.0".getBytes("UTF-8"));
        }
    }

    @Test
    public void silentCheckAfterStartTellsOfANewVersionAndTheDrawerOfNone() throws Exception {
        SPManager.getSPManager().setIsFirst(RuntimeEnvironment.getApplication(), false); // the guide was seen before
        cloud.setAppRelease(4, "2.2", "", "app build 4 2.2".getBytes("UTF-8"));
        MainActivity home;
        try {
            home = logIn();
            // Ten seconds of looper time pass, so the check the app schedules after start can run
            // and show its toast.
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            Jobs.waitUntil(() -> ShadowToast.showedToast(home.getString(R.string.new_version_available)));
        } finally {
            cloud.setAppRelease(4, "1.0", "", "app build 4 1.0".getBytes("UTF-8"));
        }
        // The release was set back to 1.0 before this tap, so the drawer's check reports the
        // latest version.
        Jobs.tap(home, R.id.btnUpdate);
        Jobs.waitUntil(() -> ShadowToast.showedToast(home.getString(R.string.lastest_version_already)));
    }

    // ---------------------------------------------------------------- keep-alive

    @Test
    public void keepAliveServicesRestartEachOther() {
        Application app = RuntimeEnvironment.getApplication();
        // Starting JSService starts JSGuardService twice and then MyJobService; the queue of
        // started services is checked in that order.
        ServiceController<JSService> main = Robolectric.buildService(JSService.class).create().startCommand(0, 1);
        assertEquals(JSGuardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        shadowOf(app).getNextStartedService(); // the guard once more, from the start command
        assertEquals(MyJobService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Destroying the guard starts JSService again.
        Robolectric.buildService(JSGuardService.class).create().destroy();
        assertEquals(JSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // a service that runs is not started again
        ActivityManager.RunningServiceInfo guard = new ActivityManager.RunningServiceInfo();
        guard.service = new ComponentName(app, JSGuardService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(guard));
        shadowOf(app).clearStartedServices();
        main.destroy();
        // With the guard reported as running, destroying the main service starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theScheduledJobSignsInAgainAndReconnectsAfterTheAppWasKilled() throws Exception {
        logIn();
        Context app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Logging in leaves MyJobService as the first pending job.
        assertEquals(MyJobService.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());
        // the system kills the app: what it kept in memory is gone
        MqttManager mqtt = MqttManager.getMqttManager();
        mqtt.mqttClient.disconnect();
        mqtt.mqttClient.close();
        // With mqttClient null, the last wait can only pass once the job has made a new connected
        // client.
        mqtt.mqttClient = null;
        UserManager.getUserManager().clearCurrentUser();
        FamilyManager.getFamilyManager().familyList.clear();
        FamilyManager.getFamilyManager().clearCurrentFamily();
        MyJobService job = Robolectric.buildService(MyJobService.class).create().get();
        // onStartJob returning true means the work goes on in the background; the test then waits
        // for the job to report it has finished.
        assertTrue(job.onStartJob(null));
        Jobs.waitUntil(() -> shadowOf(job).getIsJobFinished());
        // The job has rebuilt the same family from the cloud, with its gateway and three devices.
        assertEquals(family.id, family().id);
        assertEquals(uuid, family().gateways.get(0).uuid);
        assertEquals(3, family().gateways.get(0).devices.size());
        Jobs.waitUntil(() -> mqtt.mqttClient != null && mqtt.mqttClient.isConnected());
    }

    @Test
    public void aNetworkChangeReconnectsMqtt() throws Exception {
        logIn();
        MqttManager mqtt = MqttManager.getMqttManager();
        // The client is only disconnected, not closed or cleared, so the same object must
        // reconnect after the connectivity broadcast.
        mqtt.mqttClient.disconnect(); // the connection went with the old network
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Jobs.waitUntil(() -> mqtt.mqttClient.isConnected());
        gateways.report(uuid, lamp, "switch", 1); // the app hears its gateway again
        // The lamp's value of 1 in the family shows that the reconnected client receives the
        // gateway's messages again.
        Jobs.waitUntil(() -> !family().gateways.isEmpty() && family().gateways.get(0).devices.stream().anyMatch(d -> d.mac.equals(lamp) && d.value == 1));
    }

    // ---------------------------------------------------------------- helpers

    private MainActivity logIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Jobs.type(login, R.id.etTel, user.phone);
        Jobs.type(login, R.id.etPassword, "secret");
        Jobs.tap(login, R.id.btnLogin);
        MainActivity home = (MainActivity) Jobs.next(login);
        // timePasses runs first on every check, so delayed retries on the main looper get their
        // time. The wait ends when the current family has exactly the one gateway from setUp,
        // online, with its three devices.
        Jobs.waitUntil(() -> timePasses() && family() != null && family().gateways.size() == 1 && family().gateways.get(0).uuid.equals(uuid)
                && family().gateways.get(0).online == 1 && family().gateways.get(0).devices.size() == 3);
        return home;
    }

    /** Lets 100 ms of the phone's time pass (the app asks its gateways again 3 s after a request failed while MQTT connected). */
    private static boolean timePasses() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return true;
    }

    private static FamilyModel family() {
        return FamilyManager.getFamilyManager().getCurrentFamily();
    }

    private static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The title of the playing song, in the bar under the music list. */
    private static String playing(Activity bgm) {
        View bar = (View) bgm.findViewById(R.id.ivPlay).getParent();
        return ((TextView) bar.findViewById(R.id.tvTitle)).getText().toString();
    }

    /** The status label of row position of the music list. */
    private static String status(Activity bgm, int position) {
        ListView list = (ListView) bgm.findViewById(R.id.lvPullable);
        // A new row view is built from the adapter, so the label reflects the adapter's current
        // data and not what is drawn on screen.
        View row = list.getAdapter().getView(position, null, list);
        TextView label = (TextView) row.findViewById(R.id.tvStatus);
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "";
    }

    private int state(String mac, String field) {
        // Returns -1 when the device's state has no such field.
        return gateways.device(uuid, mac).state.optInt(field, -1);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // A single event at (1,1) with the given action, whose down time and event time are both
        // now.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        Jobs.waitUntil(() -> true);
    }

    /** Holds the assistant's button, says text and lets go; waits until the words show in the chat. */
    private static void say(SpeakActivity speak, String text) {
        SpeechRecognizer.setSpokenText(text);
        View button = speak.findViewById(R.id.btnSpeak);
        button.performLongClick();
        touch(button, MotionEvent.ACTION_UP);
        ListView chat = (ListView) speak.findViewById(R.id.lvChatting);
        Jobs.waitUntil(() -> {
            for (int i = 0; i < chat.getAdapter().getCount(); i++) {
                Map<?, ?> line = (Map<?, ?>) chat.getAdapter().getItem(i);
                // A line counts when its sender is the Integer 0 and its content equals the text
                // exactly.
                if (Integer.valueOf(0).equals(line.get("sender")) && text.equals(line.get("content"))) {
                    return true;
                }
            }
            return false;
        });
    }

    /** What the assistant is saying. */
    private static String spoken() {
        return SpeechSynthesizer.createSynthesizer(RuntimeEnvironment.getApplication(), null).getSpeakingText();
    }

    /** Starts the widget's service the widget asked for, as the system would. */
    private static widgetservice widgetService() {
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(widgetservice.class.getName()));
        return Robolectric.buildService(widgetservice.class, started).create().startCommand(0, 1).get();
    }

    /** Waits until the background tasks started so far have answered (AsyncTask runs them one after another). */
    private static void tasksDone() {
        // The flag lives in an array so the anonymous task can set it and the lambda can read it.
        boolean[] done = new boolean[1];
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }

            @Override
            protected void onPostExecute(Void none) {
                done[0] = true;
            }
        }.execute();
        Jobs.waitUntil(() -> done[0]);
    }

    /** A text of the widget as the service last drew it. */
    private static String widgetText(widgetservice service, int id) {
        try {
            // The private remoteView field is read by reflection and applied into a new
            // FrameLayout, giving real views whose text can be read; a missing field becomes an
            // AssertionError.
            Field field = widgetservice.class.getDeclaredField("remoteView");
            field.setAccessible(true);
            View shown = ((RemoteViews) field.get(service)).apply(service, new FrameLayout(service));
            return ((TextView) shown.findViewById(id)).getText().toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static synchronized IrCentreStandIn centres() throws Exception {
        if (irCentres == null) {
            irCentres = IrCentreStandIn.start();
        }
        return irCentres;
    }

    /** An air conditioner from the code library, added to the room on the cloud as the app's addYK does; its keys. */
    private JSONObject addAirConditioner(YkanServer ykan, CloudServer.Remote remote, int roomId) throws Exception {
        JSONObject details = new JSONObject(post(ykan.baseUrl() + "getRemoteDetails", "rid=7001"));
        // rid 7001's rc_command is zip-compressed with the app's Tools and Base64-encoded, then
        // posted to the cloud's addYK with its type, version and room.
        String code = new String(Base64.encode(new Tools().getZipCompress(details.getString("rc_command")), Base64.DEFAULT));
        post(cloud.baseUrl() + "api/addYK", "uuid=" + remote.uuid + "&name=" + URLEncoder.encode("空调", "UTF-8")
                + "&code=" + URLEncoder.encode(code, "UTF-8") + "&type=" + details.getInt("t_id")
                + "&version=" + details.getInt("version") + "&roomId=" + roomId);
        return details.getJSONObject("rc_command");
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter makes next return the whole body as one token; an empty body throws
            // NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The first-run guide's overlay on the window, or null. */
    private static View guide(ViewGroup decor) {
        View last = decor.getChildAt(decor.getChildCount() - 1);
        // Only the last child is checked. The prefix match on HighLight's class name also accepts
        // its nested classes, whose names continue with $.
        return last.getClass().getName().startsWith(HighLight.class.getName()) ? last : null;
    }

    private static void tapOn(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A down and an up 50 ms apart at (10,10) make one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Jobs.waitUntil(() -> true);
    }

    private static boolean dialogTitled(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView shown = dialog == null ? null : (TextView) dialog.findViewById(R.id.tvMAlertTitle);
        // Returns false instead of throwing when there is no dialog or no title view, so it can be
        // polled.
        return dialog != null && dialog.isShowing() && shown != null && title.equals(shown.getText().toString());
    }

    /** Where the app keeps the build it downloads: on the SD card, or in its cache when there is none. */
    private static File downloaded(String version) {
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : RuntimeEnvironment.getApplication().getCacheDir();
        // For version 2.0 the file is JSHouse/Download/JSHouse2.0.apk under the chosen directory.
        return new File(dir, "JSHouse/Download/JSHouse" + version + ".apk");
    }

    /** What the phone's package parser finds in the file: this app, signed with the app's own key. */
    private static void signedLikeTheApp(File apk) {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The installed package and the archive carry the same signature, so a comparison between
        // the two matches.
        installed.signatures = new Signature[]{new Signature("0a1b2c3d")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature("0a1b2c3d")};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
    }

    private static void pick(Activity activity, int id, int position) {
        AdapterView<?> view = (AdapterView<?>) activity.findViewById(id);
        // The row's view is built and passed with its position and item id, as a tap on that row
        // would pass them.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, view.getAdapter().getItemId(position));
        Jobs.waitUntil(() -> true);
    }

    private static void tapInDialog(int id) {
        // Only the latest dialog is used, so this must come after a wait for the intended dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(id).performClick());
        Jobs.waitUntil(() -> true);
    }
}

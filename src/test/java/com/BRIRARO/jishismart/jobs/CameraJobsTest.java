/*
 * Drives the app's camera screens end to end under Robolectric, against a CloudServer obtained
 * from Jobs and simulated devices (P2PDevice, SoundWaveDevice) that the tests set up and then
 * inspect. Before each test, setUp seeds a fresh user, family, room and camera id. Each test then
 * signs in through the real login screen with logIn, works menus, dialogs and lists through the
 * small tap/type/dialog helpers, and checks toasts, view text, server records and device fields.
 * The main looper is driven by hand (later, waitLong, toast). tearDown waits for open loads to
 * finish and unregisters every EventBus subscriber before the next test starts.
 */
package com.BRIRARO.jishismart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.view.Activity.ByApHotActivity;
import com.BRIRARO.jishismart.view.Activity.CameraActivity;
import com.BRIRARO.jishismart.view.Activity.CameraConnectActivity;
import com.BRIRARO.jishismart.view.Activity.ImageActivity;
import com.BRIRARO.jishismart.view.Activity.LoginActivity;
import com.BRIRARO.jishismart.view.Fragment.MonitorFragment;
import com.BRIRARO.jishismart.view.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.greenrobot.eventbus.EventBus;
import com.BRIRARO.jishismart.widget.MProgressDialog;
import com.BRIRARO.jishismart.widget.WheelView;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowPopupMenu;

import com.landalia.soundwave.SoundWaveDevice;
import com.p2p.core.P2PDevice;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.CloudServer;
import standin.Jobs;

@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    /**
     * Counter shared by all tests and bumped once per setUp, so each test gets its own phone,
     * family name and camera id. Because it starts from the clock rather than zero, the values
     * also differ between runs.
     */
    private static int next = (int) (System.nanoTime() % 100000);

    /**
     * Per-test fixtures rebuilt in setUp. room is the "hall" room that the add, AP and move flows
     * are expected to put the camera into.
     */
    private CloudServer cloud;
    private CloudServer.User user;
    private CloudServer.Family family;
    private CloudServer.Room room;
    private int cameraId;

    @Before
    public void setUp() throws Exception {
        cloud = Jobs.servers();
        // Pads the counter to seven digits, so next = 41235 gives phone "13700041235" and camera
        // id 5041235.
        String phone = "1370" + String.format("%07d", ++next);
        user = cloud.addUser(phone, "secret");
        family = cloud.addFamily(user, "home" + next);
        // The login wait below expects the family to hold two rooms once this one is added.
        room = cloud.addRoom(family, "hall", 2);
        cameraId = 5000000 + next;
    }

    /** Logs the seeded user in and waits for the home screen. */
    private MainActivity logIn() {
        // Starts the login screen directly and signs in with the seeded phone and the password
        // given to addUser.
        Activity login = Jobs.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        Jobs.type(login, R.id.etTel, user.phone);
        Jobs.type(login, R.id.etPassword, "secret");
        Jobs.tap(login, R.id.btnLogin);
        MainActivity home = (MainActivity) Jobs.next(login);
        // The home screen alone is not enough. Room spinners and camera views read FamilyManager's
        // current family, so this waits until that family is the seeded one with both rooms
        // loaded.
        Jobs.waitUntil(() -> FamilyManager.getFamilyManager().getCurrentFamily() != null
                && FamilyManager.getFamilyManager().getCurrentFamily().id == family.id
                && FamilyManager.getFamilyManager().getCurrentFamily().rooms.size() == 2);
        return home;
    }

    /** The test ends once its screens' loads are done and they stop listening, so nothing late reaches the next. */
    @After
    public void tearDown() throws Exception {
        // A showing MProgressDialog means a screen is still loading, so this loops until none is
        // visible.
        Jobs.waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof MProgressDialog && d.isShowing()) {
                    return false;
                }
            }
            return true;
        });
        // Reads EventBus's private subscriber map to find every registered object on the default
        // bus.
        java.lang.reflect.Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        // Copies the keys before the loop, because unregister removes entries from that same map
        // and iterating it directly would fail.
        for (Object subscriber : new java.util.ArrayList<>(((java.util.Map<?, ?>) subscribers.get(EventBus.getDefault())).keySet())) {
            EventBus.getDefault().unregister(subscriber);
        }
        // frames as usual again for the tests after the sound-wave one
        ShadowChoreographer.reset();
    }

    /** Picks item of the home screen's "+" menu. */
    private static void plusMenu(MainActivity home, int item) {
        // Tapping the "+" icon shows a PopupMenu. The listener is then called directly with the
        // item whose id is given, the way a touch on that row would call it.
        Jobs.tap(home, R.id.ivPlus);
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        // Runs the work the menu choice posted, such as showing the next dialog.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Skips progress dialogs so that a loading spinner shown over a form is never returned in
     * place of the form. It re-reads the latest dialog after the wait, so it returns whatever is
     * newest at that moment.
     */
    private static Dialog dialog() {
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof MProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Sets the text directly, with no key events and no focus changes.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /**
     * performClick returns false when the view has no click listener. Failing here stops a test
     * from passing on a tap that did nothing.
     */
    private static void tap(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        if (!view.performClick()) {
            throw new AssertionError("nothing handles a tap");
        }
        // Lets the reaction to the tap, such as a new dialog or a request result posted back, run
        // before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Fills the add-camera dialog and confirms it. */
    private void addCameraDialog(String id, String name) {
        // Index 1 picks the spinner's second entry. The one-second wait lets the spinner's posted
        // selection callback run before the form is filled and confirmed.
        Dialog add = dialog();
        ((Spinner) add.findViewById(R.id.spDeviceRoom)).setSelection(1);
        later(1);
        type(add, R.id.etCameraName, name);
        type(add, R.id.etCameraId, id);
        tap(add, R.id.btnMAlertPositive);
    }

    /** Puts the phone on the 2.4 GHz Wi-Fi "home", with these networks in range besides. */
    private static void onHomeWifi(String... others) {
        // Reports an active, connected Wi-Fi network to ConnectivityManager and names the current
        // connection "home" in WifiManager.
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(wifi).setConnectionInfo(info);
        java.util.List<android.net.wifi.ScanResult> scan = new java.util.ArrayList<>();
        // The "home" entry is a WPA2 network at 2412 MHz, which is in the 2.4 GHz band. Each extra
        // name is an open, weaker network at 2437 MHz, and all extras share one BSSID.
        scan.add(ShadowScanResult.newInstance("home", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -45, 2412));
        for (String other : others) {
            scan.add(ShadowScanResult.newInstance(other, "02:00:00:00:00:02", "[ESS]", -60, 2437));
        }
        shadowOf(wifi).setScanResults(scan);
    }

    /** Lets seconds of the phone's time pass (delayed steps on the main thread run). */
    private static void later(int seconds) {
        // With the main looper paused, this moves its clock forward by the given seconds and runs
        // every task that falls due, in order.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** As Jobs.waitUntil, for steps that take longer on purpose (the app's own fixed waits). */
    private static void waitLong(BooleanSupplier condition) {
        // Polls for up to 25 real seconds. Unlike later it moves no clock forward: each pass only
        // runs what is already due and sleeps 50 ms so background threads get real time.
        long deadline = System.currentTimeMillis() + 25000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits for a toast that reads the string res (screens reuse their toast), letting the phone's
     * time pass meanwhile: a view that animates forever holds other work back until its next frame.
     */
    private static void toast(Activity screen, int res) {
        // Looks the text up from the resources so the check follows the screen's locale.
        // showedToast matches any toast shown so far, not only the latest one.
        String text = screen.getString(res);
        long deadline = System.currentTimeMillis() + 10000;
        while (!ShadowToast.showedToast(text)) {
            if (System.currentTimeMillis() > deadline) {
                // Past the deadline this assertion fails with the latest toast's actual text in
                // its message, which shows what appeared in place of the expected one.
                assertEquals(text, ShadowToast.getTextOfLatestToast());
            }
            // Each pass moves the looper clock by 20 ms and sleeps 20 real ms, so both posted
            // frames and background replies can make progress.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A camera of the family in its main room, whose own password is devicePass. */
    private P2PDevice seedCamera(String cloudPass, String devicePass) {
        // The server keeps cloudPass and the simulated camera keeps devicePass. Tests make the two
        // match or differ to reach the success or wrong-password paths.
        cloud.addCamera(family, cameraId, "hall cam", cloudPass);
        // Locks on the server object, as cloudCamera does, while it changes the room's camera list
        // that the server's own work also reads.
        synchronized (cloud) {
            // The camera goes into the family's room named by that string, not into the "hall"
            // room.
            cloud.room(family, "默认房间").cameras.add(cameraId);
        }
        return P2PDevice.add(cameraId, devicePass);
    }

    /** Taps the camera of the home screen's first room; its monitor opens. */
    private MonitorFragment watch(MainActivity home) {
        // The camera icon appears only after the home screen has loaded the seeded camera. Tapping
        // it earlier would reach nothing.
        Jobs.waitUntil(() -> home.findViewById(R.id.ivCamera).getVisibility() == View.VISIBLE);
        Jobs.tap(home, R.id.ivCamera);
        return home.getMonitorFragment();
    }

    private static void tap(MonitorFragment monitor, int id) {
        // Same rule as the dialog tap: a view with no click listener fails the test.
        if (!monitor.getView().findViewById(id).performClick()) {
            throw new AssertionError("nothing handles a tap");
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Matches on both camera id and family id, holding the server lock. It returns null when there
     * is no record, which the delete and failed-add checks depend on.
     */
    private CloudServer.Camera cloudCamera(int id) {
        synchronized (cloud) {
            for (CloudServer.Camera camera : cloud.cameras) {
                if (camera.cameraId == id && camera.familyId == family.id) {
                    return camera;
                }
            }
        }
        return null;
    }

    @Test
    public void cameraAccountSignsInAtStart() {
        // Signing in also signs the user into the camera account on the server, seen as a
        // non-empty cameraUserId and session1.
        logIn();
        Jobs.waitUntil(() -> !user.cameraUserId.isEmpty());
        assertFalse(user.session1.isEmpty());
    }

    @Test
    public void addOnlineCameraByItsId() {
        // The device must exist before the add, because the app checks the camera over the network
        // while it adds it.
        P2PDevice device = P2PDevice.add(cameraId, "123");
        MainActivity home = logIn();
        plusMenu(home, 2);
        tap(dialog(), R.id.btn_by_net);
        addCameraDialog(String.valueOf(cameraId), "door cam");
        // Jobs.toast reads the shown toast. The server record must then carry the device's own
        // password, and the camera must land in the "hall" room picked at spinner index 1.
        assertEquals(home.getString(R.string.add_success), Jobs.toast());
        CloudServer.Camera camera = cloudCamera(cameraId);
        assertEquals("door cam", camera.name);
        assertEquals(device.password, camera.pass);
        assertTrue(room.cameras.contains(cameraId));
    }

    @Test
    public void addCameraBySoundWave() {
        // SoundWaveDevice stands for the camera that hears the tones. It records the SSID and
        // password sent to it and answers from the given address.
        P2PDevice device = P2PDevice.add(cameraId, "123");
        SoundWaveDevice heard = SoundWaveDevice.add(cameraId, "127.0.0.1");
        MainActivity home = logIn();
        // The sound-wave flow reads the phone's current Wi-Fi, so it must be set before the
        // dialogs open.
        onHomeWifi();
        plusMenu(home, 2);
        tap(dialog(), R.id.btn_no_net);
        type(dialog(), R.id.wifi_pass, "wifi-pass");
        // Two confirmations in a row, each on a new dialog, come before the send button is shown.
        tap(dialog(), R.id.btnMAlertPositive);
        tap(dialog(), R.id.btnMAlertPositive);
        tap(dialog(), R.id.send_wave);
        // The home screen asks for the connect screen for a result. The test launches it itself
        // and hands its result back below.
        ShadowActivity.IntentForResult sent = shadowOf(home).getNextStartedActivityForResult();
        // frames only as time passes: the screen's sound-wave animation repeats forever
        ShadowChoreographer.setPostFrameCallbackDelay(250);
        Activity connect = Jobs.start(sent.intent);
        // One second of phone time is enough for the connect screen to hear back from the device
        // and finish.
        later(1);
        assertTrue(connect.isFinishing());
        assertEquals("home", heard.wifiSsid);
        assertEquals("wifi-pass", heard.wifiPassword);
        // Delivers the connect screen's result code to home, which then shows the add-camera form
        // for the found camera.
        shadowOf(home).receiveResult(sent.intent, shadowOf(connect).getResultCode(), null);
        later(1);
        addCameraDialog(String.valueOf(cameraId), "wave cam");
        // Lets the add request's delayed steps run before the toast is awaited.
        later(2);
        toast(home, R.string.add_success);
        assertEquals(device.password, cloudCamera(cameraId).pass);
    }

    @Test
    public void addCameraThroughItsAccessPoint() {
        // Offline in AP mode, the camera can only be reached through its own access point.
        P2PDevice device = P2PDevice.add(cameraId, "123");
        device.online = false;
        device.apMode = true;
        MainActivity home = logIn();
        // The scan includes the camera's access point, named with the "GW_AP_" prefix and its id,
        // next to "home".
        onHomeWifi("GW_AP_" + cameraId);
        plusMenu(home, 2);
        tap(dialog(), R.id.btn_hotPoint);
        tap(dialog(), R.id.btn_notice_next);
        Dialog configure = dialog();
        type(configure, R.id.etWifi, "home");
        type(configure, R.id.et_wifi_Password, "wifi-pass");
        type(configure, R.id.et_camear_name, "gate cam");
        ((Spinner) configure.findViewById(R.id.spDeviceRoom)).setSelection(1);
        // Runs the room spinner's posted selection callback before the next tap.
        ShadowLooper.idleMainLooper();
        tap(configure, R.id.btn_camera_next);
        Activity ap = Jobs.next(home);
        assertTrue(ap instanceof ByApHotActivity);
        ListView networks = ap.findViewById(R.id.lvPullable);
        // Picks the network list row at position 1. In this file position 1 is used as the first
        // entry of these lists, and several waits require a count above one before clicking.
        networks.performItemClick(null, 1, 1);
        // waitLong, not Jobs.waitUntil, because this flow includes the app's own fixed waits.
        waitLong(() -> cloudCamera(cameraId) != null);
        assertEquals("home", device.wifiSsid);
        assertEquals(device.password, cloudCamera(cameraId).pass);
        assertEquals("gate cam", cloudCamera(cameraId).name);
        assertTrue(room.cameras.contains(cameraId));
    }

    /** Robolectric 4.18 leaves SDK 35's file form of the image decoder unshadowed; this reads the file as a stream, which it decodes. */
    @Implements(android.graphics.ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static android.graphics.ImageDecoder nCreate(java.io.FileDescriptor fd, long length, boolean animated, android.graphics.ImageDecoder.Source source) {
            // A 4096-byte buffer serves as read scratch for the stream decode. The source is
            // passed along unchanged.
            return ImageDecoder_nCreateInputStream(new java.io.FileInputStream(fd), new byte[4096], source);
        }
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void watchCameraLive() {
        P2PDevice device = seedCamera("Hall-cam9", "Hall-cam9");
        // The lamp starts off so that the lamp tap can be seen to turn it on.
        device.lamp = 0;
        MainActivity home = logIn();
        MonitorFragment monitor = watch(home);
        // One viewer on the device and a visible refresh button together mean the live view is
        // open.
        Jobs.waitUntil(() -> device.viewers == 1
                && monitor.getView().findViewById(R.id.btnRefresh).getVisibility() == View.VISIBLE);
        tap(monitor, R.id.btn_video_mode);
        tap(monitor, R.id.video_mode_ld);
        // Picking the low-definition option reaches the device as video mode 6.
        assertEquals(6, device.videoMode);
        tap(monitor, R.id.btnLamp);
        Jobs.waitUntil(() -> device.lamp == 1);
        tap(monitor, R.id.btnMute);
        View talk = monitor.getView().findViewById(R.id.send_voice);
        // Press and hold on the talk button: ACTION_DOWN at (0, 0) shows the voice-state panel,
        // and ACTION_UP releases it.
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.VISIBLE, monitor.getView().findViewById(R.id.layout_voice_state).getVisibility());
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        tap(monitor, R.id.btnFullPtr);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, home.getRequestedOrientation());
        // Granted before the screenshot so the file can be written to external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(monitor, R.id.btnPrtsc);
        assertEquals(home.getString(R.string.screen_ok), ShadowToast.getTextOfLatestToast());
        // Exactly one file must sit in JSHouse/screent after the single screenshot.
        java.io.File[] shots = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "JSHouse/screent").listFiles();
        assertEquals(1, shots.length);
        // The screenshot opens the image screen with the file's path. Decoding that file needs the
        // FileImageDecoder shadow from this test's Config.
        Activity picture = Jobs.next(home);
        assertTrue(picture instanceof ImageActivity);
        assertTrue(((android.widget.ImageView) picture.findViewById(R.id.ivAlarm)).getDrawable() != null);
        assertEquals(shots[0].getPath(), picture.getIntent().getStringExtra("fileName"));
    }

    @Test
    public void cameraOnTheDefaultPasswordGetsANewOneFirst() {
        // When both the server and the camera keep "123", opening the monitor asks for a new
        // password first. The change must reach both sides.
        P2PDevice device = seedCamera("123", "123");
        MainActivity home = logIn();
        watch(home);
        Dialog change = dialog();
        type(change, R.id.edit_newpass, "Hall-cam9");
        type(change, R.id.edit_enturepass, "Hall-cam9");
        tap(change, R.id.btnMAlertPositive);
        toast(home, R.string.edit_success);
        assertEquals("Hall-cam9", device.password);
        assertEquals("Hall-cam9", cloudCamera(cameraId).pass);
    }

    @Test
    public void monitorTellsOfflineWrongPasswordAndBusy() {
        // The server and the camera hold different passwords, so once the camera is online the
        // connection must fail as a wrong password.
        P2PDevice device = seedCamera("Hall-cam9", "Other-pass8");
        device.online = false;
        MainActivity home = logIn();
        MonitorFragment monitor = watch(home);
        TextView content = monitor.getView().findViewById(R.id.tvContent);
        Jobs.waitUntil(() -> home.getString(R.string.camera_offline).equals(content.getText().toString()));
        device.online = true;
        tap(monitor, R.id.btnRefresh);
        Jobs.waitUntil(() -> home.getString(R.string.pass_error).equals(content.getText().toString()));
        // A refused password must not leave a viewer counted on the device.
        assertEquals(0, device.viewers);

        device.password = "Hall-cam9";
        // Filling every viewer slot makes the camera refuse the next watch as busy.
        device.viewers = device.maxViewers;
        tap(monitor, R.id.btnRefresh);
        later(1);
        // refused as busy: the monitor calls again once (its connecting text replaces the busy one)
        later(1);
        assertEquals(device.maxViewers, device.viewers);
        // refused twice, it calls no more: the camera, free now, is watched after a refresh
        device.viewers = 0;
        // Two more seconds with the camera free add no viewer, which shows that no further retry
        // is scheduled.
        later(2);
        assertEquals(0, device.viewers);
        assertEquals(home.getString(R.string.camera_busy), content.getText().toString());
        tap(monitor, R.id.btnRefresh);
        Jobs.waitUntil(() -> device.viewers == 1);
    }

    @Test
    public void manageCamera() {
        P2PDevice device = seedCamera("Hall-cam9", "Hall-cam9");
        // Starts the picture as reversed so that the reverse action is seen to flip it to 0.
        device.imageReverse = 1;
        MainActivity home = logIn();
        Activity cameras = Jobs.start(new Intent(home, CameraActivity.class));
        ListView list = cameras.findViewById(R.id.lvPullable);
        Jobs.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);

        // Each action reopens the camera's menu from list row 1, because every action closes it.
        list.performItemClick(null, 1, 1);
        tap(dialog(), R.id.btn_updatename);
        type(dialog(), R.id.btn_editename, "porch cam");
        tap(dialog(), R.id.btnMAlertPositive);
        Jobs.waitUntil(() -> "porch cam".equals(cloudCamera(cameraId).name));

        list.performItemClick(null, 1, 1);
        tap(dialog(), R.id.btn_reverse);
        tap(dialog(), R.id.btnMAlertPositive);
        Jobs.waitUntil(() -> device.imageReverse == 0);

        list.performItemClick(null, 1, 1);
        tap(dialog(), R.id.btn_updatepass);
        Dialog change = dialog();
        type(change, R.id.edit_oldpass, "Hall-cam9");
        type(change, R.id.edit_newpass, "Porch-cam7");
        type(change, R.id.edit_enturepass, "Porch-cam7");
        tap(change, R.id.btnMAlertPositive);
        Jobs.waitUntil(() -> "Porch-cam7".equals(cloudCamera(cameraId).pass));
        assertEquals("Porch-cam7", device.password);

        list.performItemClick(null, 1, 1);
        tap(dialog(), R.id.btn_update_time);
        Dialog time = dialog();
        ((WheelView) time.findViewById(R.id.date_year)).setCurrentItem(2030 - 2015);
        tap(time, R.id.btnMAlertPositive);
        java.util.Calendar clock = java.util.Calendar.getInstance();
        Jobs.waitUntil(() -> {
            // The device keeps its clock as an offset from real time. The wait reads the year that
            // offset gives.
            clock.setTimeInMillis(System.currentTimeMillis() + device.clockOffset);
            return clock.get(java.util.Calendar.YEAR) == 2030;
        });

        // Offering version "2.0" lets the upgrade action find an update. Six seconds of phone time
        // let the download's delayed steps reach completion.
        device.newVersion = "2.0";
        list.performItemClick(null, 1, 1);
        tap(dialog(), R.id.btn_update_device);
        tap(dialog(), R.id.btnMAlertPositive);
        later(6);
        toast(cameras, R.string.down_complete);
        assertEquals("2.0", device.version);

        list.performItemClick(null, 1, 1);
        tap(dialog(), R.id.btn_net_set);
        // The network settings open as a fragment tagged "net" inside the camera list screen.
        TextView status = ((android.support.v4.app.FragmentActivity) cameras).getSupportFragmentManager()
                .findFragmentByTag("net").getView().findViewById(R.id.tvNetStatus);
        Jobs.waitUntil(() -> cameras.getString(R.string.net_control_online).equals(status.getText().toString()));

        list.performItemClick(null, 1, 1);
        tap(dialog(), R.id.btnMoveRoom);
        Dialog move = dialog();
        Spinner rooms = move.findViewById(R.id.spinnerFamily);
        // the user picks the second room once the spinner is laid out; the spinner reports the choice
        Jobs.waitUntil(() -> rooms.isLaidOut());
        rooms.setSelection(1);
        // Besides the selection, the listener is called by hand so that the dialog records the
        // choice before it is confirmed.
        rooms.getOnItemSelectedListener().onItemSelected(rooms, null, 1, 1);
        later(1);
        tap(move, R.id.btnMAlertPositive);
        Jobs.waitUntil(() -> room.cameras.contains(cameraId));

        list.performItemClick(null, 2, 2);
        tap(dialog(), R.id.btn_delete);
        tap(dialog(), R.id.btnMAlertPositive);
        // After deletion the server keeps no record for this family and id.
        Jobs.waitUntil(() -> cloudCamera(cameraId) == null);
    }

    /** Opens the camera list and the recording settings of the camera. */
    private Activity openRecording() {
        // Shared start of both recording tests: sign in, open the camera list, open the first
        // camera's menu and choose recording.
        MainActivity home = logIn();
        Activity cameras = Jobs.start(new Intent(home, CameraActivity.class));
        ListView list = cameras.findViewById(R.id.lvPullable);
        Jobs.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        list.performItemClick(null, 1, 1);
        tap(dialog(), R.id.btn_record);
        return cameras;
    }

    @Test
    public void recordToTheSdCardAndPlayBack() {
        P2PDevice device = seedCamera("Hall-cam9", "Hall-cam9");
        // The capacity figures are in megabytes, so 8192 shows as "8192M". The record is five
        // seconds long, one hour in the past.
        device.sdCapacity = 8192;
        device.sdFree = 4096;
        device.addRecord(new java.util.Date(System.currentTimeMillis() - 3600000), 5);
        Activity cameras = openRecording();
        TextView capacity = cameras.findViewById(R.id.sd_capacity);
        Jobs.waitUntil(() -> "8192M".equals(capacity.getText().toString()));
        Jobs.tap(cameras, R.id.record_img);
        // The record button turns on the camera's remote recording.
        Jobs.waitUntil(() -> device.remoteRecord == 1);
        Jobs.tap(cameras, R.id.play_video);
        // The file list is a fragment tagged "vedio_list". Row 1 opens playback, which connects as
        // a viewer and shows the 5-second length.
        ListView files = ((android.support.v4.app.FragmentActivity) cameras).getSupportFragmentManager()
                .findFragmentByTag("vedio_list").getView().findViewById(R.id.lvPullable);
        Jobs.waitUntil(() -> files.getAdapter() != null && files.getAdapter().getCount() > 1);
        files.performItemClick(null, 1, 1);
        Activity play = Jobs.next(cameras);
        TextView total = play.findViewById(R.id.play_total);
        Jobs.waitUntil(() -> device.viewers == 1 && "5s".equals(total.getText().toString()));
    }

    @Test
    public void recordingWithoutAnSdCardSaysSo() {
        // This camera is given no SD card figures, unlike the test above, so the screen must say
        // no card is present.
        seedCamera("Hall-cam9", "Hall-cam9");
        Activity cameras = openRecording();
        TextView none = cameras.findViewById(R.id.sd_not_exit);
        Jobs.waitUntil(() -> none.getVisibility() == View.VISIBLE);
        // Compares the literal text the screen shows when no card is present.
        assertEquals("SD卡不存在", none.getText().toString());
    }

    @Test
    public void addingAnOfflineOrNoLongerNewCameraSaysSo() {
        // The offline case is tried first. After it, the same camera comes online under a password
        // other than the "123" that the other tests start a new camera on.
        P2PDevice device = P2PDevice.add(cameraId, "123");
        device.online = false;
        MainActivity home = logIn();
        plusMenu(home, 2);
        tap(dialog(), R.id.btn_by_net);
        addCameraDialog(String.valueOf(cameraId), "door cam");
        assertEquals(home.getString(R.string.camera_offline), Jobs.toast());

        device.online = true;
        device.password = "Taken-pass5";
        plusMenu(home, 2);
        tap(dialog(), R.id.btn_by_net);
        addCameraDialog(String.valueOf(cameraId), "door cam");
        // The add must fail with prepass_error and leave no server record for the camera.
        toast(home, R.string.prepass_error);
        assertEquals(null, cloudCamera(cameraId));
    }
}

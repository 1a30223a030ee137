/*
 * Robolectric tests drive the app's screens against a CloudServer and a GatewayStandIn, from login
 * to devices, alarms, alert history, lock records, health charts and alarm pictures. setUp gives
 * each test a new user, family, room and gateway. Each test then seeds devices or data, signs in
 * through logIn, works views and dialogs, and checks the outcome in the cloud's records, the
 * gateway's device state or the app's own models. The static gateways object and the next counter
 * carry over from test to test. Helpers that read home need logIn to have run first, and tearDown
 * destroys whatever home and devices last held.
 */
package com.BRIRARO.jishismart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.SoundPool;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.GridView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.model.AlertModel;
import com.BRIRARO.jishismart.model.CameraModel;
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.model.Key4Model;
import com.BRIRARO.jishismart.model.SensorDM;
import com.BRIRARO.jishismart.model.manager.CameraManager;
import com.BRIRARO.jishismart.util.Manager.SoundManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.Activity.AlertActivity;
import com.BRIRARO.jishismart.view.Activity.HealthActivity;
import com.BRIRARO.jishismart.view.Activity.ImageActivity;
import com.BRIRARO.jishismart.view.Activity.OpenDetailActivity;
import com.BRIRARO.jishismart.view.Activity.SecurityActivity;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.p2p.core.P2PDevice;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.GatewayModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.view.Activity.LoginActivity;
import com.BRIRARO.jishismart.view.MainActivity;
import com.BRIRARO.jishismart.view.Activity.DeviceActivity;
import com.BRIRARO.jishismart.view.Activity.ZxingActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.CloudServer;
import standin.GatewayStandIn;
import standin.Jobs;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /**
     * Counter behind every phone suffix, family name, gateway name, MAC and device name, so values
     * made in one run differ from each other. The first incrementAndGet returns 101.
     */
    private static final AtomicInteger next = new AtomicInteger(100);
    /**
     * Static, so one GatewayStandIn is started for the whole run and shared by all tests. Each
     * test registers its own gateway uuid on it.
     */
    private static GatewayStandIn gateways;

    private CloudServer cloud;
    private CloudServer.User user;
    private CloudServer.Family family;
    private CloudServer.Room room;
    private String uuid;
    /**
     * Kept so the background-alarm test can pause and stop the login screen along with home.
     */
    private LoginActivity login;
    /**
     * Set by logIn. grid, tapTile, model and deviceMenu all read it, so they need logIn to have
     * run first.
     */
    private MainActivity home;
    /**
     * Set only by deviceMenu, so tearDown finds it null in tests that never open a device menu.
     */
    private DeviceActivity devices;

    @Before
    public void setUp() throws Exception {
        // Fetched again for each test, and the rest of setUp registers the new user, family and
        // gateway on it.
        cloud = Jobs.servers();
        // Only the first setUp in the run starts the gateway. Later tests reuse it.
        if (gateways == null) {
            gateways = GatewayStandIn.start();
        }
        // One number serves the phone, family and gateway names. For example n = 101 gives phone
        // "1390013101", family "家101" and gateway "网关101".
        int n = next.incrementAndGet();
        user = cloud.addUser("1390013" + n, "secret");
        family = cloud.addFamily(user, "家" + n);
        room = cloud.room(family, "默认房间");
        // A random UUID with its hyphens removed, leaving 32 hex characters used as the gateway id
        // on both sides.
        uuid = UUID.randomUUID().toString().replace("-", "");
        gateways.addGateway(uuid);
        // The cloud record takes the MAC that the gateway itself holds, so the gateway and the
        // cloud agree on it.
        cloud.addGateway(family, uuid, "网关" + n, gateways.gateway(uuid).mac);
        // Repointed every test, because the shared GatewayStandIn must send its reports to this
        // test's CloudServer through gatewayReport.
        gateways.cloud = cloud::gatewayReport;
        Field playing = SoundManager.class.getDeclaredField("isPlayingAlert");//a fresh app: no alarm sounding (the singleton outlives a test)
        // The field is private, so it is opened by reflection before being reset on the singleton.
        playing.setAccessible(true);
        playing.set(SoundManager.getSoundManager(), false);
    }

    @After
    public void tearDown() {//the screens close, as leaving the app would (their presenters stop listening)
        // Destroys devices before home. The null check covers tests that never logged in or never
        // opened a device menu, and isDestroyed avoids destroying a screen twice.
        for (Activity screen : new Activity[]{devices, home}) {
            if (screen != null && !screen.isDestroyed()) {
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
            }
        }
    }

    /** A device joined to the gateway and known to the cloud, placed in the test's room. */
    private String device(String type, String name) throws Exception {
        // The last eight hex digits come from the counter. For example 258 gives
        // "00124B0000000102".
        String mac = String.format("00124B00%08X", next.incrementAndGet());
        // The device is joined on the gateway first, then recorded in the cloud under the test's
        // room, so the app finds it in both places.
        gateways.addDevice(uuid, mac, type);
        cloud.addDevice(uuid, type, name, mac, room.id);
        return mac;
    }

    private MainActivity logIn() {
        // setup takes the login screen through its creation and resume before credentials are
        // typed.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Jobs.type(login, R.id.etTel, user.phone);
        Jobs.type(login, R.id.etPassword, "secret");
        Jobs.tap(login, R.id.btnLogin);
        // The screen the login starts is taken as home. Helpers read that field afterwards.
        home = (MainActivity) Jobs.next(login);
        Jobs.waitUntil(() -> {//the home screen knows this user's family and its gateway, and the gateway has said it is online
            FamilyModel f = FamilyManager.getFamilyManager().getCurrentFamily();
            return f != null && f.id == family.id && f.gateways.size() == 1 && f.gateways.get(0).uuid.equals(uuid)
                    && f.gateways.get(0).online == 1;
        });
        return home;
    }

    private GridView grid() {
        return home.getRoomsFragment().gvDevices;
    }

    /** Taps the device's tile in the current room's grid. */
    private void tapTile(String mac) {
        // Waits for the tile first, because the grid fills only after the family data arrives.
        GridView grid = home.getRoomsFragment().gvDevices;
        Jobs.waitUntil(() -> position(grid, mac) >= 0);
        // The position is looked up again after the wait, since the adapter may have changed while
        // waiting.
        int position = position(grid, mac);
        // The row's view comes fresh from the adapter and the click passes position + 1 as the id.
        // Idling the main looper then lets the work the click posted run before the caller checks
        // anything.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position + 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Linear search by MAC that returns -1 when the adapter is null or no row matches. Rows that
     * are not a DeviceModel are skipped.
     */
    private static int position(GridView grid, String mac) {
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof DeviceModel && ((DeviceModel) item).mac.equals(mac)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the adapter's own model object, so a test that polls value or online on it sees
     * updates. Each call looks the row up anew.
     */
    private DeviceModel model(String mac) {
        GridView grid = home.getRoomsFragment().gvDevices;
        Jobs.waitUntil(() -> position(grid, mac) >= 0);
        return (DeviceModel) grid.getAdapter().getItem(position(grid, mac));
    }

    /**
     * Waits for a showing dialog and returns whichever was opened last, so callers get the newest
     * dialog, not a particular one.
     */
    private static Dialog dialog() {
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Yields null for dialogs without a title view, so callers compare as
     * "literal".equals(title(...)).
     */
    private static String title(Dialog dialog) {
        TextView title = dialog.findViewById(R.id.tvMAlertTitle);
        return title == null ? null : title.getText().toString();
    }

    /**
     * Presses the positive button, then idles the main looper so the click's posted work finishes.
     */
    private static void ok(Dialog dialog) {
        dialog.findViewById(R.id.btnMAlertPositive).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Scans a device's QR code from the "+" menu, names it and adds it through the gateway; returns the screen it leads to. */
    private Activity addByScanning(String type, String mac, String... names) throws Exception {
        // Opens the "+" popup and fires the menu item whose id is 1, which starts the scanner for
        // a result.
        Jobs.tap(home, R.id.ivPlus);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        Intent scanner = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ZxingActivity.class.getName(), scanner.getComponent().getClassName());
        // The scan result is handed back directly. For type "door" and MAC "00124B0000000065" the
        // string is {"type":"door","ma":"00124B0000000065"}.
        Intent scanned = new Intent().putExtra("result_type", 1).putExtra("result_string", "{\"type\":\"" + type + "\",\"ma\":\"" + mac + "\"}");
        shadowOf(home).receiveResult(scanner, Activity.RESULT_OK, scanned);
        Jobs.waitUntil(() -> "给设备起个名字吧".equals(title(dialog())));
        Dialog naming = dialog();
        // At most three name fields exist, so more than three names would overrun this array.
        int[] fields = {R.id.etDeviceName, R.id.etDeviceName2, R.id.etDeviceName3};
        for (int i = 0; i < names.length; i++) {
            ((TextView) naming.findViewById(fields[i])).setText(names[i]);
        }
        ok(naming);
        // The gateway pairs the device only after the name is confirmed, while the app waits for
        // the join.
        gateways.pairDevice(uuid, mac, type);
        Jobs.waitUntil(() -> "添加设备完成".equals(title(dialog())));
        ok(dialog());
        // The confirmation leads to another screen, which is returned to the caller.
        return Jobs.next(home);
    }

    /** Adds a device of each kind the code lists by scanning its code, in three groups (each add takes a few seconds). */
    private void addEach(String... types) throws Exception {
        logIn();
        for (String type : types) {
            String mac = String.format("00124B00%08X", next.incrementAndGet());
            // Multi-gang switches take one name per gang, read from the digits after the
            // nine-character "light_sw_" prefix. "light_sw_3" gives three names, and every other
            // type gives one.
            String[] names = type.startsWith("light_sw_") ? new String[Integer.parseInt(type.substring(9))] : new String[1];
            for (int i = 0; i < names.length; i++) {
                names[i] = "设备" + next.incrementAndGet();
            }
            // The local devices hides the field, so tearDown does not destroy these screens.
            DeviceActivity devices = (DeviceActivity) addByScanning(type, mac, names);
            // The cloud stores the gang names joined by commas, for example "设备105,设备106" for a
            // two-gang switch.
            assertEquals(String.join(",", names), cloud.device(mac).name);
            assertTrue(room.equipment.stream().anyMatch(p -> p.mac.equals(mac)));
            Jobs.waitUntil(() -> listed(devices.lvGateway, mac));
        }
    }

    @Test
    public void addingSensorsByScanningTheirCodes() throws Exception {
        // Each test adds only a few kinds, since every add takes several seconds.
        addEach("door", "water", "smoke", "gas", "pir");
    }

    @Test
    public void addingSwitchesByScanningTheirCodes() throws Exception {
        addEach("light_sw_1", "light_sw_2", "light_sw_3", "power_sw");
    }

    @Test
    public void addingLockCurtainSocketAndKey4ByScanningTheirCodes() throws Exception {
        addEach("door_lock_1", "curtain", "energy_sw", "key4");
    }

    /**
     * Same match as position, but with no null check on the adapter, so the list must already have
     * one.
     */
    private static boolean listed(ListView list, String mac) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof DeviceModel && ((DeviceModel) item).mac.equals(mac)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTwoGangSwitchWhoseSecondGangHasNoNameIsListed() throws Exception {
        // The trailing comma leaves the second gang's name empty. The app must still list the
        // device, showing only the first name.
        String mac = device("light_sw_2", "走廊,");
        logIn();
        assertEquals("走廊", model(mac).name);
    }

    @Test
    public void switchingALightFromItsTileShowsTheGatewaysState() throws Exception {
        String mac = device("light_sw_1", "灯");
        logIn();
        tapTile(mac);
        // The tap must reach the gateway as switch = 1 before the tile's model is expected to show
        // 1.
        Jobs.waitUntil(() -> gateways.device(uuid, mac).state.optInt("switch") == 1);
        Jobs.waitUntil(() -> model(mac).value == 1);
        // A report from the gateway that the app did not send must still reach the tile's model.
        gateways.report(uuid, mac, "switch", 0);//wall switch
        Jobs.waitUntil(() -> model(mac).value == 0);
    }

    @Test
    public void anOfflineDeviceSaysSo() throws Exception {
        String mac = device("power_sw", "插座");
        logIn();
        // Once the gateway marks the device unreachable, the model goes offline and a tap shows
        // the failure toast.
        gateways.setReachable(uuid, mac, false);
        Jobs.waitUntil(() -> model(mac).online == 0);
        tapTile(mac);
        Jobs.waitUntil(() -> ShadowToast.showedToast("操作失败，设备可能已经离线"));
    }

    @Test
    public void curtainOpensStopsAndCloses() throws Exception {
        String mac = device("curtain", "窗帘");
        logIn();
        tapTile(mac);
        Dialog curtain = dialog();
        // Open sets touch, stop clears both touch and touch_1, and close sets touch_1. Each step
        // is checked on the gateway before the next click.
        curtain.findViewById(R.id.ivCurtainOpen).performClick();
        Jobs.waitUntil(() -> gateways.device(uuid, mac).state.optInt("touch") == 1);
        curtain.findViewById(R.id.ivCurtainStop).performClick();
        Jobs.waitUntil(() -> gateways.device(uuid, mac).state.optInt("touch") == 0 && gateways.device(uuid, mac).state.optInt("touch_1") == 0);
        curtain.findViewById(R.id.ivCurtainClose).performClick();
        Jobs.waitUntil(() -> gateways.device(uuid, mac).state.optInt("touch_1") == 1);
    }

    @Test
    public void energySocketReadingsKeyAndStateAfterPowerOn() throws Exception {
        String mac = device("energy_sw", "插座");
        // The load and relay state are set before login, so the readings exist when the menu first
        // asks for them.
        gateways.setLoad(uuid, mac, 1000);
        gateways.report(uuid, mac, "relay", 1);
        logIn();
        GridView grid = home.getRoomsFragment().gvDevices;
        Jobs.waitUntil(() -> position(grid, mac) >= 0);
        int position = position(grid, mac);
        // A long click, not a tap, opens the socket's menu. The listener is called directly.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(position, null, grid), position, position + 1);
        Dialog[] shown = new Dialog[1];
        // Scans every shown dialog for the one holding tvPower, because other dialogs may have
        // opened after it.
        Jobs.waitUntil(() -> {
            for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (d.findViewById(R.id.tvPower) != null) {
                    shown[0] = d;
                }
            }
            return shown[0] != null && "100瓦".equals(text(shown[0], R.id.tvPower));
        });
        Dialog menu = shown[0];
        assertEquals("220伏", text(menu, R.id.tvVoltage));
        // Each toggle must reach the gateway, key_enable going to 0 and switch_attr to 1. The
        // switch must then read checked, so the UI follows the device's reply.
        handToggle(menu.findViewById(R.id.swDisableBtn));
        Jobs.waitUntil(() -> gateways.device(uuid, mac).state.optInt("key_enable") == 0);
        Jobs.waitUntil(() -> ((CompoundButton) menu.findViewById(R.id.swDisableBtn)).isChecked());
        handToggle(menu.findViewById(R.id.swStatusAfterOn));
        Jobs.waitUntil(() -> gateways.device(uuid, mac).state.optInt("switch_attr") == 1);
        Jobs.waitUntil(() -> ((CompoundButton) menu.findViewById(R.id.swStatusAfterOn)).isChecked());
    }

    private static String text(Dialog dialog, int id) {
        // Throws if the dialog has no view with that id or the view is not a TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A finger on a switch: touches it, then flips it. */
    private static void handToggle(View view) {
        // The down event comes before toggle so the switch has been touched before its checked
        // state changes, as with a real finger. Idling afterwards runs the work the change posted.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ((CompoundButton) view).toggle();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the fingerprint lock's tile and types the lock password into the dialog it opens. */
    private void openLock(String mac, String password) {
        tapTile(mac);
        Dialog ask = dialog();
        // Tapping a lock's tile must ask for the lock password. The title is checked against the
        // app's own string resource.
        assertEquals(home.getString(R.string.finger_pw), title(ask));
        ((TextView) ask.findViewById(R.id.etFingerPw)).setText(password);
        ok(ask);
    }

    @Test
    public void fingerprintLockOpensWithItsPassword() throws Exception {
        String mac = device("door_lock_1", "门锁");
        // The password is set in the cloud before login, so the app learns it when it loads the
        // device.
        cloud.device(mac).doorPass = "654321";
        logIn();
        openLock(mac, "654321");
        Jobs.waitUntil(() -> gateways.device(uuid, mac).state.optInt("door_value") == 1);
        // The lock opens on the gateway, door_value = 1, and the app confirms with a toast.
        Jobs.waitUntil(() -> ShadowToast.showedToast("密码正确"));
    }

    @Test
    public void aWrongLockPasswordOpensNothing() throws Exception {
        String mac = device("door_lock_1", "门锁");
        cloud.device(mac).doorPass = "654321";
        logIn();
        openLock(mac, "111111");
        Jobs.waitUntil(() -> ShadowToast.showedToast("密码错误"));
        // After the error toast the gateway's door_value must still be 0.
        assertEquals(0, gateways.device(uuid, mac).state.optInt("door_value"));
    }

    /** The device screen (as the manage screen opens it), with the device's menu open. */
    private Dialog deviceMenu(String mac) {
        // Each call starts a new DeviceActivity and stores it in devices, replacing the previous
        // one.
        devices = (DeviceActivity) Jobs.start(new Intent(home, DeviceActivity.class));
        ListView list = devices.lvGateway;
        Jobs.waitUntil(() -> listed(list, mac));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof DeviceModel && ((DeviceModel) item).mac.equals(mac)) {
                // Clicks the first row whose DeviceModel has this MAC, and the dialog it opens is
                // returned.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                break;
            }
        }
        return dialog();
    }

    @Test
    public void lockPasswordBySmsAndTheLocksAlarmUser() throws Exception {
        String mac = device("door_lock_1", "门锁");
        logIn();
        Dialog menu = deviceMenu(mac);
        menu.findViewById(R.id.btnAddpwdFinger).performClick();
        Dialog pass = dialog();
        // The SMS code is requested from the cloud, then read back from it once issued, and typed
        // with the new password entered twice.
        pass.findViewById(R.id.btnSendValidationCode).performClick();
        Jobs.waitUntil(() -> cloud.smsCode(user.phone) != null);
        ((TextView) pass.findViewById(R.id.etPassword)).setText("246810");
        ((TextView) pass.findViewById(R.id.etConfirmPass)).setText("246810");
        ((TextView) pass.findViewById(R.id.etValidationCode)).setText(cloud.smsCode(user.phone));
        ok(pass);
        // The new password is checked in the cloud record, not in the app.
        Jobs.waitUntil(() -> "246810".equals(cloud.device(mac).doorPass));

        // A second menu is opened on a fresh device screen to add an alarm user to the lock.
        deviceMenu(mac).findViewById(R.id.btnAddAlertFinger).performClick();
        Dialog alarmUser = dialog();
        ((TextView) alarmUser.findViewById(R.id.etUsername)).setText("小王");
        ok(alarmUser);
        // The gateway stores the name with a "%" appended, so the check looks for "小王%".
        Jobs.waitUntil(() -> gateways.device(uuid, mac).lockUsers.contains("小王%"));
    }

    @Test
    public void renameMoveAndDeleteADevice() throws Exception {
        String mac = device("light_sw_1", "台灯");
        // A second room exists before login, so the move dialog can offer it.
        CloudServer.Room bedroom = cloud.addRoom(family, "卧室", 3);
        logIn();
        deviceMenu(mac).findViewById(R.id.btnEditDeviceName).performClick();
        Dialog rename = dialog();
        ((TextView) rename.findViewById(R.id.etGatewayName)).setText("落地灯");
        ok(rename);
        Jobs.waitUntil(() -> "落地灯".equals(cloud.device(mac).name));

        moveToRoom(mac, "卧室");
        // Both conditions must hold together: the device is in the bedroom and gone from the
        // test's room.
        Jobs.waitUntil(() -> bedroom.equipment.stream().anyMatch(p -> p.mac.equals(mac))
                && room.equipment.stream().noneMatch(p -> p.mac.equals(mac)));

        deviceMenu(mac).findViewById(R.id.btnDeleteDevice).performClick();
        ok(dialog());
        // Deleting needs a confirmation, then the app reports completion, after which neither the
        // gateway nor the cloud has the device.
        Jobs.waitUntil(() -> "删除设备完成".equals(title(dialog())));
        assertEquals(null, gateways.device(uuid, mac));
        assertEquals(null, cloud.device(mac));
    }

    @Test
    public void aKey4PanelInNoRoomMovesIntoOne() throws Exception {
        String mac = String.format("00124B00%08X", next.incrementAndGet());
        gateways.addDevice(uuid, mac, "key4");
        // No room id is given here, unlike device(), so the panel starts outside every room.
        cloud.addDevice(uuid, "key4", "面板", mac); // the app places no key4 in a room of its own
        CloudServer.Room bedroom = cloud.addRoom(family, "卧室", 3);
        logIn();
        moveToRoom(mac, "卧室");
        Jobs.waitUntil(() -> bedroom.equipment.stream().anyMatch(p -> p.mac.equals(mac)));
        // The move is checked in the app's local database too. The bedroom's MAC string must hold
        // the panel's MAC followed by "_0,".
        assertTrue(DaoHelper.getHelper().queryRoomfromRid(home, String.valueOf(bedroom.id)).getMac().contains(mac + "_0,"));
    }

    private void moveToRoom(String mac, String roomName) {
        deviceMenu(mac).findViewById(R.id.btnMoveRoom).performClick();
        Dialog move = dialog();
        Spinner rooms = move.findViewById(R.id.spinnerFamily);
        // The spinner's index is the room's place among the FamilyManager room names. A name that
        // is missing gives -1.
        int target = Arrays.asList(FamilyManager.getFamilyManager().getRoomNames()).indexOf(roomName);
        // The selection listener is called directly with that index instead of driving the
        // spinner's popup.
        rooms.getOnItemSelectedListener().onItemSelected(rooms, null, target, target);
        ok(move);
    }

    @Test
    public void bindingKey4ButtonsToADeviceAndToAScene() throws Exception {
        String light = device("light_sw_1", "吊灯");
        String key4 = device("key4", "随意贴");
        // The gateway holds one scene, id 1, that switches the light off. The second key is bound
        // to it later.
        gateways.gateway(uuid).scenes.add(new JSONObject().put("scene_id", 1).put("scene_name", "离家_1")
                .put("dev_dat", new JSONArray().put(new JSONObject().put("mac", light).put("dev_type", "light_sw_1").put("switch", 0))));
        logIn();
        // Waits until the app has the panel's key4Id and the family's one scene, since both are
        // needed before binding.
        Jobs.waitUntil(() -> known(key4) != null && ((Key4Model) known(key4)).key4Id != 0
                && FamilyManager.getFamilyManager().getCurrentFamily().scenes.size() == 1);
        deviceMenu(key4).findViewById(R.id.btnSetKey4).performClick();
        dialog().findViewById(R.id.btnKey41).performClick();
        dialog().findViewById(R.id.btnBindDevice).performClick();
        Activity picker = Jobs.next(devices);
        GridView choices = picker.findViewById(R.id.gvDevices);
        Jobs.waitUntil(() -> position(choices, light) >= 0);
        // Picks the light in the picker grid. The dialog that follows confirms the binding of the
        // first key.
        choices.performItemClick(null, position(choices, light), 0);
        ok(dialog());
        Jobs.waitUntil(() -> ShadowToast.showedToast("随意贴配置成功"));
        // Key index 0 is pressed on the gateway and must switch the light on in the app's model.
        assertTrue(gateways.pressKey4(uuid, key4, 0));
        Jobs.waitUntil(() -> model(light).value == 1);

        // Clears earlier toasts, since the same success text is expected again and the old one
        // would satisfy the wait at once.
        ShadowToast.reset();
        deviceMenu(key4).findViewById(R.id.btnSetKey4).performClick();
        dialog().findViewById(R.id.btnKey42).performClick();
        dialog().findViewById(R.id.btnBindScene).performClick();
        Dialog choose = dialog();
        Spinner scenes = choose.findViewById(R.id.spScene);
        // Selects the first scene, the only one the family has.
        scenes.getOnItemSelectedListener().onItemSelected(scenes, null, 0, 0);
        ok(choose);
        Jobs.waitUntil(() -> ShadowToast.showedToast("随意贴配置成功"));
        assertTrue(gateways.pressKey4(uuid, key4, 1));//the scene turns the light off
        Jobs.waitUntil(() -> model(light).value == 0);
        // Binding the second key must not overwrite the first key's entry, key4_0, on the gateway.
        assertTrue(gateways.state(uuid, key4).has("key4_0"));//key 1 still holds the device
    }

    /** The app's model of a device of the current family (also one no tile shows). */
    private static DeviceModel known(String mac) {
        // Iterates a copy of the gateway list so the scan is not disturbed if the app changes the
        // list meanwhile. Returns null when no device matches, and needs a current family.
        for (GatewayModel g : new ArrayList<>(FamilyManager.getFamilyManager().getCurrentFamily().gateways)) {
            for (DeviceModel d : g.devices) {
                if (d.mac.equals(mac)) {
                    return d;
                }
            }
        }
        return null;
    }

    private static SoundPool soundPool() throws Exception {
        // soundPool is a private field of the SoundManager singleton, so reflection reads it for
        // the shadow's play record.
        Field field = SoundManager.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return (SoundPool) field.get(SoundManager.getSoundManager());
    }

    @Test
    public void anAlarmInTheForegroundSoundsAndCountsInTheBadge() throws Exception {
        String gas = device("gas", "燃气");
        logIn();
        // The alarm is reported only once the sensor is online in the app.
        Jobs.waitUntil(() -> model(gas).online == 1);
        gateways.report(uuid, gas, "gas_value", 1);
        TextView badge = home.findViewById(R.id.tvAlertCount);
        // The badge counts the alarm. The gas sound must have played and the model's alert flag be
        // set.
        Jobs.waitUntil(() -> "1".equals(badge.getText().toString()));
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.alert_gas));
        assertEquals(1, ((SensorDM) model(gas)).alert);
        // While the app is in front, the alarm must raise no notification.
        assertTrue(shadowOf(home.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void anAlarmInTheBackgroundNotifiesAndTheNotificationOpensTheAlerts() throws Exception {
        String door = device("door", "大门");
        logIn();
        Jobs.waitUntil(() -> model(door).online == 1);
        // Pausing and stopping both screens puts the app in the background before the alarm
        // arrives.
        for (Activity screen : new Activity[]{login, home}) {//the user leaves the app
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        }
        gateways.report(uuid, door, "door_value", 1);
        NotificationManager notifications = home.getSystemService(NotificationManager.class);
        Jobs.waitUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification alarm = shadowOf(notifications).getAllNotifications().get(0);
        // Starting the notification's saved intent stands for the user tapping it. It must open
        // AlertActivity, whose first row is the door's alert.
        Activity alerts = Jobs.start(shadowOf(alarm.contentIntent).getSavedIntent());
        assertTrue(alerts instanceof AlertActivity);
        ListView list = alerts.findViewById(R.id.lvPullable);
        Jobs.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && door.equals(((AlertModel) list.getAdapter().getItem(0)).mac));
    }

    @Test
    public void armingAndDisarmingEachSensorAndAllAtOnce() throws Exception {
        String door = device("door", "前门");
        String pir = device("pir", "走廊");
        // The camera id comes from the counter plus 7000, so it differs in each test. The same id
        // is registered with P2PDevice, the cloud and the room.
        int cameraId = 7000 + next.incrementAndGet();
        P2PDevice camera = P2PDevice.add(cameraId, "cam123");
        cloud.addCamera(family, cameraId, "客厅摄像头", "cam123");
        room.cameras.add(cameraId);
        logIn();
        Jobs.waitUntil(() -> model(door).online == 1 && model(pir).online == 1);
        Activity security = Jobs.start(new Intent(home, SecurityActivity.class));
        ListView list = security.findViewById(R.id.lvSecurity);
        // Four rows: the heading, the two sensors and the camera.
        Jobs.waitUntil(() -> list.getAdapter().getCount() == 4);//the heading, two sensors and the camera
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // The door row is found by identity with the tile's model, so the security list shares
            // that object. Toggling it disarms the door, and toggling the camera arms it.
            if (row == model(door) || row instanceof CameraModel) {//the door sensor off, the camera on
                handToggle(list.getAdapter().getView(i, null, list).findViewById(R.id.scSecurity));
            }
        }
        Jobs.waitUntil(() -> gateways.device(uuid, door).state.optInt("alert") == 0 && model(door).value == 0 && camera.defence == 1);
        // Arm all turns the door's alert back on and leaves the camera armed.
        Jobs.tap(security, R.id.ivSecurityOn);
        Jobs.waitUntil(() -> gateways.device(uuid, door).state.optInt("alert") == 1 && model(door).value == 1 && camera.defence == 1);
        // Disarm all clears the door, the motion sensor's work_status and the camera.
        Jobs.tap(security, R.id.ivSecurityOff);
        Jobs.waitUntil(() -> gateways.device(uuid, door).state.optInt("alert") == 0
                && gateways.device(uuid, pir).state.optInt("work_status") == 0 && camera.defence == 0);
    }

    /** A pull up at the end of a list: the next page. */
    private static void loadMore(PullToRefreshLayout layout) throws Exception {
        // mListener is private, so reflection fetches it and onLoadMore is called as a pull-up at
        // the list's end would.
        Field field = PullToRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        ((PullToRefreshLayout.OnRefreshListener) field.get(layout)).onLoadMore(layout);
    }

    @Test
    public void alertHistoryPagesOpensDeletesAndClears() throws Exception {
        String door = device("door", "后门");
        // Twelve alerts are two pages: ten first, two more after loading the next page.
        for (int i = 0; i < 12; i++) {
            cloud.addAlert(uuid, door, "door");
        }
        logIn();
        Activity alerts = Jobs.start(new Intent(home, AlertActivity.class));
        ListView list = alerts.findViewById(R.id.lvPullable);
        Jobs.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        loadMore(alerts.findViewById(R.id.layoutRefresh));
        Jobs.waitUntil(() -> list.getAdapter().getCount() == 12);

        list.performItemClick(null, 0, 0);
        // The alert's detail screen names the device. Tapping its type then leads to
        // DeviceActivity.
        dialog().findViewById(R.id.btnAlertInfo).performClick();
        Activity info = Jobs.next(alerts);
        Jobs.waitUntil(() -> "后门".equals(((TextView) info.findViewById(R.id.tvDeviceName)).getText().toString()));
        Jobs.tap(info, R.id.tvDeviceType);
        assertTrue(Jobs.next(info) instanceof DeviceActivity);

        list.performItemClick(null, 0, 0);
        dialog().findViewById(R.id.btnDeleteAlert).performClick();
        ok(dialog());
        // Deleting one alert must leave eleven in the cloud for this family.
        Jobs.waitUntil(() -> cloud.alerts.stream().filter(a -> a.familyId == family.id).count() == 11);
        list.performItemClick(null, 0, 0);
        dialog().findViewById(R.id.btnClearAlert).performClick();
        ok(dialog());
        // Clearing removes every alert of the family from the cloud and empties the list.
        Jobs.waitUntil(() -> cloud.alerts.stream().noneMatch(a -> a.familyId == family.id));
        Jobs.waitUntil(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void afterSortingByTypeDeleteRemovesThatAlertsRowAndClearEmptiesTheList() throws Exception {
        String door = device("door", "后门");
        String water = device("water", "厨房");
        cloud.addAlert(uuid, door, "door");
        CloudServer.Alert wet = cloud.addAlert(uuid, water, "water");
        cloud.addAlert(uuid, door, "door");
        logIn();
        Activity alerts = Jobs.start(new Intent(home, AlertActivity.class));
        ListView list = alerts.findViewById(R.id.lvPullable);
        Jobs.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // A down event on the type button re-sorts the list. The water alert's row is then found
        // by its id, not assumed.
        alerts.findViewById(R.id.rbTypeAlert).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        int row = 0;
        while (((AlertModel) list.getAdapter().getItem(row)).id != wet.id) {
            row++;
        }
        list.performItemClick(null, row, row);
        dialog().findViewById(R.id.btnDeleteAlert).performClick();
        ok(dialog());
        // After the delete only the two door alerts remain, so both rows carry the door's MAC.
        Jobs.waitUntil(() -> list.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            assertEquals(door, ((AlertModel) list.getAdapter().getItem(i)).mac);
        }
        list.performItemClick(null, 0, 0);
        dialog().findViewById(R.id.btnClearAlert).performClick();
        ok(dialog());
        Jobs.waitUntil(() -> list.getAdapter().getCount() == 0);
        // Clearing shows the empty-list text.
        assertEquals(View.VISIBLE, alerts.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void doorLockOpenRecordsListDeleteOneAndAll() throws Exception {
        String lock = device("door_lock_1", "入户门");
        //the lock's record of user 张三 (GB2312 D5C5 C8FD) opening with the password
        String record = "F5000020" + "19" + "D5C5C8FD000000000000" + "01000000000000000000";
        for (int i = 0; i < 3; i++) {
            cloud.addDoorRecord(uuid, lock, record);
        }
        logIn();
        Activity opens = Jobs.start(new Intent(home, OpenDetailActivity.class));
        ListView list = opens.findViewById(R.id.lvPullable);
        Jobs.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);//the heading and three records//the heading and three records
        View row = list.getAdapter().getView(1, null, list);
        // The row starts with the user name read from the record and ends with the lock's name.
        assertTrue(((TextView) row.findViewById(R.id.record)).getText().toString().startsWith("张三"));
        assertTrue(((TextView) row.findViewById(R.id.record)).getText().toString().endsWith("入户门"));

        list.performItemClick(null, 1, 1);
        // doorindex deletes one record and leaves two in the cloud. doorall then deletes all of
        // this family's records.
        dialog().findViewById(R.id.doorindex).performClick();
        ok(dialog());
        Jobs.waitUntil(() -> cloud.doorRecords.stream().filter(d -> d.familyId == family.id).count() == 2);
        list.performItemClick(null, 1, 1);
        dialog().findViewById(R.id.doorall).performClick();
        ok(dialog());
        Jobs.waitUntil(() -> cloud.doorRecords.stream().noneMatch(d -> d.familyId == family.id));
    }

    @Test
    public void aLockUserNameEndingInAZeroDigitReadsWhole() throws Exception {
        String lock = device("door_lock_1", "入户门");
        // The name's last code ends in a zero digit, and the name must not lose that digit along
        // with the zero padding after it.
        String record = "F5000020" + "19" + "D0A1B0E0000000000000" + "01000000000000000000";//user 小班 (GB2312 D0A1 B0E0)
        cloud.addDoorRecord(uuid, lock, record);
        logIn();
        Activity opens = Jobs.start(new Intent(home, OpenDetailActivity.class));
        ListView list = opens.findViewById(R.id.lvPullable);
        Jobs.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertTrue(((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.record)).getText().toString().startsWith("小班"));
        // The same record is checked straight through Tools, apart from the list.
        assertEquals("小班", new Tools().getNameByRecord(record));
    }

    @Test
    public void healthDataOfAFamilyRoleAsCharts() throws Exception {
        CloudServer.Role grandpa = cloud.addRole(family, "爷爷");
        // Seconds in a day, so the three readings are one day apart and weight rises 60, 61, 62.
        long day = 86400;
        for (int i = 0; i < 3; i++) {
            cloud.addHealth(grandpa, 1700000000L + i * day, "weight", 60 + i, "ear_temperature", 36.5, "height_blood_pressure", 120,
                    "low_blood_pressure", 80, "pulse", 70, "blood_sugar", 5.5, "fat_rate", 20, "water", 55, "muscle", 40, "visceral", 8);
        }
        logIn();
        Activity health = Jobs.start(new Intent(home, HealthActivity.class));
        ListView roles = health.findViewById(R.id.lvRoles);
        // The one role must be listed and selected before the charts show its data.
        Jobs.waitUntil(() -> roles.getAdapter() != null && roles.getAdapter().getCount() == 1);
        roles.performItemClick(null, 0, 0);
        Jobs.tap(health, R.id.health_tv);//from the table to the charts
        LineChart chart = health.findViewById(R.id.lineChart);
        int[] tabs = {R.id.rb_weight, R.id.rb_eart, R.id.rb_blood, R.id.rb_bsuper, R.id.rb_fat};
        // The first value of each tab's chart matches the first reading. For weight that is 60,
        // the i = 0 reading.
        float[] first = {60, 36.5f, 120, 5.5f, 20};
        for (int i = 0; i < tabs.length; i++) {
            float expected = first[i];
            health.findViewById(tabs[i]).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);//the tab loads a moment after the touch
            // Each tab must chart three points whose first y value is that tab's first reading.
            Jobs.waitUntil(() -> chart.getData() != null && chart.getData().getDataSets().get(0).getValues().size() == 3
                    && ((LineDataSet) chart.getData().getDataSets().get(0)).getValues().get(0).getY() == expected);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)//the list decodes the pictures
    public void alarmPicturesListOpenDeleteOneAndAll() throws Exception {
        logIn();
        File dir = new File(CameraManager.getCameraManager().getDownloadDir());
        for (int i = 1; i <= 3; i++) {//pictures a camera's alarms left (CameraManager.getAlarmImage downloads them here)
            // Three 8×8 JPEGs named 901.jpg to 903.jpg are written to the download folder before
            // the screen opens, so it lists three.
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "90" + i + ".jpg"));
        }
        Activity security = Jobs.start(new Intent(home, SecurityActivity.class));
        // From the security screen's menu the alarm-picture item opens the list.
        Jobs.tap(security, R.id.iv_security_Desc);
        dialog().findViewById(R.id.btnAlarmImage).performClick();
        Activity pictures = Jobs.next(security);
        ListView list = pictures.findViewById(R.id.lvPullable);
        assertEquals(3, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        dialog().findViewById(R.id.btnCheckAlarm).performClick();
        // The picture's file name passes in the extra fileName and must point to an existing file.
        Intent open = shadowOf(pictures).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(new File(open.getStringExtra("fileName")).exists());
        Jobs.start(open);

        list.performItemClick(null, 0, 0);
        dialog().findViewById(R.id.btnDeleteAlarm).performClick();
        // These checks follow the clicks with no wait, so deleting updates the list and the folder
        // at once.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, dir.listFiles().length);
        list.performItemClick(null, 0, 0);
        dialog().findViewById(R.id.btnClearAlarm).performClick();
        // Clearing deletes every file in the folder.
        assertEquals(0, dir.listFiles().length);
    }

    /** The alarm pictures screen (drawer → security → menu) over count pictures in the download folder. */
    private ListView alarmPictures(int count) throws Exception {
        // Files are named 801.jpg onward. The 80 prefix keeps them apart from the 90 names the
        // other picture test uses.
        File dir = new File(CameraManager.getCameraManager().getDownloadDir());
        for (int i = 1; i <= count; i++) {
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "80" + i + ".jpg"));
        }
        Activity security = Jobs.start(new Intent(home, SecurityActivity.class));
        Jobs.tap(security, R.id.iv_security_Desc);
        dialog().findViewById(R.id.btnAlarmImage).performClick();
        return Jobs.next(security).findViewById(R.id.lvPullable);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSingleAlarmPictureIsListed() throws Exception {
        logIn();
        // A single picture must still show as one row.
        assertEquals(1, alarmPictures(1).getAdapter().getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void deletingAllAlarmPicturesEmptiesTheList() throws Exception {
        logIn();
        ListView list = alarmPictures(2);
        list.performItemClick(null, 0, 0);
        dialog().findViewById(R.id.btnClearAlarm).performClick();
        assertEquals(0, list.getAdapter().getCount());
        // After clearing, the empty-list text must be showing in the screen holding the list.
        assertEquals(View.VISIBLE, list.getRootView().findViewById(R.id.tvEmpty).getVisibility());
    }
}

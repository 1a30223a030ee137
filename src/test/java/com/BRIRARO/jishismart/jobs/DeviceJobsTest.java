package com.BRIRARO.jishismart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.view.Activity.LoginActivity;
import com.BRIRARO.jishismart.view.MainActivity;
import com.BRIRARO.jishismart.view.Activity.DeviceActivity;
import com.BRIRARO.jishismart.view.Activity.ZxingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import standin.CloudServer;
import standin.GatewayStandIn;
import standin.Jobs;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private static final AtomicInteger next = new AtomicInteger(100);
    private static GatewayStandIn gateways;

    private CloudServer cloud;
    private CloudServer.User user;
    private CloudServer.Family family;
    private CloudServer.Room room;
    private String uuid;
    private MainActivity home;

    @Before
    public void setUp() throws Exception {
        cloud = Jobs.servers();
        if (gateways == null) {
            gateways = GatewayStandIn.start();
        }
        int n = next.incrementAndGet();
        user = cloud.addUser("1390013" + n, "secret");
        family = cloud.addFamily(user, "家" + n);
        room = cloud.room(family, "默认房间");
        uuid = UUID.randomUUID().toString().replace("-", "");
        gateways.addGateway(uuid);
        cloud.addGateway(family, uuid, "网关" + n, gateways.gateway(uuid).mac);
        gateways.cloud = cloud::gatewayReport;
    }

    /** A device joined to the gateway and known to the cloud, placed in the test's room. */
    private String device(String type, String name) throws Exception {
        String mac = String.format("00124B00%08X", next.incrementAndGet());
        gateways.addDevice(uuid, mac, type);
        cloud.addDevice(uuid, type, name, mac, room.id);
        return mac;
    }

    private MainActivity logIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Jobs.type(login, R.id.etTel, user.phone);
        Jobs.type(login, R.id.etPassword, "secret");
        Jobs.tap(login, R.id.btnLogin);
        home = (MainActivity) Jobs.next(login);
        Jobs.waitUntil(() -> {//the home screen knows the family's gateway, and the gateway has said it is online
            FamilyModel f = FamilyManager.getFamilyManager().getCurrentFamily();
            return f != null && f.gateways.size() == 1 && f.gateways.get(0).online == 1;
        });
        return home;
    }

    private GridView grid() {
        return home.getRoomsFragment().gvDevices;
    }

    /** Taps the device's tile in the current room's grid. */
    private void tapTile(String mac) {
        GridView grid = home.getRoomsFragment().gvDevices;
        Jobs.waitUntil(() -> position(grid, mac) >= 0);
        int position = position(grid, mac);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position + 1);
        ShadowLooper.idleMainLooper();
    }

    private static int position(GridView grid, String mac) {
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof DeviceModel && ((DeviceModel) item).mac.equals(mac)) {
                return i;
            }
        }
        return -1;
    }

    private DeviceModel model(String mac) {
        GridView grid = home.getRoomsFragment().gvDevices;
        Jobs.waitUntil(() -> position(grid, mac) >= 0);
        return (DeviceModel) grid.getAdapter().getItem(position(grid, mac));
    }

    private static Dialog dialog() {
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String title(Dialog dialog) {
        TextView title = dialog.findViewById(R.id.tvMAlertTitle);
        return title == null ? null : title.getText().toString();
    }

    private static void ok(Dialog dialog) {
        dialog.findViewById(R.id.btnMAlertPositive).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Scans a device's QR code from the "+" menu, names it and adds it through the gateway; returns the screen it leads to. */
    private Activity addByScanning(String type, String mac, String... names) throws Exception {
        Jobs.tap(home, R.id.ivPlus);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        Intent scanner = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ZxingActivity.class.getName(), scanner.getComponent().getClassName());
        Intent scanned = new Intent().putExtra("result_type", 1).putExtra("result_string", "{\"type\":\"" + type + "\",\"ma\":\"" + mac + "\"}");
        shadowOf(home).receiveResult(scanner, Activity.RESULT_OK, scanned);
        Jobs.waitUntil(() -> "给设备起个名字吧".equals(title(dialog())));
        Dialog naming = dialog();
        int[] fields = {R.id.etDeviceName, R.id.etDeviceName2, R.id.etDeviceName3};
        for (int i = 0; i < names.length; i++) {
            ((TextView) naming.findViewById(fields[i])).setText(names[i]);
        }
        ok(naming);
        gateways.pairDevice(uuid, mac, type);
        Jobs.waitUntil(() -> "添加设备完成".equals(title(dialog())));
        ok(dialog());
        return Jobs.next(home);
    }

    @Test
    public void addingEachKindOfDeviceByScanningItsCode() throws Exception {
        logIn();
        String[] types = {"door", "water", "smoke", "gas", "pir", "light_sw_1", "light_sw_2", "light_sw_3", "power_sw",
                "door_lock_1", "curtain", "energy_sw", "key4"};
        for (String type : types) {
            String mac = String.format("00124B00%08X", next.incrementAndGet());
            String[] names = type.startsWith("light_sw_") ? new String[Integer.parseInt(type.substring(9))] : new String[1];
            for (int i = 0; i < names.length; i++) {
                names[i] = "设备" + next.incrementAndGet();
            }
            DeviceActivity devices = (DeviceActivity) addByScanning(type, mac, names);
            assertEquals(String.join(",", names), cloud.device(mac).name);
            Jobs.waitUntil(() -> listed(devices.lvGateway, mac));
        }
        assertTrue(cloud.room(family, "默认房间").equipment.stream().anyMatch(p -> p.mac.equals(cloud.gateway(uuid).devices.get(0).mac)));
    }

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
    public void switchingALightFromItsTileShowsTheGatewaysState() throws Exception {
        String mac = device("light_sw_1", "灯");
        logIn();
        tapTile(mac);
        Jobs.waitUntil(() -> gateways.device(uuid, mac).state.optInt("switch") == 1);
        Jobs.waitUntil(() -> model(mac).value == 1);
        gateways.report(uuid, mac, "switch", 0);//wall switch
        Jobs.waitUntil(() -> model(mac).value == 0);
    }

    @Test
    public void anOfflineDeviceSaysSo() throws Exception {
        String mac = device("power_sw", "插座");
        logIn();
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
        gateways.setLoad(uuid, mac, 1000);
        gateways.report(uuid, mac, "relay", 1);
        logIn();
        GridView grid = home.getRoomsFragment().gvDevices;
        Jobs.waitUntil(() -> position(grid, mac) >= 0);
        int position = position(grid, mac);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(position, null, grid), position, position + 1);
        Dialog menu = dialog();
        Jobs.waitUntil(() -> "100瓦".equals(text(menu, R.id.tvPower)));
        assertEquals("220伏", text(menu, R.id.tvVoltage));
        handToggle(menu.findViewById(R.id.swDisableBtn));
        Jobs.waitUntil(() -> gateways.device(uuid, mac).state.optInt("key_enable") == 0);
        Jobs.waitUntil(() -> ((CompoundButton) menu.findViewById(R.id.swDisableBtn)).isChecked());
        handToggle(menu.findViewById(R.id.swStatusAfterOn));
        Jobs.waitUntil(() -> gateways.device(uuid, mac).state.optInt("switch_attr") == 1);
        Jobs.waitUntil(() -> ((CompoundButton) menu.findViewById(R.id.swStatusAfterOn)).isChecked());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A finger on a switch: touches it, then flips it. */
    private static void handToggle(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ((CompoundButton) view).toggle();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the fingerprint lock's tile and types the lock password into the dialog it opens. */
    private void openLock(String mac, String password) {
        tapTile(mac);
        Dialog ask = dialog();
        assertEquals(home.getString(R.string.finger_pw), title(ask));
        ((TextView) ask.findViewById(R.id.etFingerPw)).setText(password);
        ok(ask);
    }

    @Test
    public void fingerprintLockOpensWithItsPassword() throws Exception {
        String mac = device("door_lock_1", "门锁");
        cloud.device(mac).doorPass = "654321";
        logIn();
        openLock(mac, "654321");
        Jobs.waitUntil(() -> gateways.device(uuid, mac).state.optInt("door_value") == 1);
        Jobs.waitUntil(() -> ShadowToast.showedToast("密码正确"));
    }

    @Test
    public void aWrongLockPasswordOpensNothing() throws Exception {
        String mac = device("door_lock_1", "门锁");
        cloud.device(mac).doorPass = "654321";
        logIn();
        openLock(mac, "111111");
        Jobs.waitUntil(() -> ShadowToast.showedToast("密码错误"));
        assertEquals(0, gateways.device(uuid, mac).state.optInt("door_value"));
    }

    /** The device screen (as the manage screen opens it), with the device's menu open. */
    private Dialog deviceMenu(String mac) {
        DeviceActivity devices = (DeviceActivity) Jobs.start(new Intent(home, DeviceActivity.class));
        ListView list = devices.lvGateway;
        Jobs.waitUntil(() -> listed(list, mac));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof DeviceModel && ((DeviceModel) item).mac.equals(mac)) {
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
        pass.findViewById(R.id.btnSendValidationCode).performClick();
        Jobs.waitUntil(() -> cloud.smsCode(user.phone) != null);
        ((TextView) pass.findViewById(R.id.etPassword)).setText("246810");
        ((TextView) pass.findViewById(R.id.etConfirmPass)).setText("246810");
        ((TextView) pass.findViewById(R.id.etValidationCode)).setText(cloud.smsCode(user.phone));
        ok(pass);
        Jobs.waitUntil(() -> "246810".equals(cloud.device(mac).doorPass));

        deviceMenu(mac).findViewById(R.id.btnAddAlertFinger).performClick();
        Dialog alarmUser = dialog();
        ((TextView) alarmUser.findViewById(R.id.etUsername)).setText("小王");
        ok(alarmUser);
        Jobs.waitUntil(() -> gateways.device(uuid, mac).lockUsers.contains("小王%"));
    }

    @Test
    public void renameMoveAndDeleteADevice() throws Exception {
        String mac = device("light_sw_1", "台灯");
        CloudServer.Room bedroom = cloud.addRoom(family, "卧室", 3);
        logIn();
        deviceMenu(mac).findViewById(R.id.btnEditDeviceName).performClick();
        Dialog rename = dialog();
        ((TextView) rename.findViewById(R.id.etGatewayName)).setText("落地灯");
        ok(rename);
        Jobs.waitUntil(() -> "落地灯".equals(cloud.device(mac).name));

        deviceMenu(mac).findViewById(R.id.btnMoveRoom).performClick();
        Dialog move = dialog();
        Spinner rooms = move.findViewById(R.id.spinnerFamily);
        int target = Arrays.asList(FamilyManager.getFamilyManager().getRoomNames()).indexOf("卧室");
        rooms.getOnItemSelectedListener().onItemSelected(rooms, null, target, target);
        ok(move);
        Jobs.waitUntil(() -> bedroom.equipment.stream().anyMatch(p -> p.mac.equals(mac))
                && room.equipment.stream().noneMatch(p -> p.mac.equals(mac)));

        deviceMenu(mac).findViewById(R.id.btnDeleteDevice).performClick();
        ok(dialog());
        Jobs.waitUntil(() -> "删除设备完成".equals(title(dialog())));
        assertEquals(null, gateways.device(uuid, mac));
        assertEquals(null, cloud.device(mac));
    }
}

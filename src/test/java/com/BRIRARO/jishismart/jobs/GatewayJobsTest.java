/*
 * Robolectric tests that drive the app's real screens against test-controlled cloud and gateway
 * servers, covering rooms, devices and gateways. Each test starts from setUp, which adds a fresh
 * user, family, bedroom, gateway and lamp to the cloud and the same gateway and lamp to the shared
 * gateway server. Most tests log in first, then walk the screens through Jobs helpers that tap,
 * type and wait for the next activity. They then check both the screen and the cloud's records.
 * tearDown holds each test until its progress dialogs close, so no late reply spills into the next
 * test.
 */
package com.BRIRARO.jishismart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.BRIRARO.jishismart.MyApp;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.DeviceAdapter;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.model.GatewayModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.view.Activity.GatewayActivity;
import com.BRIRARO.jishismart.view.Activity.GatewayInfoActivity;
import com.BRIRARO.jishismart.view.Activity.LoginActivity;
import com.BRIRARO.jishismart.view.Activity.RoomActivity;
import com.BRIRARO.jishismart.view.MainActivity;
import com.BRIRARO.jishismart.widget.MProgressDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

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
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.CloudServer;
import standin.GatewayLanServer;
import standin.GatewayStandIn;
import standin.Jobs;

@RunWith(RobolectricTestRunner.class)
public class GatewayJobsTest {

    /**
     * Started once and kept for every test in the class, so its gateways pile up; each test
     * therefore uses its own uuid and device MAC built from next.
     */
    private static GatewayStandIn gateways;
    /**
     * Raised before each test, so the first test uses 101: phone "13911000101", uuid "gw11101",
     * lamp "00124B00AA101" and gateway MAC "AA:BB:CC:00:11:101".
     */
    private static int next = 100;
    /** The app's value before it learns the server's minimum: each test starts as a newly started app. */
    private static final String MIN_GATEWAY_VERSION = MyApp.min_gateway_version;

    /**
     * Set from Jobs.servers() in each setUp; tests read and change its users, families, rooms,
     * gateways and files directly to arrange and check outcomes.
     */
    private CloudServer cloud;
    private CloudServer.User user;
    private CloudServer.Family family;
    private CloudServer.Room bedroom;
    private String uuid, lamp;

    @Before
    public void setUp() throws Exception {
        cloud = Jobs.servers();
        // Puts back the value the app had at class load, so a minimum learned in an earlier test
        // can't change this test's update checks.
        MyApp.min_gateway_version = MIN_GATEWAY_VERSION;
        // The lazy start and the counter bump share one lock, so the gateway server is started at
        // most once and each test gets its own number.
        synchronized (GatewayJobsTest.class) {
            if (gateways == null) {
                gateways = GatewayStandIn.start();
                // Gateway reports are forwarded to the cloud's gatewayReport, which is how online
                // state and versions reach the cloud.
                gateways.cloud = cloud::gatewayReport;
            }
            next++;
        }
        user = cloud.addUser("13911000" + next, "secret");
        family = cloud.addFamily(user, "Home " + next);
        bedroom = cloud.addRoom(family, "Bedroom", 2);
        uuid = "gw11" + next;
        lamp = "00124B00AA" + next;
        // The cloud records the gateway under the user's family; gateways.addGateway then makes
        // the same uuid answer from the gateway side.
        cloud.addGateway(family, uuid, "Hall gateway", "AA:BB:CC:00:11:" + next);
        cloud.addDevice(uuid, "light_sw_1", "Lamp", lamp, bedroom.id);
        gateways.addGateway(uuid);
        gateways.addDevice(uuid, lamp, "light_sw_1");
    }

    /** Each test ends once its screens' loads are done (no progress dialog left up), so no late reply reaches the next. */
    @After
    public void tearDown() {
        // A progress dialog still showing means a request is in flight, so the wait goes on until
        // none is shown.
        Jobs.waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof MProgressDialog && d.isShowing()) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Logs the user in and waits for the home screen to know the gateway online. */
    private MainActivity logIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Jobs.type(login, R.id.etTel, user.phone);
        Jobs.type(login, R.id.etPassword, "secret");
        Jobs.tap(login, R.id.btnLogin);
        // Jobs.next returns the screen the login started; the wait below then holds until the
        // family data has loaded and the gateway reports online.
        MainActivity home = (MainActivity) Jobs.next(login);
        Jobs.waitUntil(() -> gateway() != null && gateway().online == 1);
        return home;
    }

    /**
     * Finds this test's gateway in the app's current family, or null when no family is loaded or
     * the gateway is gone.
     */
    private GatewayModel gateway() {
        if (FamilyManager.getFamilyManager().getCurrentFamily() == null) {
            return null;
        }
        // Iterates a copy, so the family's list can be changed by the app while it is scanned.
        for (GatewayModel g : new ArrayList<>(FamilyManager.getFamilyManager().getCurrentFamily().gateways)) {
            if (g.uuid.equals(uuid)) {
                return g;
            }
        }
        return null;
    }

    /**
     * Names of the device tiles in the rooms grid, in the adapter's order; with no adapter yet the
     * list is empty.
     */
    private static List<String> names(MainActivity home) {
        List<String> names = new ArrayList<>();
        DeviceAdapter adapter = (DeviceAdapter) home.getRoomsFragment().gvDevices.getAdapter();
        for (Object o : adapter == null ? new ArrayList<>() : adapter.getData()) {
            names.add(((DeviceModel) o).name);
        }
        return names;
    }

    /**
     * Waits for a non-progress dialog that is showing; callers reset ShadowDialog first where an
     * older dialog could still count as the latest.
     */
    private static Dialog dialog() {
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof MProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private static void confirm(Dialog dialog) {
        dialog.findViewById(R.id.btnMAlertPositive).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds each row with a fresh view and matches its tvItem label, or roomName where tvItem is
     * absent, so the same helper serves both gateway and room lists.
     */
    private static void tapItem(ListView list, String name) {
        Jobs.waitUntil(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView label = row.findViewById(R.id.tvItem) != null ? row.findViewById(R.id.tvItem) : row.findViewById(R.id.roomName);
            if (label != null && name.equals(label.getText().toString())) {
                // Clicks with the row's own position and id so the list's item listener sees what
                // a real tap would send.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Fails the test when no row carries that label, rather than tapping nothing.
        throw new AssertionError("no row " + name);
    }

    /** Waits for a toast with this text (the gateway screens also toast each status refresh). */
    private static void toasted(String text) {
        Jobs.waitUntil(() -> ShadowToast.showedToast(text));
    }

    /**
     * Walks home, then the manage screen, then the gateway list, then taps this test's gateway to
     * reach its details screen.
     */
    private GatewayInfoActivity openGatewayInfo(MainActivity home) {
        Jobs.tap(home, R.id.btnManage);
        Activity manage = Jobs.next(home);
        Jobs.tap(manage, R.id.btnManageGateway);
        GatewayActivity list = (GatewayActivity) Jobs.next(manage);
        tapItem(list.lvGateway, "Hall gateway");
        return (GatewayInfoActivity) Jobs.next(list);
    }

    private RoomActivity openRooms(MainActivity home) {
        Jobs.tap(home, R.id.btnManage);
        Activity manage = Jobs.next(home);
        Jobs.tap(manage, R.id.btnManageRoom);
        RoomActivity rooms = (RoomActivity) Jobs.next(manage);
        Jobs.waitUntil(() -> rooms.lvRoom.getAdapter() != null);
        return rooms;
    }

    @Test
    public void browseRoomsAndDevices() {
        MainActivity home = logIn();
        // Two pages must be present before the second one, the bedroom, is selected.
        Jobs.waitUntil(() -> home.getRoomsFragment().vpRooms.getAdapter() != null
                && home.getRoomsFragment().vpRooms.getAdapter().getCount() == 2);
        home.getRoomsFragment().vpRooms.setCurrentItem(1);
        Jobs.waitUntil(() -> names(home).contains("Lamp"));
        assertEquals("Bedroom", home.getRoomsFragment().tvRoomTitle.getText().toString());
        // The same two rooms and one gateway must also be written to the app's local database for
        // this family.
        Jobs.waitUntil(() -> DaoHelper.getHelper().queryRoom(home, "" + family.id).size() == 2
                && DaoHelper.getHelper().queryGateway(home, "" + family.id).size() == 1);
    }

    @Test
    public void addRenameAndDeleteARoom() {
        RoomActivity rooms = openRooms(logIn());
        Jobs.tap(rooms, R.id.ivRoomAdd);
        Dialog add = dialog();
        ((TextView) add.findViewById(R.id.etRoomName)).setText("Study");
        confirm(add);
        // The new room is checked on the cloud, which proves the dialog's request went out, not
        // just that the list changed.
        Jobs.waitUntil(() -> cloud.room(family, "Study") != null);

        // Clears the latest dialog so dialog() below waits for the room's action dialog, not the
        // add dialog just closed.
        ShadowDialog.reset();
        tapItem(rooms.lvRoom, "Study");
        dialog().findViewById(R.id.btnEditRoom).performClick();
        Dialog rename = dialog();
        ((TextView) rename.findViewById(R.id.etRoomName)).setText("Library");
        confirm(rename);
        // The success toast marks the rename reply; only then is the cloud's room name checked.
        toasted("修改成功");
        assertNotNull(cloud.room(family, "Library"));

        ShadowDialog.reset();
        tapItem(rooms.lvRoom, "Library");
        dialog().findViewById(R.id.btnDeleteRoom).performClick();
        confirm(dialog());
        Jobs.waitUntil(() -> cloud.room(family, "Library") == null);
    }

    @Test
    public void setAndRestoreARoomPicture() throws Exception {
        RoomActivity rooms = openRooms(logIn());
        tapItem(rooms.lvRoom, "Bedroom");
        dialog().findViewById(R.id.btnImgRoom).performClick();
        dialog().findViewById(R.id.btn_gallery).performClick();
        Intent gallery = shadowOf(rooms).getNextStartedActivity();
        // Any decodable picture will do as the gallery's pick, so the QR helper supplies one.
        shadowOf(rooms).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(qrPicture("a bedroom photo")));
        Activity clip = Jobs.next(rooms);
        View screen = clip.getWindow().getDecorView();//the crop screen is drawn before the user taps OK
        // Drawing the window onto a bitmap sized to it lays out and paints the crop view, which
        // the crop's OK needs before it can produce an image.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        Jobs.tap(clip, R.id.btn_ok);
        Jobs.waitUntil(() -> {
            // Locked on cloud because the upload changes the room and stored files from the
            // server's side while this check reads them.
            synchronized (cloud) {//the uploaded picture, served from the picture host
                // Passes only when the room's picture is a .jpg name and the file under that name
                // is stored under Public/img/room/.
                return cloud.rooms.get(bedroom.id).img.endsWith(".jpg") && cloud.files.containsKey("Public/img/room/" + cloud.rooms.get(bedroom.id).img);
            }
        });

        ShadowDialog.reset();
        tapItem(rooms.lvRoom, "Bedroom");
        dialog().findViewById(R.id.btnRestore).performClick();
        confirm(dialog());
        toasted("已恢复默认图片");
        assertEquals("2.png", cloud.rooms.get(bedroom.id).img);
    }

    @Test
    public void anEmptyRoomNameIsRefused() {
        RoomActivity rooms = openRooms(logIn());
        Jobs.tap(rooms, R.id.ivRoomAdd);
        Dialog add = dialog();
        ((TextView) add.findViewById(R.id.etRoomName)).setText("   ");
        confirm(add);
        // The refusal shows as the field's error text and the dialog stays open; nothing is sent
        // to the cloud.
        assertEquals("房间名称不能为空", ((TextView) add.findViewById(R.id.etRoomName)).getError().toString());
        assertTrue(add.isShowing());
    }

    @Test
    public void gatewayStatusAndDetails() throws Exception {
        GatewayInfoActivity info = openGatewayInfo(logIn());
        GatewayStandIn.Gateway gw = gateways.gateway(uuid);
        Jobs.waitUntil(() -> text(info, R.id.tvGatewayMac).equals(gw.mac));
        assertEquals("在线", text(info, R.id.tvGatewayOnline));
        assertEquals(gw.routerMac, text(info, R.id.tvGatewayRouterMac));
        // The screen drops the first character of the reported firmware version, so "v1.3.0" shows
        // as "1.3.0".
        assertEquals(gw.fwVer.substring(1), text(info, R.id.tvSoftwareVer));
        assertEquals(gw.zbVer, text(info, R.id.tvHardwareVer));

        // The online label follows the gateway server's state both ways, first to the offline text
        // and then back to online.
        gateways.goOffline(uuid);
        Jobs.waitUntil(() -> text(info, R.id.tvGatewayOnline).equals("离线"));
        gateways.goOnline(uuid);
        Jobs.waitUntil(() -> text(info, R.id.tvGatewayOnline).equals("在线"));
    }

    @Test
    public void renameAndRestartAGateway() {
        GatewayInfoActivity info = openGatewayInfo(logIn());
        Jobs.tap(info, R.id.ivEditGatewayName);
        Dialog rename = dialog();
        ((TextView) rename.findViewById(R.id.etGatewayName)).setText("Attic gateway");
        confirm(rename);
        // the screen's one toast may be taken over at once by a status report's, so the name it shows is waited for
        Jobs.waitUntil(() -> text(info, R.id.tvGatewayName).equals("Attic gateway"));
        assertEquals("Attic gateway", cloud.gateway(uuid).name);

        Jobs.tap(info, R.id.btnRestartGateway);
        // A restart is seen as the gateway going offline and then coming back online.
        Jobs.waitUntil(() -> text(info, R.id.tvGatewayOnline).equals("离线"));
        Jobs.waitUntil(() -> text(info, R.id.tvGatewayOnline).equals("在线"));
    }

    @Test
    public void deleteAGateway() {
        GatewayInfoActivity info = openGatewayInfo(logIn());
        Jobs.tap(info, R.id.btnDeleteGateway);
        confirm(dialog());
        // The details screen closes itself once the delete succeeds; the app's family then drops
        // the gateway as well.
        Jobs.waitUntil(info::isFinishing);
        assertNull(cloud.gateway(uuid));
        Jobs.waitUntil(() -> gateway() == null);
    }

    @Test
    public void anOfflineGatewayIsNotDeleted() throws Exception {
        GatewayInfoActivity info = openGatewayInfo(logIn());
        // The gateway is taken offline and the screen shows it before delete is tapped, so the
        // refusal comes from the offline state.
        gateways.goOffline(uuid);
        Jobs.waitUntil(() -> text(info, R.id.tvGatewayOnline).equals("离线"));
        Jobs.tap(info, R.id.btnDeleteGateway);
        confirm(dialog());
        // The refusal toast is shown and the cloud still holds the gateway.
        toasted("网关不在线");
        assertNotNull(cloud.gateway(uuid));
        gateways.goOnline(uuid);
    }

    @Test
    public void onlyTheOwnerDeletesAGateway() {
        // Moves the gateway into a family owned by someone else, with the test user only a member,
        // and drops the user's own family from the cloud.
        CloudServer.User owner = cloud.addUser("13911999" + next, "secret");
        CloudServer.Family other = cloud.addFamily(owner, "Theirs " + next);
        cloud.families.remove(family.id);
        cloud.addMember(other, user);
        cloud.gateway(uuid).familyId = other.id;
        GatewayInfoActivity info = openGatewayInfo(logIn());
        Jobs.waitUntil(() -> text(info, R.id.tvSoftwareVer).equals("1.2.3"));
        // Runs the looper past the update check so that check has finished before delete is
        // tapped.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);//the update check, a second after the version report
        Jobs.tap(info, R.id.btnDeleteGateway);
        // A member who is not the owner gets a no-permission alert and the gateway stays on the
        // cloud.
        assertEquals("没有权限", ((TextView) dialog().findViewById(R.id.tvMAlertTitle)).getText().toString());
        assertNotNull(cloud.gateway(uuid));
    }

    @Test
    public void reorderDevicesInDragMode() throws Exception {
        String fan = "00124B00BB" + next;
        // A second device in the bedroom gives two tiles that can be swapped.
        cloud.addDevice(uuid, "power_sw", "Fan", fan, bedroom.id);
        gateways.addDevice(uuid, fan, "power_sw");
        MainActivity home = logIn();
        Jobs.waitUntil(() -> home.getRoomsFragment().vpRooms.getAdapter() != null
                && home.getRoomsFragment().vpRooms.getAdapter().getCount() == 2);
        home.getRoomsFragment().vpRooms.setCurrentItem(1);
        Jobs.waitUntil(() -> names(home).size() == 2);
        Jobs.tap(home, R.id.ivPlus);
        PopupMenu plus = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item 5 starts drag mode, whose confirm dialog is accepted next.
        shadowOf(plus).getOnMenuItemClickListener().onMenuItemClick(plus.getMenu().findItem(5));
        confirm(dialog());
        List<String> before = names(home);
        ((DeviceAdapter) home.getRoomsFragment().gvDevices.getAdapter()).moveItem(0, 1);//the first tile dragged onto the second
        Jobs.tap(home, R.id.ivPlus_text);
        Jobs.waitUntil(() -> cloud.rooms.get(bedroom.id).equipment.get(0).position != null);
        // The tile first shown is the one moved: for before = [Lamp, Fan] it is the lamp, which
        // must end at position 1 and the fan at 0.
        String moved = before.get(0).equals("Lamp") ? lamp : fan;
        for (CloudServer.Placed placed : cloud.rooms.get(bedroom.id).equipment) {
            assertEquals(placed.mac.equals(moved) ? 1 : 0, (int) placed.position);
        }
        // The grid must show the moved tile second, matching the saved order.
        assertEquals(before.get(0), names(home).get(1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addAGatewayByScanningItsCode() throws Exception {
        String added = "gwnew11" + next;
        gateways.addGateway(added);
        MainActivity home = logIn();
        Jobs.tap(home, R.id.ivPlus);
        PopupMenu plus = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item 1 opens the code scanner; its intent is started by hand and its result is
        // passed back to home below.
        shadowOf(plus).getOnMenuItemClickListener().onMenuItemClick(plus.getMenu().findItem(1));
        Intent scan = shadowOf(home).getNextStartedActivity();
        Activity zxing = Jobs.start(scan);
        Jobs.tap(zxing, R.id.btnZxingAlbum);
        Intent pick = shadowOf(zxing).getNextStartedActivity();
        // The code's JSON names the new gateway's uuid and MAC, which the add screen uses.
        Uri picture = qrPicture("{\"type\":\"gw\",\"uuid\":\"" + added + "\",\"mac\":\"AA:BB:CC:DD:EE:" + next + "\"}");
        shadowOf(zxing).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        shadowOf(home).receiveResult(scan, shadowOf(zxing).getResultCode(), shadowOf(zxing).getResultIntent());

        Activity add = Jobs.next(home);
        Jobs.type(add, R.id.etGatewayName, "Garage gateway");
        // The family spinner must be filled before adding, since the family chosen there is where
        // the cloud files the gateway.
        Jobs.waitUntil(() -> ((Spinner) add.findViewById(R.id.spinnerFamily)).getAdapter() != null);
        Jobs.tap(add, R.id.btnFirstAddGateway);
        Jobs.waitUntil(add::isFinishing);
        // The gateway is added to the user's own family, which is the one the spinner offers.
        assertEquals(family.id, cloud.gateway(added).familyId);
        GatewayActivity list = (GatewayActivity) Jobs.next(home);
        // A refresh makes sure the list holds the new gateway even if it opened after the first
        // load.
        list.getPresenter().refreshGateway();//the user pulls the list down, in case it opened after the gateways loaded
        GatewayInfoActivity info = (GatewayInfoActivity) Jobs.next(list);
        assertEquals("Garage gateway", text(info, R.id.tvGatewayName));
        Jobs.waitUntil(() -> text(info, R.id.tvGatewayOnline).equals("在线"));
    }

    /** A picture of the QR code holding text, as the phone's gallery would hand it over. */
    private static Uri qrPicture(String text) throws Exception {
        // A 300 by 300 matrix, drawn one module per pixel: set cells black, others white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // Saved as a PNG in a temp file, and a file Uri is returned as a gallery pick would give.
        File file = File.createTempFile("gateway-qr", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void updateAGatewaysFirmware() throws Exception {
        cloud.setGatewaySoftware(4, "1.3.0", "1.0.0", "firmware 1.3.0".getBytes("UTF-8"));
        // The gateway server will report this firmware once updated; the cloud holds the matching
        // package for version 1.3.0.
        gateways.gateway(uuid).offeredFirmware = "v1.3.0";
        GatewayInfoActivity info = openGatewayInfo(logIn());
        Jobs.waitUntil(() -> text(info, R.id.tvSoftwareVer).equals("1.2.3"));
        Jobs.tap(info, R.id.btnUpdateGateway);
        confirm(dialog());
        // Success is seen when the shown version and the app's gateway model both change to 1.3.0.
        Jobs.waitUntil(() -> text(info, R.id.tvSoftwareVer).equals("1.3.0"));
        assertEquals("1.3.0", gateway().softwareVer);
    }

    @Test
    public void updateGatewaysFirmwareWhenTheAppStarts() throws Exception {
        cloud.setGatewaySoftware(4, "1.3.0", "1.0.0", "firmware 1.3.0".getBytes("UTF-8"));
        gateways.gateway(uuid).offeredFirmware = "v1.3.0";
        MainActivity home = logIn();
        // The first-start guide is the decor view's last child; a down and up on it, then an idle,
        // turns each of its pages.
        ViewGroup screen = (ViewGroup) home.getWindow().getDecorView();
        for (int step = 0; step < 3; step++) {//the first-start guide: a tap on each of its three pages
            View guide = screen.getChildAt(screen.getChildCount() - 1);
            guide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            guide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
            ShadowLooper.idleMainLooper();
        }
        // Runs the looper on so the startup update check can run.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        Jobs.waitUntil(() -> dialogTitled("网关检查到新版本") != null);
        confirm(dialogTitled("网关检查到新版本"));
        Jobs.waitUntil(() -> "1.3.0".equals(gateway().softwareVer));
        // The gateway server itself now runs the offered firmware, not just the app's record of
        // it.
        assertEquals("v1.3.0", gateways.gateway(uuid).fwVer);
    }

    /**
     * Searches every shown dialog, not only the latest, because other dialogs may be showing on
     * top of the one with this title.
     */
    private static Dialog dialogTitled(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView shown = d.findViewById(R.id.tvMAlertTitle);
            if (d.isShowing() && shown != null && title.equals(shown.getText().toString())) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void putAGatewayOnTheHomeWifi() throws Exception {
        GatewayLanServer lan = GatewayLanServer.start();//started with the other servers; the instance
        // The network is named after this test's family so its join can be told apart from other
        // tests'.
        lan.addNetwork("Home " + next, "psk2", "wifi-pass", "6");
        GatewayInfoActivity info = openGatewayInfo(logIn());
        Jobs.tap(info, R.id.btnGatewayConnetWifi);
        confirm(dialog());
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof com.BRIRARO.jishismart.widget.GatewayWifiListDialog);
        Dialog networks = ShadowDialog.getLatestDialog();
        ListView list = networks.findViewById(R.id.lvMList);
        // Picks the last row, where the test's network is expected.
        int row = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Dialog password = dialog();
        ((TextView) password.findViewById(R.id.etFingerPw)).setText("wifi-pass");
        confirm(password);
        toasted("网关连接Wi-Fi成功");
        // The gateway's LAN server records the network it was told to join.
        assertEquals("Home " + next, lan.joined.getString("ssid"));

        Jobs.tap(info, R.id.btnGatewayConnetWifi);//a second scan lists each network once
        confirm(dialog());
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog() != networks && ShadowDialog.getLatestDialog() instanceof com.BRIRARO.jishismart.widget.GatewayWifiListDialog);
        // The second list has the same row count as the first, so networks already listed are not
        // added again.
        assertEquals(row + 1, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvMList)).getAdapter().getCount());
    }

    @Test
    public void aGatewayWhoseAdminPasswordWasChangedRefusesTheWifiSetUp() throws Exception {
        GatewayLanServer lan = GatewayLanServer.start();
        // A password other than the one the app sends makes the gateway refuse the Wi-Fi set-up.
        lan.password = "changed";
        try {
            GatewayInfoActivity info = openGatewayInfo(logIn());
            Jobs.tap(info, R.id.btnGatewayConnetWifi);
            confirm(dialog());
            toasted(info.getString(R.string.fail));
        } finally {
            // Sets the password back to admin even if the test fails, so later tests using the LAN
            // server are not refused.
            lan.password = "admin";
        }
    }
}

/*
 * Drives the app's IR remote-centre screens under Robolectric, against the CloudServer, YkanServer
 * and IrCentreStandIn objects the test talks to directly. Each test first calls seed to create a
 * user, a family and centres, then home to log in. It then walks the screens with helpers such as
 * plusMenu, openRemote, tapItem and dialogTap, and checks what reached the cloud or a centre. The
 * centres object is static and shared by all tests, while cloud and ykan are set again in every
 * setUp. tearDown lets loads finish and unregisters every EventBus subscriber, so one test's
 * screens do not react in the next. LIBRARY_KEYS is built once from the library's code file and
 * turns raw key codes back into readable key-rid labels for assertions.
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
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.support.v7.widget.SearchView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.YKCenterModel;
import com.BRIRARO.jishismart.model.YKModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.YKManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.util.YKCenter.model.Brand;
import com.BRIRARO.jishismart.view.Activity.IrActivity;
import com.BRIRARO.jishismart.view.Activity.IrYKActivity;
import com.BRIRARO.jishismart.view.Activity.LoginActivity;
import com.BRIRARO.jishismart.view.Activity.MatchActivity;
import com.BRIRARO.jishismart.view.Activity.TVActivity;
import com.BRIRARO.jishismart.view.Activity.YKBrandActivity;
import com.BRIRARO.jishismart.view.Activity.YKCodeAPIActivity;
import com.BRIRARO.jishismart.view.Activity.YKWifiConfigActivity;
import com.BRIRARO.jishismart.view.Activity.YkCustomActivity;
import com.BRIRARO.jishismart.view.MainActivity;
import com.BRIRARO.jishismart.widget.MProgressDialog;
import com.espressif.iot.esptouch.EsptouchDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import standin.CloudServer;
import standin.IrCentreStandIn;
import standin.Jobs;
import standin.YkanServer;

/** IR remote centres and the appliance remotes on them. */
@RunWith(RobolectricTestRunner.class)
public class IrJobsTest {

    /**
     * Started once and kept across tests; seed adds new centres to it on each call, and each test
     * seeds under its own mac.
     */
    private static IrCentreStandIn centres;
    private CloudServer cloud;
    private YkanServer ykan;
    private CloudServer.User user;
    private CloudServer.Family family;
    /**
     * Kept so a test can pause and resume the home screen that home built.
     */
    private ActivityController<MainActivity> homeController;

    @Before
    public void setUp() throws Exception {
        cloud = Jobs.servers();
        ykan = YkanServer.start();
        // Only the first test starts the centres; later tests reuse the same instance.
        if (centres == null) {
            centres = IrCentreStandIn.start();
        }
    }

    /**
     * Screens of a test are never destroyed: their loads end first (no progress dialog left up), then they stop
     * listening, as destroyed screens would, so nothing of one test reaches the next.
     */
    @After
    public void tearDown() throws Exception {
        // The condition holds once no MProgressDialog is still showing, so the test's last load
        // has ended before its subscribers are removed.
        Jobs.waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof MProgressDialog && d.isShowing()));
        // The registered objects are the keys of EventBus's private typesBySubscriber map, read
        // here by reflection.
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        // unregister changes that same map, so the loop walks a copy of its keys.
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) subscribers.get(EventBus.getDefault())).keySet())) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    /** Counts the app's finished loads of its remotes. */
    public static class Loads {
        /**
         * Raised on whatever thread EventBus delivers on and read by test conditions, hence
         * volatile; tests only compare it with >=, so an extra load does not fail them.
         */
        volatile int done;

        @Subscribe
        public void onEvent(EventMessage message) {
            // Only the action that marks a finished remote load counts; every other EventMessage
            // is ignored.
            if ("com.BRIRARO.jishismartGET_YK_COMPLETE".equals(message.getAction())) {
                done++;
            }
        }
    }

    private static Loads watchLoads() {
        Loads loads = new Loads();
        // Registered on the default bus; tearDown later removes it along with every other
        // subscriber.
        EventBus.getDefault().register(loads);
        return loads;
    }

    /** A user with a family (and its main room) and, for each mac, an online IR centre. */
    private CloudServer.Remote[] seed(String phone, String... macs) throws Exception {
        // The password "pw" is what home types on the login screen.
        user = cloud.addUser(phone, "pw");
        // The family name is 家 plus the phone's last two digits, so a phone ending in 45 gives
        // 家45.
        family = cloud.addFamily(user, "家" + phone.substring(phone.length() - 2));
        CloudServer.Remote[] remotes = new CloudServer.Remote[macs.length];
        for (int i = 0; i < macs.length; i++) {
            // Each mac becomes a cloud centre named 中心 plus its index, and a centre with the same
            // uuid is added to centres so the app can see it online.
            remotes[i] = cloud.addRemote(family, "中心" + i, macs[i]);
            centres.addCentre(remotes[i].uuid);
        }
        return remotes;
    }

    /** Logs the seeded user in and waits until the home screen knows the family's centres, online. */
    private MainActivity home(CloudServer.Remote... remotes) {
        // setup() runs create, start and resume, so the login views exist before anything is
        // typed.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Jobs.type(login, R.id.etTel, user.phone);
        Jobs.type(login, R.id.etPassword, "pw");
        Jobs.tap(login, R.id.btnLogin);
        // A one-slot array lets the lambda keep the intent it found.
        Intent[] started = new Intent[1];
        // The home screen is built from the exact intent login started, so it gets whatever login
        // passed on.
        Jobs.waitUntil(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        homeController = Robolectric.buildActivity(MainActivity.class, started[0]).setup();
        // The home screen counts as ready only when its current family is the seeded one, compared
        // by id.
        Jobs.waitUntil(() -> FamilyManager.getFamilyManager().getCurrentFamily() != null
                && FamilyManager.getFamilyManager().getCurrentFamily().id == family.id);
        for (CloudServer.Remote remote : remotes) {
            // Each given centre must be in YKManager's list and online, because tests that tap
            // keys need an online centre.
            Jobs.waitUntil(() -> centre(remote.uuid) != null && centre(remote.uuid).getOnline());
        }
        return homeController.get();
    }

    private static YKCenterModel centre(String uuid) {
        // Linear search by uuid; returns null while the app has not loaded that centre yet.
        for (YKCenterModel ym : YKManager.getykManager().gizWifiDevices) {
            if (uuid.equals(ym.getUuid())) {
                return ym;
            }
        }
        return null;
    }

    /** Taps item id of the home screen's "+" menu. */
    private static Activity plusMenu(MainActivity home, int id) {
        // Tapping + shows a PopupMenu, and Robolectric keeps the latest one. Its click listener is
        // called directly with the item for id: in these tests 3 opens Wi-Fi provisioning and 4
        // the code library.
        Jobs.tap(home, R.id.ivPlus);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        // The screen started by the menu item is taken with Jobs.next.
        return Jobs.next(home);
    }

    /** The newest dialog on screen that holds view id. */
    private static Dialog dialogWith(int id) {
        Dialog[] found = new Dialog[1];
        Jobs.waitUntil(() -> {
            java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Walks the shown dialogs newest first and stops at the first one still showing that
            // holds the view, so an older dismissed dialog with the same id is skipped.
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                    found[0] = shown.get(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps a button of the dialog on top. */
    private static void dialogTap(int id) {
        // performClick returns true only when a click listener ran, so a button without one fails
        // here; the main looper is then idled so the work the click posted runs.
        assertTrue(dialogWith(id).findViewById(id).performClick());
        ShadowLooper.idleMainLooper();
    }

    private static EditText dialogField(int id) {
        return (EditText) dialogWith(id).findViewById(id);
    }

    /** Taps the item of an adapter view whose adapter item matches. */
    private static void tapItem(AdapterView<?> list, java.util.function.Predicate<Object> match) {
        // Matches adapter items, not views, and clicks the first match with a null view; if
        // nothing matches, for example when the list has not loaded, it throws.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (match.test(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no such item");
    }

    /** Opens the remote's screen from its tile in the home screen's room. */
    private static Activity openRemote(MainActivity home, CloudServer.Ir ir) {
        // A tile appears only after the app has loaded that remote, so the grid is checked
        // repeatedly before tapping.
        AdapterView<?> grid = home.getRoomsFragment().gvDevices;
        Jobs.waitUntil(() -> {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                Object item = grid.getAdapter().getItem(i);
                if (item instanceof YKModel && ((YKModel) item).id == ir.id) {
                    return true;
                }
            }
            return false;
        });
        // Remotes are matched by cloud id, since names can repeat across centres.
        tapItem(grid, item -> item instanceof YKModel && ((YKModel) item).id == ir.id);
        Activity screen = Jobs.next(home);
        // A freshly opened screen may still show offline until the centre's status arrives, and
        // key taps sent before then would not reach the centre.
        Jobs.waitUntil(() -> shownOnline(screen));
        return screen;
    }

    /** Whether the remote's screen shows its centre online (the app reloads its remotes now and then, offline until the centre's status comes again). */
    private static boolean shownOnline(Activity screen) {
        ImageView online = screen.findViewById(R.id.ivOnline);
        // Robolectric records which resource a drawable was created from, so only shape_online
        // counts as online and any other indicator reads as offline.
        return shadowOf(online.getDrawable()).getCreatedFromResId() == R.drawable.shape_online;
    }

    /** The library's remote rid, as the app stores it on the cloud (zipped key codes in Base64). */
    private JSONObject addLibraryRemote(CloudServer.Remote remote, String rid, String name) throws Exception {
        // Fetches the remote's details from YkanServer by posting a form body of rid=<rid>.
        HttpURLConnection c = (HttpURLConnection) new URL(ykan.baseUrl() + "getRemoteDetails").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("rid=" + rid).getBytes(StandardCharsets.UTF_8));
        }
        JSONObject details;
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter makes Scanner return the whole stream as a single token.
            details = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        // The rc_command JSON is zipped with Tools.getZipCompress and then Base64-encoded; unzip
        // reverses both steps.
        String code = new String(Base64.encode(new Tools().getZipCompress(details.getString("rc_command")), Base64.DEFAULT));
        // t_id becomes the remote's type, and version is stored as text.
        cloud.addIr(remote, name, code, details.getInt("t_id"), String.valueOf(details.getInt("version")));
        // Returns the key map so tests can read each key's src code with src.
        return details.getJSONObject("rc_command");
    }

    private static String src(JSONObject keys, String key) throws Exception {
        return keys.getJSONObject(key).getString("src");
    }

    private CloudServer.Ir ir(CloudServer.Remote remote, String name) {
        // Locks on cloud while walking remote.irs; this guards only against changes made under the
        // same lock. It returns null until a remote of that name exists, which is why callers wait
        // on it.
        synchronized (cloud) {
            for (CloudServer.Ir ir : remote.irs) {
                if (ir.name.equals(name)) {
                    return ir;
                }
            }
        }
        return null;
    }

    private CloudServer.Remote centreByMac(String mac) {
        synchronized (cloud) {
            // Returns null both before a centre is provisioned and after it is deleted; tests wait
            // on either case.
            return cloud.remotes.stream().filter(r -> r.mac.equals(mac)).findFirst().orElse(null);
        }
    }

    private static String unzip(String code) throws Exception {
        // Inverse of the encoding in addLibraryRemote: Base64-decode, then unzip back to the key
        // JSON.
        return new Tools().getZipUncompress(Base64.decode(code, Base64.DEFAULT));
    }

    // ---------------------------------------------------------------------------------------------

    /** "+" → provision a centre: Wi-Fi password → ESP-TOUCH → registered with the cloud → centres list. */
    @Test
    public void provisionACentre() throws Exception {
        seed("13915000045");
        MainActivity home = home();
        // The shadowed Wi-Fi manager reports HomeNet as the current network, which the config
        // screen then shows.
        WifiManager wifi = (WifiManager) home.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setBSSID("00:11:22:33:44:45");
        shadowOf(wifi).setConnectionInfo(info);
        // The device with this mac records in apSsid and apPassword what the app sent over
        // ESP-TOUCH.
        EsptouchDevice device = EsptouchDevice.add("5ccf7f150045");

        // Item 3 of the + menu opens YKWifiConfigActivity.
        Activity config = plusMenu(home, 3);
        assertTrue(config instanceof YKWifiConfigActivity);
        assertEquals("HomeNet", ((TextView) config.findViewById(R.id.currentwifi)).getText().toString());
        Jobs.type(config, R.id.wifipwd, "wifi-secret");
        Jobs.tap(config, R.id.addwifi);
        // apPassword is set only once the app has sent the credentials, so it serves as the signal
        // that sending finished.
        Jobs.waitUntil(() -> device.apPassword != null);
        assertEquals("HomeNet", device.apSsid);
        assertEquals("wifi-secret", device.apPassword);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // the app waits 5 s for the centre to join the Wi-Fi
        Jobs.waitUntil(() -> centreByMac("5ccf7f150045") != null);
        CloudServer.Remote added = centreByMac("5ccf7f150045");
        assertEquals(family.id, added.familyId);
        // The new centre is named after the last four characters of its mac: 5ccf7f150045 gives
        // 0045.
        assertEquals("0045", added.name);
        // The centre must also be registered with YkanServer, not just added to the cloud.
        Jobs.waitUntil(() -> ykan.isRegistered(added.uuid));
        assertEquals(config.getString(R.string.configuration_successful),
                ((TextView) dialogWith(R.id.tvMAlertMessage).findViewById(R.id.tvMAlertMessage)).getText().toString());
        dialogTap(R.id.btnMAlertPositive);
        // Confirming the success alert leads on to the centres list.
        assertTrue(Jobs.next(config) instanceof IrYKActivity);
        Jobs.waitUntil(() -> centre(added.uuid) != null); // the app reloads its centres
    }

    /** Provisioning with no centre in pairing mode: the set-up gives up after its 60 s, the failure alert shows and the screen can start again. */
    @Test
    public void provisioningWithNoCentreAnsweringEndsInTheFailureAlert() throws Exception {
        seed("13915000055");
        MainActivity home = home();
        // No device is registered, so nothing answers the set-up.
        EsptouchDevice.clear();
        Activity config = plusMenu(home, 3);
        Jobs.type(config, R.id.wifipwd, "wifi-secret");
        Jobs.tap(config, R.id.addwifi);
        // The app enables addwifi again only once set-up has ended, and this wait uses that as its
        // signal.
        Jobs.waitUntil(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the set-up's minute passes on the phone's clock
            return config.findViewById(R.id.addwifi).isEnabled();
        });
        Dialog alert = dialogWith(R.id.tvMAlertTitle);
        assertEquals(config.getString(R.string.remind_msg), ((TextView) alert.findViewById(R.id.tvMAlertTitle)).getText().toString());
        // After the failure the Wi-Fi form stays hidden.
        assertEquals(View.GONE, config.findViewById(R.id.wifi_ll).getVisibility());
    }

    /** A centre set up while the cloud could not be reached is offered again on the home screen. */
    @Test
    public void addAPendingCentre() throws Exception {
        seed("13915000046");
        MainActivity home = home();
        // Puts one mac directly into the family's pending list; pausing and resuming makes the
        // home screen read that list again.
        SPManager.getSPManager().setYKRomete(home, family.id, "5ccf7f150046");
        homeController.pause().resume();
        // The count in the prompt matches the one pending mac.
        assertEquals("您有1个遥控中心需要添加，现在添加吗？",
                ((TextView) dialogWith(R.id.tvMAlertMessage).findViewById(R.id.tvMAlertMessage)).getText().toString());
        dialogTap(R.id.btnMAlertPositive);
        Jobs.waitUntil(() -> centreByMac("5ccf7f150046") != null);
        assertEquals("0046", centreByMac("5ccf7f150046").name);
        Jobs.waitUntil(() -> ShadowToast.showedToast(home.getString(R.string.configuration_successful)));
        // After a successful add, the pending list for the family is empty.
        assertTrue(SPManager.getSPManager().getYKRomete(home, family.id).isEmpty());
    }

    /** "+" → code library: type → brand → test the matched remotes → name it → added on the centre. */
    @Test
    public void addARemoteFromTheCodeLibrary() throws Exception {
        CloudServer.Remote remote = seed("13915000047", "AA:BB:CC:15:00:47")[0];
        MainActivity home = home(remote);
        Activity types = plusMenu(home, 4);
        assertTrue(types instanceof YKCodeAPIActivity);
        // The type grid's adapter items are type ids, and the TV type is chosen.
        tapItem(types.findViewById(R.id.yk_grid), tid -> (int) tid == YKModel.TID_TV);
        YKBrandActivity brands = (YKBrandActivity) Jobs.next(types);
        // The brand list gets its adapter only after the brands load.
        Jobs.waitUntil(() -> brands.YKList.getAdapter() != null);
        View letters = brands.findViewById(R.id.slideBar); // the letter bar: "V" brings the V brands up
        // 21.5/27 of the bar's height is the middle of the 22nd of 27 equal rows, the row the next
        // assertion expects to read V.
        float y = letters.getHeight() * 21.5f / 27;
        // A single ACTION_DOWN at x=1 is enough for the bar to pick a letter.
        letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        assertEquals("V", brands.tvLetter.getText().toString());
        assertEquals(View.VISIBLE, brands.tvLetter.getVisibility());
        // Picking a letter selects the first brand under it.
        assertEquals("Vistar", ((Brand) brands.YKList.getSelectedItem()).getName());
        tapItem(brands.YKList, item -> item instanceof Brand && "蓝海".equals(((Brand) item).getName()));
        MatchActivity match = (MatchActivity) Jobs.next(brands);
        // Two matched remotes exist for this brand, so stepping through them shows n / 2.
        Jobs.waitUntil(() -> match.remoteControls.size() == 2);

        // Each btnDown step moves to the next matched remote and sends its power key: the first
        // step sends power-2002 and shows 1 / 2.
        Jobs.tap(match, R.id.btnDown);
        Jobs.waitUntil(() -> "power-2002".equals(lastSentKey(remote)));
        assertEquals("1 / 2", match.tvTypeNum.getText().toString());
        Jobs.tap(match, R.id.btnDown);
        Jobs.waitUntil(() -> "power-2003".equals(lastSentKey(remote)));
        assertEquals("2 / 2", match.tvTypeNum.getText().toString());

        // Done opens the naming dialog because a remote has been tested.
        Jobs.tap(match, R.id.btnDone);
        dialogField(R.id.etYKName).setText("客厅电视");
        dialogTap(R.id.btnMAlertPositive);
        Jobs.waitUntil(() -> ir(remote, "客厅电视") != null);
        CloudServer.Ir added = ir(remote, "客厅电视");
        assertEquals(YKModel.TID_TV, added.type);
        // The stored code unzips to the key map of the last remote tested, whose power src maps
        // back to power-2003.
        assertEquals("power-2003", LIBRARY_KEYS.get(src(new JSONObject(unzip(added.code)), "power")));
        Jobs.waitUntil(() -> ShadowToast.showedToast("添加成功"));
        // A successful add closes the match screen.
        assertTrue(match.isFinishing());
    }

    private String lastSentKey(CloudServer.Remote remote) {
        // Returns null before the centre has received anything, and also for codes that are not in
        // the library.
        String code = centres.lastCode(remote.uuid);
        return code == null ? null : LIBRARY_KEYS.get(code);
    }

    /** Each appliance screen sends the library code of the key tapped to the centre. */
    @Test
    public void useApplianceRemotes() throws Exception {
        CloudServer.Remote remote = seed("13915000048", "AA:BB:CC:15:00:48")[0];
        // Each rid gives one appliance remote on the same centre, one per screen type tested
        // below.
        JSONObject box = addLibraryRemote(remote, "1001", "机顶盒");
        JSONObject tv = addLibraryRemote(remote, "2001", "电视");
        JSONObject air = addLibraryRemote(remote, "7001", "空调");
        JSONObject fan = addLibraryRemote(remote, "6001", "风扇");
        JSONObject projector = addLibraryRemote(remote, "5001", "投影仪");
        JSONObject netBox = addLibraryRemote(remote, "10001", "网络盒子");
        MainActivity home = home(remote);

        press(openRemote(home, ir(remote, "机顶盒")), R.id.tv_box_up_iv, remote, src(box, "up"));
        press(openRemote(home, ir(remote, "电视")), R.id.tv_open_rl, remote, src(tv, "power"));
        Activity ac = openRemote(home, ir(remote, "空调"));
        press(ac, R.id.air_open, remote, src(air, "r_s0_26_u0_l0_p0"));
        press(ac, R.id.air_add, remote, src(air, "r_s0_27_u0_l0_p0"));
        press(ac, R.id.air_partten, remote, src(air, "d_s0__u0_l0_p0"));
        // Wind speed and wind direction send codes with no single expected src, so only the count
        // is checked: exactly two more codes after both taps.
        int sent = centres.centre(remote.uuid).sentCodes.size();
        // The screen and YKManager must both show the centre online, or the taps would not send.
        Jobs.waitUntil(() -> shownOnline(ac) && centre(remote.uuid).getOnline());
        Jobs.tap(ac, R.id.wind_speed);
        Jobs.tap(ac, R.id.wind_updown);
        Jobs.waitUntil(() -> centres.centre(remote.uuid).sentCodes.size() == sent + 2);
        press(openRemote(home, ir(remote, "风扇")), R.id.fan_open_rl, remote, src(fan, "power"));
        press(openRemote(home, ir(remote, "投影仪")), R.id.projector_open_rl, remote, src(projector, "power"));
        press(openRemote(home, ir(remote, "网络盒子")), R.id.net_box_up_iv, remote, src(netBox, "up"));
    }

    private static void press(Activity screen, int key, CloudServer.Remote remote, String expected) {
        // Waits for both the screen and YKManager to show the centre online, because the app may
        // have just reloaded its remotes and gone back to offline.
        Jobs.waitUntil(() -> shownOnline(screen) && centre(remote.uuid).getOnline());
        Jobs.tap(screen, key);
        // Compares the centre's last received code with the library src expected for that key.
        Jobs.waitUntil(() -> expected.equals(centres.lastCode(remote.uuid)));
    }

    /** Learn mode on the TV screen: a key, a press on the old remote, done → the learned code is saved. */
    @Test
    public void reteachAKey() throws Exception {
        CloudServer.Remote remote = seed("13915000049", "AA:BB:CC:15:00:49")[0];
        addLibraryRemote(remote, "2001", "电视");
        MainActivity home = home(remote);
        TVActivity tv = (TVActivity) openRemote(home, ir(remote, "电视"));
        Jobs.tap(tv, R.id.tv_learn_ll);
        dialogTap(R.id.btnMAlertNegative); // the hint cancelled: learning has not begun, so the next tap asks again
        Jobs.tap(tv, R.id.tv_learn_ll);
        dialogTap(R.id.btnMAlertPositive);
        Jobs.waitUntil(() -> shownOnline(tv));
        Jobs.tap(tv, R.id.tv_open_rl);
        // The centre enters learning only after a key is tapped in learn mode.
        Jobs.waitUntil(() -> centres.isLearning(remote.uuid));
        // Delivers a code to the centre as if from the old remote; the call must return true here.
        assertTrue(centres.pressRemote(remote.uuid, "4C4541524E4544"));
        // The learned code reaches the screen prefixed with 02, so the test expects 02 followed by
        // the pressed code.
        Jobs.waitUntil(() -> tv.code.contains("024C4541524E4544"));
        // Keeps the current model so the reload after saving shows up as a different object.
        YKCenterModel before = centre(remote.uuid);
        // A second tap on learn leaves learn mode and saves the learned codes.
        Jobs.tap(tv, R.id.tv_learn_ll);
        Jobs.waitUntil(() -> ShadowToast.showedToast("学习成功"));
        JSONObject saved = new JSONObject(unzip(ir(remote, "电视").code));
        assertEquals("024C4541524E4544", src(saved, "power"));
        // the saved code makes the app reload its remotes; the key sends the learned code once the centre shows online again
        Jobs.waitUntil(() -> centre(remote.uuid) != before);
        press(tv, R.id.tv_open_rl, remote, "024C4541524E4544");
    }

    /** Learn mode, timeout: no press comes, the key goes back to unlearned and nothing is saved. */
    @Test
    public void learnTimesOut() throws Exception {
        CloudServer.Remote remote = seed("13915000050", "AA:BB:CC:15:00:50")[0];
        addLibraryRemote(remote, "2001", "电视");
        String before = ir(remote, "电视").code;
        MainActivity home = home(remote);
        TVActivity tv = (TVActivity) openRemote(home, ir(remote, "电视"));
        // Shortened so learning times out after 2 s; the finally block restores 30000 because
        // centres is shared with later tests.
        centres.learnTimeoutMillis = 2000;
        try {
            Jobs.tap(tv, R.id.tv_learn_ll);
            dialogTap(R.id.btnMAlertPositive);
            Jobs.waitUntil(() -> shownOnline(tv));
            Jobs.tap(tv, R.id.tv_open_rl);
            // Right after the tap at least one key is at learn type 1, and the wait then needs
            // every key back at 0.
            assertTrue(tv.learnModels.stream().anyMatch(lm -> lm.getLearnType() == 1));
            Jobs.waitUntil(() -> tv.learnModels.stream().allMatch(lm -> lm.getLearnType() == 0));
        } finally {
            centres.learnTimeoutMillis = 30000;
        }
        // The timeout also ended learning on the centre itself.
        assertFalse(centres.isLearning(remote.uuid));
        // Toasts are cleared so the check below sees only what the final tap shows.
        ShadowToast.reset();
        Jobs.tap(tv, R.id.tv_learn_ll);
        // Leaving learn mode after a timeout leaves the stored code unchanged.
        assertEquals(before, ir(remote, "电视").code);
        assertFalse(ShadowToast.showedToast("学习成功"));
    }

    /** Centre offline: the remote screen says so and sends nothing. */
    @Test
    public void centreOffline() throws Exception {
        CloudServer.Remote remote = seed("13915000051", "AA:BB:CC:15:00:51")[0];
        addLibraryRemote(remote, "6001", "风扇");
        MainActivity home = home(remote);
        Activity fan = openRemote(home, ir(remote, "风扇"));
        // The centre drops offline while the fan screen is open, and the screen must show that
        // before the tap.
        centres.goOffline(remote.uuid);
        Jobs.waitUntil(() -> !shownOnline(fan));
        ShadowToast.reset();
        Jobs.tap(fan, R.id.fan_open_rl);
        // Jobs.toast supplies the toast text shown after the tap.
        assertEquals("遥控中心离线", Jobs.toast());
        // The centre has received no code at all, since nothing was sent before it went offline
        // either.
        assertTrue(centres.centre(remote.uuid).sentCodes.isEmpty());
    }

    /** Code library, no match: the search over the matched remotes finds nothing for an unknown model, and one for a known. */
    @Test
    public void searchTheMatchedRemotes() throws Exception {
        CloudServer.Remote remote = seed("13915000052", "AA:BB:CC:15:00:52")[0];
        home(remote);
        // Starts MatchActivity directly with type, brand id and brand name, skipping the type and
        // brand pages.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MatchActivity.class)
                .putExtra("tid", YKModel.TID_TV).putExtra("bid", 5).putExtra("bname", "蓝海");
        MatchActivity match = (MatchActivity) Jobs.start(intent);
        Jobs.waitUntil(() -> match.remoteControls.size() == 2);
        Jobs.tap(match, R.id.btnDone); // nothing tested yet: no naming
        SearchView search = match.searchView;
        search.setQuery("ZZ-404", false);
        // setQuery with submit false still filters at once, so findList is empty for an unknown
        // model.
        assertTrue(match.findList.isEmpty());
        // Searching the second matched remote's own model finds exactly that one.
        search.setQuery(match.remoteControls.get(1).getBeRmodel(), false);
        assertEquals(1, match.findList.size());
        // Tapping the only result sends its power key, which maps to power-2003.
        tapItem(match.listView, item -> true);
        Jobs.waitUntil(() -> "power-2003".equals(lastSentKey(remote)));
    }

    /** A learned remote: made from "+" → custom, then a key added by name and a press, used, renamed, deleted. */
    @Test
    public void customLearnedRemote() throws Exception {
        CloudServer.Remote remote = seed("13915000053", "AA:BB:CC:15:00:53")[0];
        MainActivity home = home(remote);
        Activity types = plusMenu(home, 4);
        // The CUSTOM tile asks for a name instead of opening the brand list.
        tapItem(types.findViewById(R.id.yk_grid), tid -> (int) tid == YKModel.CUSTOM);
        dialogField(R.id.etYKName).setText("学习遥控");
        dialogTap(R.id.btnMAlertPositive);
        Jobs.waitUntil(() -> ir(remote, "学习遥控") != null);
        CloudServer.Ir custom = ir(remote, "学习遥控");
        assertEquals(YKModel.CUSTOM, custom.type);
        // The type page finishes after the custom remote is added.
        Jobs.waitUntil(types::isFinishing);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(types); // closed, as the system does
        YkCustomActivity screen = (YkCustomActivity) openRemote(home, custom);
        AdapterView<?> keys = screen.findViewById(R.id.custom_gridview);
        // A new custom remote shows one tile, the add-a-key tile.
        Jobs.waitUntil(() -> keys.getAdapter() != null && keys.getAdapter().getCount() == 1);

        tapItem(keys, item -> true); // the "add a key" tile
        dialogField(R.id.custom_key_name).setText("台灯");
        Dialog add = dialogWith(R.id.custom_key_code);
        // The learn button shows a hint first; confirming it starts learning.
        assertTrue(add.findViewById(R.id.learn_btn).performClick());
        dialogTap(R.id.btnMAlertPositive); // the hint
        Jobs.waitUntil(() -> centres.isLearning(remote.uuid));
        centres.pressRemote(remote.uuid, "4C414D50");
        EditText code = add.findViewById(R.id.custom_key_code);
        // The learned code appears in the dialog's code field with the 02 prefix.
        Jobs.waitUntil(() -> "024C414D50".equals(code.getText().toString()));
        // the closed type page heard nothing of this learning: its naming dialog came only once
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.etYKName) != null).count());
        // The add dialog's own confirm button is clicked to save the key.
        assertTrue(add.findViewById(R.id.btnMAlertPositive).performClick());
        // The key is stored on the cloud and the grid grows to two tiles, the new key plus the add
        // tile.
        Jobs.waitUntil(() -> custom.keys.size() == 1 && keys.getAdapter().getCount() == 2);
        // Each stored key is an array whose index 1 holds its name.
        assertEquals("台灯", custom.keys.get(0)[1]);

        tapItem(keys, item -> "台灯".equals(((com.BRIRARO.jishismart.model.YKCustomModel) item).getKeyName()));
        // Tapping the saved key sends its learned code to the centre.
        Jobs.waitUntil(() -> "024C414D50".equals(centres.lastCode(remote.uuid)));

        longPressKey(keys, "台灯");
        // In this menu, btnAddDeviceTimer is the edit entry.
        dialogTap(R.id.btnAddDeviceTimer); // edit
        dialogField(R.id.custom_key_name).setText("落地灯");
        dialogTap(R.id.btnMAlertPositive);
        Jobs.waitUntil(() -> "落地灯".equals(custom.keys.get(0)[1]));

        longPressKey(keys, "落地灯");
        // In this menu, btnAddSceneTimer is the delete entry, which then asks for confirmation.
        dialogTap(R.id.btnAddSceneTimer); // delete
        dialogTap(R.id.btnMAlertPositive);
        // After deletion only the add tile is left.
        Jobs.waitUntil(() -> custom.keys.isEmpty() && keys.getAdapter().getCount() == 1);
    }

    private static void longPressKey(AdapterView<?> keys, String name) {
        // Waits until the key's tile exists, because the grid refreshes after each save.
        Jobs.waitUntil(() -> position(keys, name) >= 0);
        int i = position(keys, name);
        // Calls the long-click listener directly with a null view and the position as id.
        keys.getOnItemLongClickListener().onItemLongClick(keys, null, i, i);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns -1 when no tile has the name; every adapter item is assumed to be a YKCustomModel,
     * including the add tile.
     */
    private static int position(AdapterView<?> keys, String name) {
        for (int i = 0; i < keys.getAdapter().getCount(); i++) {
            if (name.equals(((com.BRIRARO.jishismart.model.YKCustomModel) keys.getAdapter().getItem(i)).getKeyName())) {
                return i;
            }
        }
        return -1;
    }

    /** Manage remotes (rename, move room, delete) and centres (rename, delete). */
    @Test
    public void manageRemotesAndCentres() throws Exception {
        CloudServer.Remote remote = seed("13915000054", "AA:BB:CC:15:00:54")[0];
        addLibraryRemote(remote, "6001", "风扇");
        CloudServer.Room bedroom = cloud.addRoom(family, "卧室", 2);
        MainActivity home = home(remote);

        // Starts the remotes list directly instead of through the menus.
        Activity irs = Jobs.start(new Intent(home, IrActivity.class));
        AdapterView<?> list = irs.findViewById(R.id.lvPullable);
        // Tapping a remote opens its action dialog; the first YKModel is the only remote in this
        // family.
        tapItem(list, item -> item instanceof YKModel);
        dialogTap(R.id.btn_updateIR);
        dialogField(R.id.btn_editeirname).setText("吊扇");
        dialogTap(R.id.btnMAlertPositive);
        Jobs.waitUntil(() -> ir(remote, "吊扇") != null);
        CloudServer.Ir fan = ir(remote, "吊扇");

        tapItem(list, item -> item instanceof YKModel);
        dialogTap(R.id.btnMoveRoom);
        ((android.widget.Spinner) dialogWith(R.id.spinnerFamily).findViewById(R.id.spinnerFamily)).setSelection(1);
        ShadowLooper.idleMainLooper();
        dialogTap(R.id.btnMAlertPositive);
        // The moved remote appears among the room's irs, keyed by its id as text.
        Jobs.waitUntil(() -> bedroom.irs.stream().anyMatch(p -> p.mac.equals(String.valueOf(fan.id))));

        // Starts counting loads before the deletion, so the reload it triggers is counted.
        Loads loads = watchLoads();
        tapItem(list, item -> item instanceof YKModel);
        dialogTap(R.id.btn_deleteIR);
        dialogTap(R.id.btnMAlertPositive);
        Jobs.waitUntil(() -> remote.irs.isEmpty() && loads.done >= 1); // and the app reloads its remotes

        Activity centresScreen = Jobs.start(new Intent(home, IrYKActivity.class));
        AdapterView<?> centreList = centresScreen.findViewById(R.id.lvPullable);
        tapItem(centreList, item -> item instanceof YKCenterModel);
        dialogTap(R.id.btn_updateIR);
        dialogField(R.id.btn_editeirname).setText("客厅中心");
        dialogTap(R.id.btnMAlertPositive);
        Jobs.waitUntil(() -> "客厅中心".equals(remote.name));

        tapItem(centreList, item -> item instanceof YKCenterModel);
        dialogTap(R.id.btn_deleteIR);
        dialogTap(R.id.btnMAlertPositive);
        // Deleting the centre triggers a second remote load as well.
        Jobs.waitUntil(() -> centreByMac(remote.mac) == null && loads.done >= 2);
    }

    /** src code → "key-rid" for every key of the library's remotes. */
    private static final java.util.Map<String, String> LIBRARY_KEYS = new java.util.HashMap<>();

    static {
        // The resource is looked up relative to YkanServer's package.
        try (InputStream in = YkanServer.class.getResourceAsStream("ykan-codes.json")) {
            org.json.JSONArray remotes = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("remotes");
            for (int i = 0; i < remotes.length(); i++) {
                org.json.JSONArray keys = remotes.getJSONObject(i).getJSONArray("keys");
                for (int k = 0; k < keys.length(); k++) {
                    // Index 2 of each key array is its src code and index 0 its name, so a power
                    // key of rid 2003 maps to power-2003.
                    LIBRARY_KEYS.put(keys.getJSONArray(k).getString(2), keys.getJSONArray(k).getString(0) + "-" + remotes.getJSONObject(i).getString("rid"));
                }
            }
        } catch (Exception e) {
            // Any read or parse failure fails class initialisation, so every test in the class
            // errors.
            throw new ExceptionInInitializerError(e);
        }
    }
}

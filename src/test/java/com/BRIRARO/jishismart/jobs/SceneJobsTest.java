/*
 * Drives the scene, shortcut, timer and linkage screens end to end under Robolectric, starting
 * each test from a real log-in through LoginActivity. Each test first seeds matching data into the
 * shared gateway model held in gateways and into the per-test cloud: a family, one room, one
 * gateway and three devices. It then taps through the screens and waits on toasts or list counts.
 * Finally it checks both what the app shows and what the gateway model kept as JSON. The static
 * helpers at the end work on the latest dialog, the scene fragment and the next started activity
 * or service, so every tap must come in the order the screens appear.
 */
package com.BRIRARO.jishismart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.ShortCutService;
import com.BRIRARO.jishismart.adapter.SceneAdapter;
import com.BRIRARO.jishismart.adapter.SimpleDevAdapter;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.SceneModel;
import com.BRIRARO.jishismart.model.TimerModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.view.Activity.AddLinkageScenceActivity;
import com.BRIRARO.jishismart.view.Activity.AddLinkageTimeActivity;
import com.BRIRARO.jishismart.view.Activity.AddSceneActivity;
import com.BRIRARO.jishismart.view.Activity.AddSceneDevActivity;
import com.BRIRARO.jishismart.view.Activity.AddTimerActivity;
import com.BRIRARO.jishismart.view.Activity.LinkageActivity;
import com.BRIRARO.jishismart.view.Activity.LinkageDetailActivity;
import com.BRIRARO.jishismart.view.Activity.LoginActivity;
import com.BRIRARO.jishismart.view.Activity.ShortcutActivity;
import com.BRIRARO.jishismart.view.Activity.TimerActivity;
import com.BRIRARO.jishismart.view.Activity.TimerDevActivity;
import com.BRIRARO.jishismart.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.CloudServer;
import standin.GatewayStandIn;
import standin.Jobs;

/** Scenes, the scene shortcut, timers and linkages, from MainActivity after a log-in. */
@RunWith(RobolectricTestRunner.class)
public class SceneJobsTest {

    /**
     * Created once and shared by every test in the class; each test adds its own gateway with a
     * fresh uuid, so earlier tests' data stays in it but is never read again.
     */
    private static GatewayStandIn gateways;
    /**
     * A counter shared across tests and bumped under the class lock in setUp, so the first test
     * gets 101 and each later test a new suffix for its phone number, family name, gateway uuid
     * and device macs.
     */
    private static int next = 100;

    private CloudServer cloud;
    private CloudServer.User user;
    private String uuid, lamp, socket, door;
    private CloudServer.Family family;
    private CloudServer.Room room;
    /**
     * How many gateways logIn waits to see in the current family; only sceneLinkage raises it to 2
     * before logging in.
     */
    private int gatewayCount = 1;

    @Before
    public void setUp() throws Exception {
        cloud = Jobs.servers();
        // The lock makes the lazy start of gateways and the counter bump one step, so two setUp
        // calls can neither start it twice nor share a suffix.
        synchronized (SceneJobsTest.class) {
            if (gateways == null) {
                gateways = GatewayStandIn.start();
            }
            next++;
        }
        user = cloud.addUser("13914000" + next, "secret");
        family = cloud.addFamily(user, "Home " + next);
        room = cloud.addRoom(family, "Hall", 2);
        uuid = "gw14" + next;
        lamp = "00124B14A" + next;
        socket = "00124B14B" + next;
        door = "00124B14C" + next;
        // The same uuid and device macs are registered with both cloud and gateways, because the
        // app lists devices from one and reads or changes their state through the other.
        cloud.addGateway(family, uuid, "Hall gateway", "AA:BB:CC:14:11:" + next);
        cloud.addDevice(uuid, "light_sw_1", "Lamp", lamp, room.id);
        cloud.addDevice(uuid, "power_sw", "Socket", socket, room.id);
        cloud.addDevice(uuid, "door", "Door", door, room.id);
        gateways.addGateway(uuid);
        gateways.addDevice(uuid, lamp, "light_sw_1");
        gateways.addDevice(uuid, socket, "power_sw");
        gateways.addDevice(uuid, door, "door");
    }

    // ---------------------------------------------------------------- scenes

    @Test
    public void createScene() throws Exception {
        MainActivity home = logIn();
        toScenes(home);
        // The add-scene button lives in the scene fragment's view, not in the activity's own
        // layout, so it is found through scenes(home).
        tapIn(scenes(home), R.id.ivPlusScene);
        AddSceneActivity add = (AddSceneActivity) Jobs.next(home);
        Jobs.type(add, R.id.etSceneName, "Movie");
        // The picture position chosen here comes back in the kept name: position 2 turns "Movie"
        // into "Movie_3" below.
        pick(add, R.id.gvAddScene, 2);
        Jobs.tap(add, R.id.btnSave);
        AddSceneDevActivity devs = (AddSceneDevActivity) Jobs.next(add);
        // Each chosen device opens a dialog whose button sets the action, so the Lamp is stored
        // with its open action and the Socket with its close action, which gives the two dev_dat
        // entries checked at the end.
        chooseDevice(devs, R.id.gvSceneDev, "Lamp", R.id.btnOpen);
        chooseDevice(devs, R.id.gvSceneDev, "Socket", R.id.btnClose);
        Jobs.tap(devs, R.id.btnSave);
        toast("情景添加成功");
        // The grid shows names without the gateway's "_3" suffix, so it is checked for "Movie"
        // while the kept JSON is checked for "Movie_3".
        Jobs.waitUntil(() -> shownScenes(home).contains("Movie"));
        JSONObject kept = gateways.gateway(uuid).scenes.get(0);
        assertEquals("Movie_3", kept.getString("scene_name"));
        assertEquals(2, kept.getJSONArray("dev_dat").length());
    }

    @Test
    public void duplicateSceneNameIsRefused() throws Exception {
        // Two scenes are put on the gateway before log-in, so the app loads them with the family
        // and its local name check has "Night" to compare against.
        gateways.addScene(uuid, "Night_1", devices(lamp, "switch", 0));
        gateways.addScene(uuid, "Party_2", devices(lamp, "switch", 1));
        MainActivity home = logIn();
        toScenes(home);
        Jobs.waitUntil(() -> shownScenes(home).size() == 2);
        // a new scene: the screen itself refuses a name the family has
        tapIn(scenes(home), R.id.ivPlusScene);
        AddSceneActivity add = (AddSceneActivity) Jobs.next(home);
        Jobs.type(add, R.id.etSceneName, "Night");
        Jobs.tap(add, R.id.btnSave);
        // The screen marks the name field with the family's duplicate-name message and stays put,
        // which the next check confirms by finding no started activity.
        assertEquals(add.getString(R.string.scene_name_same), ((EditText) add.findViewById(R.id.etSceneName)).getError().toString());
        assertNull(shadowOf(add).getNextStartedActivity());
        // renaming a scene to another's name: the gateway refuses it (-2)
        sceneMenu(home, R.id.btnUpdateScene);
        tapScene(home, "Party");
        AddSceneActivity edit = (AddSceneActivity) Jobs.next(home);
        Jobs.type(edit, R.id.etSceneName, "Night");
        Jobs.tap(edit, R.id.btnSave);
        // Saving the name opens the device screen, and saving that unchanged is what sends the
        // rename to the gateway, where it is refused.
        Jobs.tap(Jobs.next(edit), R.id.btnSave);
        toast("情景修改失败，名称重复");
        // Index 1 is still Party_2, so the refused rename changed nothing on the gateway.
        assertEquals("Party_2", gateways.gateway(uuid).scenes.get(1).getString("scene_name"));
    }

    @Test
    public void runScene() throws Exception {
        gateways.addScene(uuid, "Night_1", devices(lamp, "switch", 1, socket, "power_switch", 1));
        MainActivity home = logIn();
        toScenes(home);
        tapScene(home, "Night");
        // Tapping a scene picture first asks for confirmation; only the dialog's positive button
        // runs it.
        tapInDialog(R.id.btnMAlertPositive);
        toast("情景执行成功");
        Jobs.waitUntil(() -> state(lamp, "switch") == 1 && state(socket, "power_switch") == 1);
    }

    @Test
    public void runningWithTheGatewayOfflineFails() throws Exception {
        int id = gateways.addScene(uuid, "Night_1", devices(lamp, "switch", 1));
        MainActivity home = logIn();
        toScenes(home);
        gateways.goOffline(uuid);
        // The test waits for the app's own family model to see the gateway offline, because the
        // scene list checks that flag before trying to run.
        Jobs.waitUntil(() -> family().gateways.get(0).online == 0);
        // from the scene list: a toast, and nothing happens
        tapScene(home, "Night");
        tapInDialog(R.id.btnMAlertPositive);
        toast(home.getString(R.string.gateway_offline));
        // from a home-screen shortcut: the failure notification
        runShortcut(uuid, id);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Jobs.waitUntil(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("执行失败")));
        // The lamp must still read 0 after both attempts, so neither path reached it.
        assertEquals(0, state(lamp, "switch"));
        // The gateway is put back online before the test ends.
        gateways.goOnline(uuid);
    }

    @Test
    public void editSceneAndViewItsDetails() throws Exception {
        gateways.addScene(uuid, "Night_1", devices(lamp, "switch", 1));
        MainActivity home = logIn();
        toScenes(home);
        Jobs.waitUntil(() -> shownScenes(home).contains("Night"));
        sceneMenu(home, R.id.btnDetailScene);
        // The details button opens a popup window, not a dialog, so it is found through the
        // application shadow and closed before the menu is used again.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        sceneMenu(home, R.id.btnUpdateScene);
        tapScene(home, "Night");
        AddSceneActivity edit = (AddSceneActivity) Jobs.next(home);
        assertEquals("Night", ((EditText) edit.findViewById(R.id.etSceneName)).getText().toString());
        Jobs.type(edit, R.id.etSceneName, "Evening");
        Jobs.tap(edit, R.id.btnSave);
        AddSceneDevActivity devs = (AddSceneDevActivity) Jobs.next(edit);
        // The edit flow carries over the existing actions: the Lamp, saved with its open action,
        // comes first in the open gallery.
        assertEquals("Lamp", ((SimpleDevAdapter) ((AdapterView<?>) devs.findViewById(R.id.galleryOpen)).getAdapter()).getItem(0).name);
        chooseDevice(devs, R.id.gvSceneDev, "Socket", R.id.btnClose);
        Jobs.tap(devs, R.id.btnSave);
        toast("情景修改成功");
        Jobs.waitUntil(() -> shownScenes(home).contains("Evening") && !shownScenes(home).contains("Night"));
        JSONObject kept = gateways.gateway(uuid).scenes.get(0);
        // The picture suffix stays "_1" after the rename, and adding the Socket raises dev_dat
        // from 1 to 2 entries.
        assertEquals("Evening_1", kept.getString("scene_name"));
        assertEquals(2, kept.getJSONArray("dev_dat").length());
    }

    @Test
    public void deleteScenes() throws Exception {
        gateways.addScene(uuid, "Night_1", devices(lamp, "switch", 0));
        gateways.addScene(uuid, "Party_2", devices(lamp, "switch", 1));
        gateways.addScene(uuid, "Away_3", devices(socket, "power_switch", 0));
        MainActivity home = logIn();
        toScenes(home);
        Jobs.waitUntil(() -> shownScenes(home).size() == 3);
        sceneMenu(home, R.id.btnDeleteScene);
        // In delete mode a tap on a picture marks the scene instead of running it, so Night and
        // Away are marked and ivOK deletes both together.
        tapScene(home, "Night");
        tapScene(home, "Away");
        tapIn(scenes(home), R.id.ivOK);
        toast("情景删除成功");
        Jobs.waitUntil(() -> shownScenes(home).size() == 1);
        assertEquals("Party", shownScenes(home).get(0));
        assertEquals(1, gateways.gateway(uuid).scenes.size());
    }

    @Test
    public void sceneShortcutRunsTheScene() throws Exception {
        gateways.addScene(uuid, "Night_1", devices(lamp, "switch", 1));
        MainActivity home = logIn();
        toScenes(home);
        Jobs.waitUntil(() -> shownScenes(home).contains("Night"));
        sceneMenu(home, R.id.shortcutScene);
        tapScene(home, "Night");
        tapIn(scenes(home), R.id.ivOK);
        tapInDialog(R.id.btnMAlertPositive);
        Intent install = null;
        // Any broadcast may have been sent; the loop keeps the last one with the add-shortcut
        // action.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (SceneAdapter.ACTION_ADD_SHORTCUT.equals(sent.getAction())) {
                install = sent;
            }
        }
        assertNotNull(install);
        assertEquals("Night", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // the launcher starts the shortcut's intent
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The launcher's start is reproduced by building ShortcutActivity with the intent carried
        // in the broadcast; that activity finishes at once and leaves the work to ShortCutService,
        // which runShortCutService runs.
        ShortcutActivity activity = Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup().get();
        assertTrue(activity.isFinishing());
        runShortCutService();
        toast("执行成功");
        Jobs.waitUntil(() -> state(lamp, "switch") == 1);
    }

    // ---------------------------------------------------------------- timers

    @Test
    public void sceneTimerAddedThenDeleted() throws Exception {
        gateways.addScene(uuid, "Night_1", devices(lamp, "switch", 1));
        MainActivity home = logIn();
        // Scene timers pick from the family's scenes, so the test waits until the app has loaded
        // the one scene.
        Jobs.waitUntil(() -> family().scenes.size() == 1);
        TimerActivity timers = (TimerActivity) daily(home, R.id.daily_timing);
        Jobs.tap(timers, R.id.ivPlusTimer);
        tapInDialog(R.id.btnAddSceneTimer);
        // The spinner sits in the dialog opened by the scene-timer button, and position 0 is the
        // only scene.
        choose(R.id.spScene, 0);
        tapInDialog(R.id.btnMAlertPositive);
        AddTimerActivity add = (AddTimerActivity) Jobs.next(timers);
        assertEquals("定时:Night", ((TextView) add.findViewById(R.id.tvTimerTitle)).getText().toString());
        ((TimePicker) add.findViewById(R.id.tpTimer)).setHour(7);
        ((TimePicker) add.findViewById(R.id.tpTimer)).setMinute(5);
        ((CheckBox) add.findViewById(R.id.cbMon)).setChecked(true);
        ((CheckBox) add.findViewById(R.id.cbFri)).setChecked(true);
        Jobs.tap(add, R.id.btnSave);
        assertTrue(add.isFinishing());
        toast("定时添加成功");
        ListView list = (ListView) timers.findViewById(R.id.lvTimer);
        Jobs.waitUntil(() -> list.getAdapter().getCount() == 1);
        JSONObject kept = gateways.gateway(uuid).timers.get(0);
        assertEquals("07:05", kept.getString("execute_time"));
        // repeat_day holds one digit per day from Sunday to Saturday: Monday is digit 1 and Friday
        // digit 5, giving "0100010"; deviceTimer shows Sunday alone as "1000000".
        assertEquals("0100010", kept.getString("repeat_day"));
        // The timer refers to the scene by its gateway id, 1 for the single Night_1 scene here,
        // not by its name.
        assertEquals(1, kept.getInt("scene_id"));
        // delete it
        list.performItemClick(null, 0, 0);
        tapInDialog(R.id.btnMAlertPositive);
        toast("定时删除成功");
        Jobs.waitUntil(() -> list.getAdapter().getCount() == 0);
        assertTrue(gateways.gateway(uuid).timers.isEmpty());
    }

    @Test
    public void deletingASceneTimerKeepsAnotherScenesTimerAtTheSameTime() throws Exception {
        gateways.addScene(uuid, "Morning_1", devices(lamp, "switch", 1));
        gateways.addScene(uuid, "Brew_2", devices(socket, "power_switch", 1));
        MainActivity home = logIn();
        Jobs.waitUntil(() -> family().scenes.size() == 2);
        // A timer for scene 2 with the same time and days as the one about to be added is written
        // straight into the gateway's list after log-in, so the app only sees it when the timer
        // screen loads.
        gateways.gateway(uuid).timers.add(new JSONObject().put("timer_id", 9).put("scene_id", 2)
                .put("execute_time", "06:45").put("repeat_day", "0111110"));//Brew's, listed after the next addition
        TimerActivity timers = (TimerActivity) daily(home, R.id.daily_timing);
        Jobs.tap(timers, R.id.ivPlusTimer);
        tapInDialog(R.id.btnAddSceneTimer);
        // The order of scenes in the family is not fixed, so the spinner position is chosen by
        // name.
        choose(R.id.spScene, family().scenes.get(0).name.equals("Morning") ? 0 : 1);
        tapInDialog(R.id.btnMAlertPositive);
        AddTimerActivity add = (AddTimerActivity) Jobs.next(timers);
        ((TimePicker) add.findViewById(R.id.tpTimer)).setHour(6);
        ((TimePicker) add.findViewById(R.id.tpTimer)).setMinute(45);
        for (int day : new int[]{R.id.cbMon, R.id.cbTus, R.id.cbWed, R.id.cbThu, R.id.cbFri}) {
            ((CheckBox) add.findViewById(day)).setChecked(true);
        }
        Jobs.tap(add, R.id.btnSave);
        ListView list = (ListView) timers.findViewById(R.id.lvTimer);
        Jobs.waitUntil(() -> list.getAdapter().getCount() == 2);
        // Likewise the row order is not fixed, so the Morning row is found by its scene name
        // before the tap.
        int morning = ((TimerModel) list.getAdapter().getItem(0)).sceneModel.name.equals("Morning") ? 0 : 1;
        list.performItemClick(null, morning, morning);
        tapInDialog(R.id.btnMAlertPositive);
        toast("定时删除成功");
        Jobs.waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Brew", ((TimerModel) list.getAdapter().getItem(0)).sceneModel.name);
        // Only Brew's timer is left, though Morning's had the same 06:45 time and the same
        // "0111110" days.
        assertEquals(2, gateways.gateway(uuid).timers.get(0).getInt("scene_id"));
    }

    @Test
    public void sceneTimerNeedsAScene() throws Exception {
        MainActivity home = logIn();
        TimerActivity timers = (TimerActivity) daily(home, R.id.daily_timing);
        Jobs.tap(timers, R.id.ivPlusTimer);
        tapInDialog(R.id.btnAddSceneTimer);
        // With no scenes the spinner has nothing selected, so confirming only shows a toast and
        // starts no screen.
        tapInDialog(R.id.btnMAlertPositive);
        toast("请选择一个情景");
        assertNull(shadowOf(timers).getNextStartedActivity());
    }

    @Test
    public void deviceTimer() throws Exception {
        MainActivity home = logIn();
        TimerActivity timers = (TimerActivity) daily(home, R.id.daily_timing);
        Jobs.tap(timers, R.id.ivPlusTimer);
        tapInDialog(R.id.btnAddDeviceTimer);
        TimerDevActivity devs = (TimerDevActivity) Jobs.next(timers);
        // The close button sets the timer's action to off, which is kept as switch 0 below and
        // shown in the add screen's title.
        chooseDevice(devs, R.id.gvDevices, "Lamp", R.id.btnClose);
        AddTimerActivity add = (AddTimerActivity) Jobs.next(devs);
        assertEquals("定时关闭Lamp", ((TextView) add.findViewById(R.id.tvTimerTitle)).getText().toString());
        ((TimePicker) add.findViewById(R.id.tpTimer)).setHour(23);
        ((TimePicker) add.findViewById(R.id.tpTimer)).setMinute(30);
        ((CheckBox) add.findViewById(R.id.cbSun)).setChecked(true);
        Jobs.tap(add, R.id.btnSave);
        toast("定时添加成功");
        ListView list = (ListView) timers.findViewById(R.id.lvTimer);
        Jobs.waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Lamp", ((TimerModel) list.getAdapter().getItem(0)).deviceModel.name);
        JSONObject kept = gateways.gateway(uuid).timers.get(0);
        assertEquals(lamp, kept.getString("mac"));
        assertEquals(0, kept.getInt("switch"));
        assertEquals("23:30", kept.getString("execute_time"));
        // Only Sunday is checked, so only the first digit is 1.
        assertEquals("1000000", kept.getString("repeat_day"));
    }

    // ---------------------------------------------------------------- linkages

    @Test
    public void sceneLinkage() throws Exception {
        gateways.addScene(uuid, "Night_1", devices(lamp, "switch", 1));
        String study = "gw14s" + next, studyDoor = "00124B14D" + next;//another gateway: its scene has the same id
        cloud.addGateway(family, study, "Study gateway", "AA:BB:CC:14:12:" + next);
        cloud.addDevice(study, "door", "Study door", studyDoor, room.id);
        gateways.addGateway(study);
        gateways.addDevice(study, studyDoor, "door");
        gateways.addScene(study, "Party_2", devices(studyDoor, "door_value", 0));
        // Both gateways must be loaded and online before logIn returns.
        gatewayCount = 2;
        MainActivity home = logIn();
        Jobs.waitUntil(() -> family().scenes.size() == 2);
        LinkageActivity linkages = (LinkageActivity) daily(home, R.id.daily_linkage);
        Jobs.tap(linkages, R.id.ivPlusTimer);
        tapInDialog(R.id.btnAddSceneTimer);
        // The gateway spinner picks the first gateway, not the study one, whatever order the
        // family lists them in.
        choose(R.id.spGateway, family().gateways.get(0).uuid.equals(uuid) ? 0 : 1);
        tapInDialog(R.id.btnMAlertPositive);
        AddLinkageScenceActivity scenes = (AddLinkageScenceActivity) Jobs.next(linkages);
        // gvScene here lists only the chosen gateway's scenes, so position 0 is Night even though
        // the study gateway's Party_2 has the same id.
        pick(scenes, R.id.gvScene, 0);
        Jobs.tap(scenes, R.id.ivPlusScene);
        AddLinkageTimeActivity time = (AddLinkageTimeActivity) Jobs.next(scenes);
        Jobs.type(time, R.id.name_linkage_edt, "Door opens");
        ((CheckBox) time.findViewById(R.id.all_day)).setChecked(true);
        checkEveryDay(time);
        Jobs.tap(time, R.id.btnSave);
        TimerDevActivity trigger = (TimerDevActivity) Jobs.next(time);
        SimpleDevAdapter offered = (SimpleDevAdapter) ((GridView) trigger.findViewById(R.id.gvDevices)).getAdapter();
        for (int i = 0; i < offered.getCount(); i++) {//not the study's door
            assertEquals(uuid, offered.getItem(i).gateway.uuid);
        }
        // The Door trigger is stored with its open state, which is why the report of door_value 1
        // below runs the scene.
        chooseDevice(trigger, R.id.gvDevices, "Door", R.id.btnOpen);
        toast("联动添加成功");
        // Adding the linkage closes the trigger, time and scene screens together, leaving
        // LinkageActivity on top.
        assertTrue(trigger.isFinishing() && time.isFinishing() && scenes.isFinishing());
        ListView list = (ListView) linkages.findViewById(R.id.lvTimer);
        Jobs.waitUntil(() -> list.getAdapter().getCount() == 1);
        JSONObject kept = gateways.gateway(uuid).linkages.get(0);
        assertEquals("Door opens", kept.getString("linkage_name"));
        assertEquals(1, kept.getInt("is_allday"));
        // scene_id is a JSON array of gateway scene ids, here the single id 1 of Night_1.
        assertEquals(1, kept.getJSONArray("scene_id").getInt(0));
        assertEquals(door, kept.getJSONArray("condition_dev").getJSONObject(0).getString("mac"));
        // the gateway runs it when the door opens
        gateways.report(uuid, door, "door_value", 1);
        Jobs.waitUntil(() -> state(lamp, "switch") == 1);
        list.performItemClick(null, 0, 0);
        // The dialog opened by a linkage row reuses the timer dialog's button ids:
        // btnAddDeviceTimer opens the details and btnAddSceneTimer starts the delete.
        tapInDialog(R.id.btnAddDeviceTimer);
        assertEquals("执行情景：Night", text(Jobs.next(linkages), R.id.linkage_detial_exe));
    }

    @Test
    public void deviceLinkage() throws Exception {
        MainActivity home = logIn();
        LinkageActivity linkages = (LinkageActivity) daily(home, R.id.daily_linkage);
        Jobs.tap(linkages, R.id.ivPlusTimer);
        tapInDialog(R.id.btnAddDeviceTimer);
        TimerDevActivity action = (TimerDevActivity) Jobs.next(linkages);
        chooseDevice(action, R.id.gvDevices, "Lamp", R.id.btnOpen);
        AddLinkageTimeActivity time = (AddLinkageTimeActivity) Jobs.next(action);
        Jobs.type(time, R.id.name_linkage_edt, "Socket off");
        // Start and end are set through picker dialogs, and all_day is left unchecked, so
        // is_allday is kept as 0 with the picked "08:00" and "22:15".
        pickTime(time, R.id.linkage_edit, 8, 0);
        pickTime(time, R.id.end_linkage_edit, 22, 15);
        checkEveryDay(time);
        Jobs.tap(time, R.id.btnSave);
        TimerDevActivity trigger = (TimerDevActivity) Jobs.next(time);
        // The action device is chosen before the time screen and the trigger after it, so the Lamp
        // becomes the action and the Socket's off state the condition.
        chooseDevice(trigger, R.id.gvDevices, "Socket", R.id.btnClose);
        toast("联动添加成功");
        ListView list = (ListView) linkages.findViewById(R.id.lvTimer);
        Jobs.waitUntil(() -> list.getAdapter().getCount() == 1);
        JSONObject kept = gateways.gateway(uuid).linkages.get(0);
        assertEquals("08:00", kept.getString("start_time"));
        assertEquals("22:15", kept.getString("end_time"));
        assertEquals(0, kept.getInt("is_allday"));
        assertEquals(lamp, kept.getString("mac"));
        assertEquals(1, kept.getInt("switch"));
        JSONObject condition = kept.getJSONArray("condition_dev").getJSONObject(0);
        assertEquals(socket, condition.getString("mac"));
        // The condition is keyed by the trigger device's own field, power_switch for the socket,
        // with 0 from the close button.
        assertEquals(0, condition.getInt("power_switch"));
    }

    @Test
    public void viewAndDeleteLinkage() throws Exception {
        JSONObject linkage = new JSONObject()
                .put("linkage_name", "Door light").put("is_allday", 1).put("start_time", "00:00").put("end_time", "23:59")
                .put("linkage_day", "1111111").put("mac", lamp).put("dev_type", "light_sw_1").put("switch", 1)
                .put("condition_dev", new JSONArray().put(new JSONObject().put("mac", door).put("dev_type", "door").put("door_value", 1)));
        gateways.addLinkage(uuid, linkage);
        MainActivity home = logIn();
        // The linkage is put on the gateway before log-in, so the app's family model must load it
        // before the list is opened.
        Jobs.waitUntil(() -> family().Linkages.size() == 1);
        LinkageActivity linkages = (LinkageActivity) daily(home, R.id.daily_linkage);
        ListView list = (ListView) linkages.findViewById(R.id.lvTimer);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        tapInDialog(R.id.btnAddDeviceTimer);
        LinkageDetailActivity detail = (LinkageDetailActivity) Jobs.next(linkages);
        assertEquals("联动名称：Door light", text(detail, R.id.linkage_detial_name));
        // The detail screen builds the condition text from the trigger device's name and its alarm
        // state, and the action text from the action device and its switch value.
        assertEquals("触发条件：Door报警", text(detail, R.id.linkage_detial_condition));
        assertEquals("执行设备：打开Lamp", text(detail, R.id.linkage_detial_exe));
        assertEquals("生效时间段：00:00 - 23:59", text(detail, R.id.linkage_detial_time));
        list.performItemClick(null, 0, 0);
        // The second row tap uses the other dialog button, which asks for confirmation before the
        // delete is sent.
        tapInDialog(R.id.btnAddSceneTimer);
        tapInDialog(R.id.btnMAlertPositive);
        toast("联动删除成功");
        Jobs.waitUntil(() -> list.getAdapter().getCount() == 0);
        assertTrue(gateways.gateway(uuid).linkages.isEmpty());
    }

    // ---------------------------------------------------------------- helpers

    private MainActivity logIn() {
        // setup() takes the activity through create, start and resume, so its views are ready for
        // typing.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Jobs.type(login, R.id.etTel, user.phone);
        Jobs.type(login, R.id.etPassword, "secret");
        Jobs.tap(login, R.id.btnLogin);
        MainActivity home = (MainActivity) Jobs.next(login);
        // Log-in is only done once the family has loaded with the expected number of gateways, all
        // of them online, and the test's own gateway has its three devices; tests rely on this
        // before opening any tab.
        Jobs.waitUntil(() -> family() != null && family().gateways.size() == gatewayCount
                && family().gateways.stream().allMatch(g -> g.online == 1)
                && family().gateways.stream().anyMatch(g -> g.uuid.equals(uuid) && g.devices.size() == 3));
        return home;
    }

    /**
     * Reads the app's singleton family manager, so it returns whichever family the app made
     * current and is null until log-in loads one.
     */
    private static FamilyModel family() {
        return FamilyManager.getFamilyManager().getCurrentFamily();
    }

    private int state(String mac, String field) {
        // Reads state from the gateway model, not from the app, and gives -1 when the device has
        // no such field yet.
        return gateways.device(uuid, mac).state.optInt(field, -1);
    }

    /** dev_dat of a scene: mac, field, value, ... */
    private JSONArray devices(Object... macFieldValue) throws Exception {
        JSONArray list = new JSONArray();
        // The arguments are read in threes, so their count must be a multiple of 3; devices(lamp,
        // "switch", 1) gives [{"mac": lamp, "switch": 1}].
        for (int i = 0; i < macFieldValue.length; i += 3) {
            list.put(new JSONObject().put("mac", macFieldValue[i]).put(macFieldValue[i + 1].toString(), macFieldValue[i + 2]));
        }
        return list;
    }

    private static void toScenes(MainActivity home) {
        home.findViewById(R.id.rbTabScene).performClick();
        // The tab click only starts the fragment switch, so the wait holds until the scene
        // fragment is visible before its views are used.
        Jobs.waitUntil(() -> home.getSceneFragment().isVisible());
    }

    private static View scenes(MainActivity home) {
        return home.getSceneFragment().getView();
    }

    /** The daily tab's button, and the screen it opens. */
    private static Activity daily(MainActivity home, int button) {
        home.findViewById(R.id.rbTabDaily).performClick();
        // The daily buttons are looked up through the activity, so the wait lasts until the daily
        // tab's fragment has added them.
        Jobs.waitUntil(() -> home.findViewById(button) != null);
        Jobs.tap(home, button);
        return Jobs.next(home);
    }

    private static List<String> shownScenes(MainActivity home) {
        List<String> names = new ArrayList<>();
        GridView grid = (GridView) scenes(home).findViewById(R.id.gvScene);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((SceneModel) grid.getAdapter().getItem(i)).name);
        }
        return names;
    }

    /** Taps the picture of the scene named name in the scene grid. */
    private static void tapScene(MainActivity home, String name) {
        Jobs.waitUntil(() -> shownScenes(home).contains(name));
        // a second scene list can follow the first within a moment, and each one replaces the scene models:
        // a tap on a model replaced meanwhile would run or send nothing
        long settled = System.currentTimeMillis() + 500;
        Jobs.waitUntil(() -> System.currentTimeMillis() > settled && shownScenes(home).contains(name));
        GridView grid = (GridView) scenes(home).findViewById(R.id.gvScene);
        // getView builds a new row view for the name's position, so the tap reaches the adapter's
        // own listener on that picture.
        View item = grid.getAdapter().getView(shownScenes(home).indexOf(name), null, grid);
        tapIn(item, R.id.ivPic);
    }

    private static void sceneMenu(MainActivity home, int button) {
        tapIn(scenes(home), R.id.ivMenuScene);
        tapInDialog(button);
    }

    private static void tapIn(View root, int id) {
        // performClick returns true only when the view had a click listener, so a tap on a view
        // that ignores taps fails here.
        assertTrue(root.findViewById(id).performClick());
        // Goes through Jobs.waitUntil with a condition that already holds, so whatever that method
        // does between checks happens after the click before the test goes on.
        Jobs.waitUntil(() -> true);
    }

    /** Taps item position of an AdapterView. */
    private static void pick(Activity activity, int id, int position) {
        AdapterView<?> view = (AdapterView<?>) activity.findViewById(id);
        // performItemClick needs a row view, so one is built from the adapter, along with the
        // row's id from getItemId.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, view.getAdapter().getItemId(position));
        Jobs.waitUntil(() -> true);
    }

    /** Taps the device named name in a device grid, then a button of the dialog that opens. */
    private static void chooseDevice(Activity activity, int grid, String name, int button) {
        SimpleDevAdapter adapter = (SimpleDevAdapter) ((GridView) activity.findViewById(grid)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).name.equals(name)) {
                pick(activity, grid, i);
                tapInDialog(button);
                return;
            }
        }
        // Reached only when no device in the grid has that exact name; names are compared in full,
        // so "Door" does not match "Study door".
        throw new AssertionError("no device " + name);
    }

    /** Chooses item position of a spinner in the latest dialog. */
    private static void choose(int spinner, int position) {
        Spinner view = (Spinner) ShadowDialog.getLatestDialog().findViewById(spinner);
        view.setSelection(position);
        // The listener is called directly with the position, so the dialog sees the choice at once
        // instead of waiting for the spinner to report it.
        view.getOnItemSelectedListener().onItemSelected(view, null, position, position);
    }

    private static void checkEveryDay(Activity activity) {
        for (int id : new int[]{R.id.cbSun, R.id.cbMon, R.id.cbTus, R.id.cbWed, R.id.cbThu, R.id.cbFri, R.id.cbSat}) {
            ((CheckBox) activity.findViewById(id)).setChecked(true);
        }
    }

    /** Taps a time button, sets the picker dialog that opens and confirms it. */
    private static void pickTime(Activity activity, int button, int hour, int minute) {
        Jobs.tap(activity, button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker sits somewhere inside the dialog's layout, so the decor view is searched for
        // it.
        TimePicker picker = firstTimePicker(dialog.getWindow().getDecorView());
        picker.setHour(hour);
        picker.setMinute(minute);
        // The positive button hands the set hour and minute to the screen; performClick must find
        // its listener.
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        Jobs.waitUntil(() -> true);
    }

    private static TimePicker firstTimePicker(View view) {
        // Depth first in child order: the first TimePicker found wins, and a tree with none gives
        // null.
        if (view instanceof TimePicker) {
            return (TimePicker) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TimePicker found = firstTimePicker(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // A null here makes the caller in pickTime fail with a NullPointerException.
        return null;
    }

    /** Starts the shortcut's screen for one scene, then the service it starts. */
    private static void runShortcut(String uuid, int id) {
        Intent shortcut = new Intent(Intent.ACTION_MAIN);
        ArrayList<String> uuids = new ArrayList<>();
        uuids.add(uuid);
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(id);
        // The shortcut intent carries parallel lists of gateway uuids and scene ids under these
        // keys, one entry each here.
        shortcut.putStringArrayListExtra("scence_uuid", uuids);
        shortcut.putIntegerArrayListExtra("scence_id", ids);
        Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup();
        runShortCutService();
    }

    /** Runs the ShortCutService request that was started last. */
    private static void runShortCutService() {
        Intent service;
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(ShortCutService.class.getName()));
        // handleIntent runs the service's work at once on this thread, so its toast or
        // notification exists when the caller starts waiting.
        Robolectric.buildIntentService(ShortCutService.class, service).create().handleIntent();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for a toast with this text. */
    private static void toast(String text) {
        // showedToast matches any toast shown so far with this exact text, not only the latest
        // one.
        Jobs.waitUntil(() -> ShadowToast.showedToast(text));
    }

    private static void tapInDialog(int id) {
        // Always the most recently shown dialog, so each call must follow the tap that opens the
        // wanted dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(id).performClick());
        Jobs.waitUntil(() -> true);
    }
}

package com.BRIRARO.jishismart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.view.Activity.LoginActivity;
import com.BRIRARO.jishismart.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import com.p2p.core.P2PDevice;

import standin.CloudServer;
import standin.Jobs;

@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    private static int next = (int) (System.nanoTime() % 100000);

    private CloudServer cloud;
    private CloudServer.User user;
    private CloudServer.Family family;
    private CloudServer.Room room;
    private int cameraId;

    @Before
    public void setUp() throws Exception {
        cloud = Jobs.servers();
        String phone = "1370" + String.format("%07d", ++next);
        user = cloud.addUser(phone, "secret");
        family = cloud.addFamily(user, "home" + next);
        room = cloud.addRoom(family, "hall", 2);
        cameraId = 5000000 + next;
    }

    /** Logs the seeded user in and waits for the home screen. */
    private MainActivity logIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Jobs.type(login, R.id.etTel, user.phone);
        Jobs.type(login, R.id.etPassword, "secret");
        Jobs.tap(login, R.id.btnLogin);
        MainActivity home = (MainActivity) Jobs.next(login);
        Jobs.waitUntil(() -> FamilyManager.getFamilyManager().getCurrentFamily() != null
                && FamilyManager.getFamilyManager().getCurrentFamily().id == family.id
                && FamilyManager.getFamilyManager().getCurrentFamily().rooms.size() == 2);
        return home;
    }

    /** Picks item of the home screen's "+" menu. */
    private static void plusMenu(MainActivity home, int item) {
        Jobs.tap(home, R.id.ivPlus);
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        ShadowLooper.idleMainLooper();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private static void tap(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        if (!view.performClick()) {
            throw new AssertionError("nothing handles a tap");
        }
        ShadowLooper.idleMainLooper();
    }

    /** Fills the add-camera dialog and confirms it. */
    private void addCameraDialog(String id, String name) {
        Dialog add = dialog();
        type(add, R.id.etCameraName, name);
        ((Spinner) add.findViewById(R.id.spDeviceRoom)).setSelection(1);
        ShadowLooper.idleMainLooper();
        type(add, R.id.etCameraId, id);
        tap(add, R.id.btnMAlertPositive);
    }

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
        logIn();
        Jobs.waitUntil(() -> !user.cameraUserId.isEmpty());
        assertFalse(user.session1.isEmpty());
    }

    @Test
    public void addOnlineCameraByItsId() {
        P2PDevice device = P2PDevice.add(cameraId, "123");
        MainActivity home = logIn();
        plusMenu(home, 2);
        tap(dialog(), R.id.btn_by_net);
        addCameraDialog(String.valueOf(cameraId), "door cam");
        assertEquals(home.getString(R.string.add_success), Jobs.toast());
        CloudServer.Camera camera = cloudCamera(cameraId);
        assertEquals("door cam", camera.name);
        assertEquals(device.password, camera.pass);
        assertTrue(room.cameras.contains(cameraId));
    }

    @Test
    public void addingAnOfflineCameraSaysSo() {
        P2PDevice.add(cameraId, "123").online = false;
        MainActivity home = logIn();
        plusMenu(home, 2);
        tap(dialog(), R.id.btn_by_net);
        addCameraDialog(String.valueOf(cameraId), "door cam");
        assertEquals(home.getString(R.string.camera_offline), Jobs.toast());
        assertEquals(null, cloudCamera(cameraId));
    }
}

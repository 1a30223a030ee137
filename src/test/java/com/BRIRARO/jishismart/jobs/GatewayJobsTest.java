package com.BRIRARO.jishismart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.DeviceAdapter;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.view.Activity.LoginActivity;
import com.BRIRARO.jishismart.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.CloudServer;
import standin.GatewayStandIn;
import standin.Jobs;

@RunWith(RobolectricTestRunner.class)
public class GatewayJobsTest {

    private static GatewayStandIn gateways;
    private static int next = 100;

    private CloudServer cloud;
    private CloudServer.User user;
    private CloudServer.Family family;
    private CloudServer.Room bedroom;
    private String uuid;

    @Before
    public void setUp() throws Exception {
        cloud = Jobs.servers();
        synchronized (GatewayJobsTest.class) {
            if (gateways == null) {
                gateways = GatewayStandIn.start();
            }
            next++;
        }
        String phone = "13911000" + next;
        user = cloud.addUser(phone, "secret");
        family = cloud.addFamily(user, "Home " + next);
        bedroom = cloud.addRoom(family, "Bedroom", 2);
        uuid = "gw11" + next;
        cloud.addGateway(family, uuid, "Hall gateway", "AA:BB:CC:00:11:" + next);
        cloud.addDevice(uuid, "light_sw_1", "Lamp", "00124B00AA" + next, bedroom.id);
        gateways.addGateway(uuid);
        gateways.addDevice(uuid, "00124B00AA" + next, "light_sw_1");
    }

    private MainActivity logIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Jobs.type(login, R.id.etTel, user.phone);
        Jobs.type(login, R.id.etPassword, "secret");
        Jobs.tap(login, R.id.btnLogin);
        return (MainActivity) Jobs.next(login);
    }

    private static List<String> names(MainActivity home) {
        List<String> names = new ArrayList<>();
        DeviceAdapter adapter = (DeviceAdapter) home.getRoomsFragment().gvDevices.getAdapter();
        for (Object o : adapter == null ? new ArrayList<>() : adapter.getData()) {
            names.add(((DeviceModel) o).name);
        }
        return names;
    }

    @Test
    public void browseRoomsAndDevices() {
        MainActivity home = logIn();
        Jobs.waitUntil(() -> home.getRoomsFragment().vpRooms.getAdapter() != null
                && home.getRoomsFragment().vpRooms.getAdapter().getCount() == 2);
        home.getRoomsFragment().vpRooms.setCurrentItem(1);
        Jobs.waitUntil(() -> names(home).contains("Lamp"));
        assertEquals("Bedroom", home.getRoomsFragment().tvRoomTitle.getText().toString());
        Jobs.waitUntil(() -> DaoHelper.getHelper().queryRoom(home, "" + family.id).size() == 2
                && DaoHelper.getHelper().queryGateway(home, "" + family.id).size() == 1);
    }
}

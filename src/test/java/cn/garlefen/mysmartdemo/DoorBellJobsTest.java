package cn.garlefen.mysmartdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.BRIRARO.jishismart.service.DoorRegistService;
import com.BRIRARO.jishismart.view.Activity.LoginActivity;
import com.bairuitech.anychat.AnyChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.garlefen.mysmartdemo.bean.DoorBellUser;
import cn.garlefen.mysmartdemo.control.DoorBellControlCenter;
import cn.garlefen.mysmartdemo.doorbell.DoorBellHomeActivity;
import cn.garlefen.mysmartdemo.service.DownloadService;
import cn.garlefen.mysmartdemo.service.KeepBackLocalService;
import cn.garlefen.mysmartdemo.util.SharePreUtil;
import standin.BellServer;
import standin.CloudServer;
import standin.DoorBellStandIn;
import standin.Jobs;

@RunWith(RobolectricTestRunner.class)
public class DoorBellJobsTest {

    /** The password DoorRegistService gives every door-bell account. */
    private static final String BELL_PWD = "DOORBELL_PASSWORD_PLACEHOLDER";
    private static int sSeq;

    private BellServer server;
    private Application app;
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = BellServer.start();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DoorBellControlCenter.sIsCalling = false;
        KeepBackLocalService.sTargetPath = null;
    }

    @After
    public void tearDown() {
        for (int i = services.size() - 1; i >= 0; i--) {
            services.get(i).destroy();
        }
    }

    @Test
    public void bellAccountIsSetUpAtLoginAndKeptOnline() throws Exception {
        CloudServer cloud = Jobs.servers();
        String phone = phone();
        cloud.addUser(phone, "secret");
        DoorBellStandIn bell = bellOf(server.addAccount(phone, BELL_PWD), "front door");
        KeepBackLocalService keep = keepService();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Jobs.type(login, com.BRIRARO.jishismart.R.id.etTel, phone);
        Jobs.type(login, com.BRIRARO.jishismart.R.id.etPassword, "secret");
        Jobs.tap(login, com.BRIRARO.jishismart.R.id.btnLogin);
        runStartedService(DoorRegistService.class);

        Jobs.waitUntil(() -> DoorBellControlCenter.sIsAnychatLogin);
        assertEquals(phone, SharePreUtil.getInstance(app).getString("account", ""));
        assertTrue(AnyChatServer.areFriends(AnyChatServer.getAppUserId(), bell.anychatId));
    }

    @Test
    public void newBellAccountIsSignedUp() throws Exception {
        CloudServer cloud = Jobs.servers();
        String phone = phone();
        cloud.addUser(phone, "secret");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Jobs.type(login, com.BRIRARO.jishismart.R.id.etTel, phone);
        Jobs.type(login, com.BRIRARO.jishismart.R.id.etPassword, "secret");
        Jobs.tap(login, com.BRIRARO.jishismart.R.id.btnLogin);
        runStartedService(DoorRegistService.class);

        Jobs.waitUntil(() -> phone.equals(SharePreUtil.getInstance(app).getString("account", "")));
        assertEquals(BELL_PWD, server.account(phone).password);
    }

    // ---------------- helpers ----------------

    private static synchronized String phone() {
        return "1370000" + String.format("%04d", ++sSeq);
    }

    private static synchronized String number() {
        return "BELL0000000" + String.format("%04d", ++sSeq);
    }

    /** A new bell, bound to the account under alias, and an AnyChat friend of the account's user. */
    private DoorBellStandIn bellOf(BellServer.Account account, String alias) {
        DoorBellStandIn bell = new DoorBellStandIn(server, number());
        account.bells.put(bell.number, alias);
        AnyChatServer.addUser(30000 + account.id, account.mobile, false);
        AnyChatServer.addFriend(30000 + account.id, bell.anychatId);
        return bell;
    }

    /** The door-bell service, created and answering bindService as the system would. */
    private KeepBackLocalService keepService() {
        ServiceController<KeepBackLocalService> controller = Robolectric.buildService(KeepBackLocalService.class).create();
        services.add(controller);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, KeepBackLocalService.class),
                controller.get().onBind(null));
        return controller.get();
    }

    /** Waits for the app to start the service, then runs it as the system would. */
    private <T extends Service> T runStartedService(Class<T> cls) {
        final Intent[] started = new Intent[1];
        Jobs.waitUntil(() -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent().getClassName().equals(cls.getName())) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        });
        ServiceController<T> controller = Robolectric.buildService(cls, started[0]).create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }
}

package com.BRIRARO.jishismart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.view.Activity.LoginActivity;
import com.BRIRARO.jishismart.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CloudServer;
import standin.Jobs;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = Jobs.servers();
    }

    @Test
    public void logInOpensTheHomeScreen() {
        cloud.addUser("13900000002", "secret2");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Jobs.type(login, R.id.etTel, "13900000002");
        Jobs.type(login, R.id.etPassword, "secret2");
        Jobs.tap(login, R.id.btnLogin);
        Activity home = Jobs.next(login);
        assertTrue(home instanceof MainActivity);
    }
}

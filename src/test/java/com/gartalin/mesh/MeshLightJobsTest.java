package com.gartalin.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.util.Manager.LightManager;
import com.BRIRARO.jishismart.view.Activity.DailyControlActivity;
import com.clj.fastble.SimulatedLight;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Jobs;

import standin.MeshLight;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeshLightJobsTest {

    private ActivityController<DailyControlActivity> screen;

    @Before
    public void quietRoom() {
        microphone(0);
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause();
        }
        SimulatedLight.clear();
        ShadowAudioRecord.clearSource();
    }

    /** Opens the lights screen as a user: permissions granted, Bluetooth switched on, 3 s of scanning. */
    private DailyControlActivity connect() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH);
        screen = Robolectric.buildActivity(DailyControlActivity.class).setup();
        DailyControlActivity activity = screen.get();
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return activity;
    }

    @Test
    public void connectLogsInToTheStrongestLight() {
        MeshLight far = new MeshLight("A4:C1:38:00:00:02", -70, "123", 7);
        MeshLight near = new MeshLight("A4:C1:38:00:00:01", -40, "123", 5);
        SimulatedLight.add(far);
        SimulatedLight.add(near);

        DailyControlActivity activity = connect();

        assertTrue(near.loggedIn);
        assertFalse(far.loggedIn);
        assertEquals(activity.getString(R.string.light_login_success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getFragmentManager().findFragmentByTag("DailyTimeFragment").isAdded());
    }

    @Test
    public void connectMovesTheLightOffAnAddressAnotherLightHolds() {
        MeshLight other = new MeshLight("A4:C1:38:00:00:04", -60, "123", 9);
        MeshLight light = new MeshLight("A4:C1:38:00:00:03", -30, "123", 9);
        SimulatedLight.add(light);
        SimulatedLight.add(other);

        connect();

        assertTrue(light.loggedIn);
        assertTrue(light.meshAddress != 9);
        assertEquals(9, other.meshAddress);
    }

    @Test
    public void noLightOrARefusedLoginClosesTheScreen() {
        DailyControlActivity activity = connect();
        assertEquals(activity.getString(R.string.light_scan_erro), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        MeshLight light = new MeshLight("A4:C1:38:00:00:05", -30, "other", 3);
        SimulatedLight.add(light);
        activity = connect();
        assertFalse(light.loggedIn);
        assertEquals(activity.getString(R.string.light_login_filed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void controlSwitchesColoursAndDimsTheLightAndShowsItsState() {
        MeshLight light = new MeshLight("A4:C1:38:00:00:06", -30, "123", 4);
        light.on = true;
        SimulatedLight.add(light);
        View screen = connect().getFragmentManager().findFragmentByTag("DailyTimeFragment").getView();

        CheckBox power = screen.findViewById(R.id.time_open_cb);
        Jobs.waitUntil(power::isChecked);
        power.performClick();
        Jobs.waitUntil(() -> !light.on);

        View palette = screen.findViewById(R.id.time_color);
        long now = SystemClock.uptimeMillis();
        palette.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                palette.getWidth() - 1, palette.getHeight() / 2f, 0));
        Jobs.waitUntil(() -> light.color == 0xFFFF0000);

        SeekBar brightness = screen.findViewById(R.id.light_sb), temperature = screen.findViewById(R.id.temp_sb);
        brightness.setProgress(80);
        temperature.setProgress(25);
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        Jobs.waitUntil(() -> light.cold == 60 && light.warm == 20);
    }

    @Test
    public void effectsTakeTheColourOfATouchedPictureAndOfTheMicrophone() {
        MeshLight light = new MeshLight("A4:C1:38:00:00:07", -30, "123", 6);
        SimulatedLight.add(light);
        DailyControlActivity activity = connect();

        Jobs.tap(activity, R.id.act_daily_scene);
        GridView scenes = activity.getFragmentManager().findFragmentByTag("DailySceneFragment").getView().findViewById(R.id.scene_grid);
        scenes.performItemClick(null, 2, 2);
        Activity picture = Jobs.next(activity);
        ImageView image = picture.findViewById(R.id.light_detail);
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 300, 0));
        int touched = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(40, 300);
        Jobs.waitUntil(() -> light.color == touched);

        Jobs.tap(activity, R.id.act_daily_timing);
        Jobs.waitUntil(() -> light.color == 0xFF000000);
        microphone(9000);
        Jobs.waitUntil(() -> light.color != 0xFF000000);
    }

    /** What the microphone hears from now on: a tone of this amplitude, a buffer every 100 ms of real time. */
    private static void microphone(int amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = offset; i < offset + size; i++) buffer[i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }

}

/*
 * Drives DailyControlActivity end to end against simulated Bluetooth mesh lights (SimulatedLight
 * holding standin.MeshLight objects), as a user would. connect() grants permissions, builds the
 * activity, answers its Bluetooth enable request and advances the main looper clock past scanning;
 * each test then acts on the screen and waits with Jobs.waitUntil for the light's fields to
 * change. Before each test the microphone hears silence, and tearDown destroys the screen and
 * clears the lights, the audio source and the real-services property so one test's state does not
 * carry into the next.
 */
package com.gartalin.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore.Audio.Media;
import android.view.MotionEvent;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.UserModel;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.util.Manager.LightManager;
import com.BRIRARO.jishismart.view.Activity.DailyControlActivity;
import com.BRIRARO.jishismart.view.Fragment.DailyMusicFragment;
import com.clj.fastble.SimulatedLight;
import com.iflytek.cloud.SpeechRecognizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import standin.Jobs;

import standin.MeshLight;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeshLightJobsTest {

    /**
     * Controller of the screen the latest connect() opened; tearDown uses it to run the activity's
     * lifecycle to its end.
     */
    private ActivityController<DailyControlActivity> screen;

    @Before
    public void quietRoom() {
        // Silence from the start gives the microphone effect a known level until a test calls
        // microphone with a louder tone.
        microphone(0);
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // Only musicDrivesTheColour sets this property; clearing it stops later tests from binding
        // real services.
        System.clearProperty("robolectric.bindRealServices");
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
        // With permissions granted, the activity asks for Bluetooth to be switched on; the test
        // checks that request and answers it as a user pressing allow.
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        // Four seconds of looper time cover the three-second scan and the login that follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return activity;
    }

    @Test
    public void connectLogsInToTheStrongestLight() {
        // RSSI -40 is the stronger signal, closer to zero than -70, so the near light must be
        // chosen although it is added second.
        MeshLight far = new MeshLight("A4:C1:38:00:00:02", -70, "123", 7);
        MeshLight near = new MeshLight("A4:C1:38:00:00:01", -40, "123", 5);
        SimulatedLight.add(far);
        SimulatedLight.add(near);

        DailyControlActivity activity = connect();

        assertTrue(near.loggedIn);
        assertFalse(far.loggedIn);
        // Success shows the login toast and adds DailyTimeFragment.
        assertEquals(activity.getString(R.string.light_login_success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getFragmentManager().findFragmentByTag("DailyTimeFragment").isAdded());
    }

    @Test
    public void connectMovesTheLightOffAnAddressAnotherLightHolds() {
        // Both lights start at mesh address 9; the stronger one is logged in and must end on
        // another address while the other keeps 9.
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
        // No light was added, so the scan finds nothing: the scan error toast shows and the screen
        // finishes.
        DailyControlActivity activity = connect();
        assertEquals(activity.getString(R.string.light_scan_erro), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // This light's password differs from the "123" the other tests' lights use, so it must
        // stay logged out and the screen closes with the failure toast.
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
        // Waiting for the box to show the light as on before clicking makes the click turn it off
        // rather than on.
        Jobs.waitUntil(power::isChecked);
        power.performClick();
        Jobs.waitUntil(() -> !light.on);

        View palette = screen.findViewById(R.id.time_color);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at the palette's right edge, halfway down, is expected to set pure red,
        // 0xFFFF0000.
        palette.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                palette.getWidth() - 1, palette.getHeight() / 2f, 0));
        Jobs.waitUntil(() -> light.color == 0xFFFF0000);

        SeekBar brightness = screen.findViewById(R.id.light_sb), temperature = screen.findViewById(R.id.temp_sb);
        brightness.setProgress(80);
        temperature.setProgress(25);
        // setProgress does not call onStopTrackingTouch, so the listener is called by hand, as
        // lifting a finger would, and both bars' values are expected to arrive.
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        // The expected channels share the brightness: 60 + 20 = 80, with warm 20 being 25 % of it
        // for temperature 25.
        Jobs.waitUntil(() -> light.cold == 60 && light.warm == 20);
    }

    @Test
    public void effectsTakeTheColourOfATouchedPictureAndOfTheMicrophone() {
        MeshLight light = new MeshLight("A4:C1:38:00:00:07", -30, "123", 6);
        SimulatedLight.add(light);
        DailyControlActivity activity = connect();

        Jobs.tap(activity, R.id.act_daily_scene);
        GridView scenes = activity.getFragmentManager().findFragmentByTag("DailySceneFragment").getView().findViewById(R.id.scene_grid);
        // Clicking position 2 of the scene grid opens a picture screen, which Jobs.next starts as
        // the system would.
        scenes.performItemClick(null, 2, 2);
        Activity picture = Jobs.next(activity);
        ImageView image = picture.findViewById(R.id.light_detail);
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 300, 0));
        // The expected colour is the bitmap pixel at the touched coordinates, read from the
        // drawable the view shows.
        int touched = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(40, 300);
        Jobs.waitUntil(() -> light.color == touched);

        Jobs.tap(activity, R.id.act_daily_timing);
        // The act_daily_timing tab shows the microphone fragment, as voiceSetsTheColourItNames
        // also relies on: under silence the light is expected black, 0xFF000000, and a tone of
        // amplitude 9000 must move it off black.
        Jobs.waitUntil(() -> light.color == 0xFF000000);
        microphone(9000);
        Jobs.waitUntil(() -> light.color != 0xFF000000);
    }

    /** The phone's visualizer, which tells the capture sizes it takes (Robolectric's own leaves them unknown). */
    @Implements(Visualizer.class)
    public static class PhoneVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // 128 to 1024 is the range the fragment can pick its capture size from.
            return new int[]{128, 1024};
        }
    }

    @Test
    @Config(shadows = PhoneVisualizer.class)
    public void musicDrivesTheColour() throws Exception {
        MeshLight light = new MeshLight("A4:C1:38:00:00:09", -30, "123", 2);
        SimulatedLight.add(light);
        // This row is the one song the music list is expected to show, at position 0.
        ContentValues song = new ContentValues(); // a song on the phone, as the media scanner lists it
        song.put(Media.TITLE, "Song");
        song.put(Media.ARTIST, "Singer");
        song.put(Media.DURATION, 180000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, song);
        // Every media source reports a 180000 ms duration, the song's own, so ShadowMediaPlayer
        // has media info for whatever the player opens.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // With this property Robolectric connects bindService calls to the real service, so the
        // fragment gets its musicService.
        System.setProperty("robolectric.bindRealServices", "true");
        DailyControlActivity activity = connect();

        Jobs.tap(activity, R.id.act_daily_music);
        DailyMusicFragment music = (DailyMusicFragment) activity.getFragmentManager().findFragmentByTag("DailyMusicFragment");
        ((ListView) music.getView().findViewById(R.id.music_list)).performItemClick(null, 0, 0);
        Jobs.waitUntil(() -> music.musicService != null && music.musicService.mediaPlayer.isPlaying());
        // The fragment's private field vis holds its Visualizer; reflection reaches it so the test
        // can feed FFT data through Robolectric's shadow.
        Field vis = DailyMusicFragment.class.getDeclaredField("vis");
        vis.setAccessible(true);
        ShadowVisualizer visualizer = shadowOf((Visualizer) vis.get(music));
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // Every FFT byte is 90; triggerDataCapture passes this data to the fragment's
                // capture listener, and the light's colour must then differ from its value before.
                Arrays.fill(fft, (byte) 90);
                return 0;
            }
        });
        int before = light.color;
        visualizer.triggerDataCapture();
        Jobs.waitUntil(() -> light.color != before);
    }

    @Test
    public void voiceSetsTheColourItNames() {
        MeshLight light = new MeshLight("A4:C1:38:00:00:08", -30, "123", 8);
        SimulatedLight.add(light);
        UserModel me = new UserModel(18, "13900000018", "q18"); // logged in, as on the way to the light screen
        me.head = "";
        UserManager.getUserManager().setCurrentUser(me);
        DailyControlActivity activity = connect();
        microphone(200); // a murmur, under the loudness the microphone tab acts on: it leaves the light alone
        Jobs.tap(activity, R.id.act_daily_timing);
        // Tapping the microphone icon in DailyMICFragment opens the voice screen, which Jobs.next
        // starts as the system would.
        activity.getFragmentManager().findFragmentByTag("DailyMICFragment").getView().findViewById(R.id.light_mic_iv).performClick();
        Activity mic = Jobs.next(activity);

        View speak = mic.findViewById(R.id.btnSpeak);
        // the button stays off while the screen says its greeting, which takes the phone's clock
        Jobs.waitUntil(() -> {
            // Each check advances the main looper clock 200 ms, since the greeting waits on that
            // clock and Jobs.waitUntil alone only runs tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return speak.isEnabled();
        });
        long now = SystemClock.uptimeMillis();
        // A press and a release 500 ms later frame the speech; the recognizer's text is set in
        // between, before the release.
        speak.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        SpeechRecognizer.setSpokenText("把灯调成蓝色");
        speak.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 5, 5, 0));
        // The phrase names blue, so the light must become 0xFF0000FF.
        Jobs.waitUntil(() -> light.color == 0xFF0000FF);
        // The spoken text is expected as the chat list's item at index 2, under the key "content".
        assertEquals("把灯调成蓝色", ((Map<?, ?>) ((ListView) mic.findViewById(R.id.lvChatting)).getAdapter().getItem(2)).get("content"));
    }

    /** What the microphone hears from now on: a tone of this amplitude, a buffer every 100 ms of real time. */
    private static void microphone(int amplitude) {
        // Each read fills the buffer with a square wave, +amplitude and -amplitude alternating
        // (200, -200, 200… for 200), and sleeps 100 ms so reads arrive at a real-time pace; an
        // interrupt ends the read with 0 samples.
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

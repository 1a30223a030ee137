package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the stand-in servers on this machine, and a phone user's hands (type, tap, wait for
 * the app's background work, follow to the next screen).
 */
public final class Jobs {

    private Jobs() {
    }

    /**
     * Starts (once) the cloud stand-in, the door bell's server, the gateway's LAN web admin and the MQTT broker and
     * points the app at them. Gives the phone an IMEI, as a phone has one (the app's online message 9005 carries it,
     * and the app tells its own login from another by it).
     */
    public static CloudServer servers() throws Exception {
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("860000000000001");
        Mosquitto.start();
        // a fresh event bus per test: the screens of earlier tests in this JVM are never destroyed and stay subscribed
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        BellServer.start();
        GatewayLanServer.start();
        return CloudServer.start();
    }

    /** Runs the main looper until the condition holds (background tasks post back to it), at most 20 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting; the latest toast: " + ShadowToast.getTextOfLatestToast());
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (!view.performClick() && !(view instanceof android.widget.CompoundButton)) {
            throw new AssertionError("nothing handles a tap on " + activity.getResources().getResourceEntryName(id));
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the activity to start another screen, and starts that screen as the system would. */
    public static Activity next(Activity from) {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return start(started[0]);
    }

    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a toast and returns its text. */
    public static String toast() {
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}

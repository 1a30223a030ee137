/*
 * Runs the app under Robolectric as a command rather than as an assertion test. It loads the
 * launcher class named by the package manager's launch intent, builds that activity, and switches
 * to whatever activity it started during setup. When both start properties are given and the
 * screen reached is LoginActivity, the app is driven through optional registration and then login.
 * The screen reached last is printed as a tree of visible texts and drawn into a bitmap. The
 * CloudServer returned at the start is the only state the steps share.
 */
package com.BRIRARO.jishismart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.BRIRARO.jishismart.view.Activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.CloudServer;
import standin.Jobs;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (build/start.sh): brings up the cloud stand-in and the MQTT broker, launches the manifest's
 * launcher activity as a phone's launcher would, follows the screen it hands over to, prints what the screen shows
 * and saves a screenshot to target/start.png. With -Dstart.user=PHONE -Dstart.password=PW it then acts as that
 * user: a phone the cloud doesn't know is registered on the register screen (the SMS code read from the cloud
 * stand-in), then the user logs in on the login screen, and the home screen is shown.
 * Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The returned CloudServer is kept so the login branch can ask whether the phone has an
        // account and read the SMS code it recorded.
        CloudServer cloud = Jobs.servers();
        Context context = RuntimeEnvironment.getApplication();
        // The component's class name is loaded by reflection and narrowed with asSubclass, so a
        // launcher class that is not an Activity fails here with ClassCastException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Only one hand-over is followed: the activity started during the launcher's setup is
        // built and becomes the screen, and anything that one starts in turn is not followed.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        String user = System.getProperty("start.user"), password = System.getProperty("start.password");
        // Login is skipped unless both properties are set and the screen reached is the login
        // screen; otherwise the current screen is printed as it is.
        if (user != null && password != null && activity instanceof LoginActivity) {
            // A null user means the phone has no account, so it registers first; a known phone
            // goes straight to the login fields.
            if (cloud.user(user) == null) {
                System.out.println("== Screen: " + activity.getClass().getName() + ", registering " + user);
                Jobs.tap(activity, R.id.btnRegister);
                Activity register = Jobs.next(activity);
                Jobs.type(register, R.id.etPhone, user);
                Jobs.type(register, R.id.etPassword, password);
                Jobs.type(register, R.id.etConfirmPass, password);
                Jobs.tap(register, R.id.btnSendValidationCode);
                // The code exists only after the app's send request has reached the cloud, so the
                // code waits on cloud.smsCode instead of reading it at once.
                Jobs.waitUntil(() -> cloud.smsCode(user) != null);
                Jobs.type(register, R.id.etValidationCode, cloud.smsCode(user));
                Jobs.tap(register, R.id.btnRegister);
                // The screen opened after registering becomes the one whose etTel and etPassword
                // are filled below.
                activity = Jobs.next(register);
            }
            System.out.println("== Screen: " + activity.getClass().getName() + ", logging in " + user);
            Jobs.type(activity, R.id.etTel, user);
            Jobs.type(activity, R.id.etPassword, password);
            Jobs.tap(activity, R.id.btnLogin);
            activity = Jobs.next(activity);
            // The label is captured in a final local so the lambda can poll it; the wait ends when
            // tvAccount shows exactly the phone that logged in.
            final TextView account = activity.findViewById(R.id.tvAccount);
            Jobs.waitUntil(() -> user.equals(account.getText().toString()));
        }
        System.out.println("== Screen: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        print(root);
        // The decor view is measured and laid out at exactly 1080 by 1920 pixels, the same size as
        // the bitmap, so the drawing fills the whole image.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a missing target directory makes
        // FileOutputStream throw; PNG is lossless, so the quality 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: target/start.png");
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE returns before its children, so a
     * hidden group hides everything inside it. A TextView is labelled field, switch, button or
     * text by the first check that matches, in that order.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view instanceof EditText ? "field" : view instanceof CompoundButton ? "switch"
                    : view.isClickable() ? "button" : "text";
            // Real text wins over the hint, and a hint is put in brackets: an empty field with
            // hint Phone prints [field] (Phone), while a plain text view with neither prints
            // nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (!shown.isEmpty() || !kind.equals("text")) {
                System.out.println("  [" + kind + "] " + shown);
            }
        } else if (view.isClickable() && view.getContentDescription() != null) {
            System.out.println("  [button] " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}

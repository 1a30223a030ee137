/*
 * Drives account journeys through the app's real activities under Robolectric, against the
 * CloudServer and an MQTT broker. The journeys run from auto sign-in and login through
 * registration, password and profile changes, to logout, a second login elsewhere and an OTT box
 * login by QR. Jobs types and taps on activities, while the private type, tap and dialog helpers
 * do the same on shown dialogs. Each step waits with Jobs.waitUntil for the app's or the cloud's
 * answer before asserting. Every test starts with no current user, and each uses its own phone
 * number.
 */
package com.BRIRARO.jishismart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.view.Activity.ClipActvity;
import com.BRIRARO.jishismart.view.Activity.ForgetPassActivity;
import com.BRIRARO.jishismart.view.Activity.LoginActivity;
import com.BRIRARO.jishismart.view.Activity.RegisterActivity;
import com.BRIRARO.jishismart.view.Activity.UserActivity;
import com.BRIRARO.jishismart.view.Activity.UserInfoActivity;
import com.BRIRARO.jishismart.view.Activity.ZxingActivity;
import com.BRIRARO.jishismart.view.MainActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.CloudServer;
import standin.Jobs;
import standin.OttStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {

    /**
     * Set in setUp. The tests create users in it and read back the passwords, codes, names and
     * files the app's requests leave there.
     */
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = Jobs.servers();
        // a fresh start of the app: nobody signed in yet
        UserManager.getUserManager().clearCurrentUser();
    }

    @Test
    public void autoSignInWithTheSavedCookieOpensTheHomeScreen() {
        // The cloud session and the cookie saved in SharedPreferences are both cookie101, so
        // MainActivity starts signed in without the login screen.
        cloud.addUser("13900000101", "secret101").session = "cookie101";
        SPManager.getSPManager().saveUser(RuntimeEnvironment.getApplication(), "13900000101", "cookie101");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        loaded(home, "13900000101");
        assertFalse(home.isFinishing());
        assertEquals("13900000101", ((TextView) home.findViewById(R.id.tvAccount)).getText().toString());
    }

    @Test
    public void autoSignInWithAStaleCookieOpensTheLoginScreen() {
        cloud.addUser("13900000102", "secret102").session = "cookie102";
        // The saved cookie differs from the cloud's session, so the home screen hands over to
        // LoginActivity and shows the expired-login toast.
        SPManager.getSPManager().saveUser(RuntimeEnvironment.getApplication(), "13900000102", "older-cookie");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Jobs.next(home) instanceof LoginActivity);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoSavedLoginTheAppShowsTheLoginScreen() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Jobs.next(home) instanceof LoginActivity);
    }

    @Test
    public void logInOpensTheHomeScreen() {
        // logIn creates the account first, because this phone is not yet known to the cloud.
        assertTrue(logIn("13900000002", "secret2") instanceof MainActivity);
    }

    @Test
    public void logInWithAWrongPasswordShowsTheServersInfo() {
        cloud.addUser("13900000103", "secret103");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Jobs.type(login, R.id.etTel, "13900000103");
        Jobs.type(login, R.id.etPassword, "wrong");
        Jobs.tap(login, R.id.btnLogin);
        // The toast must be exactly 密码错误, and no next activity may be started, so the user stays
        // on the login screen.
        assertEquals("密码错误", Jobs.toast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logInWithAnEmptyFieldShowsTheFieldsError() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With the phone left empty, the error lands on etTel. The second half fills the phone and
        // clears the password, so the error moves to etPassword; neither attempt opens a screen.
        Jobs.type(login, R.id.etPassword, "secret");
        Jobs.tap(login, R.id.btnLogin);
        assertEquals(login.getString(R.string.username_empty), error(login, R.id.etTel));
        Jobs.type(login, R.id.etTel, "13900000104");
        Jobs.type(login, R.id.etPassword, "");
        Jobs.tap(login, R.id.btnLogin);
        assertEquals(login.getString(R.string.password_empty), error(login, R.id.etPassword));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void registerWithTheSmsCodeOpensTheLoginScreenWithThePhone() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Jobs.tap(login, R.id.btnRegister);
        RegisterActivity register = (RegisterActivity) Jobs.next(login);
        fillRegistration(register, "13900000105", "secret105");
        // The code can be read at once because fillRegistration has already checked the code-sent
        // toast.
        Jobs.type(register, R.id.etValidationCode, cloud.smsCode("13900000105"));
        Jobs.tap(register, R.id.btnRegister);
        Activity next = Jobs.next(register);
        assertTrue(next instanceof LoginActivity);
        // The login screen opened after registering has the new phone filled in, and the cloud
        // holds the password that was typed.
        assertEquals("13900000105", ((TextView) next.findViewById(R.id.etTel)).getText().toString());
        assertEquals("secret105", cloud.user("13900000105").password);
    }

    @Test
    public void registerWithAWrongSmsCodeIsRefused() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fillRegistration(register, "13900000106", "secret106");
        // Picks a code that differs from the real one: 000000, unless that is the real code, in
        // which case 111111.
        String wrong = cloud.smsCode("13900000106").equals("000000") ? "111111" : "000000";
        Jobs.type(register, R.id.etValidationCode, wrong);
        Jobs.tap(register, R.id.btnRegister);
        assertEquals("验证码错误", Jobs.toast());
        // A refused code leaves no account in the cloud and opens no next screen.
        assertNull(cloud.user("13900000106"));
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void resetAForgottenPasswordThenLogInWithIt() {
        cloud.addUser("13900000107", "forgotten");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Jobs.tap(login, R.id.btnForgetPass);
        ForgetPassActivity forget = (ForgetPassActivity) Jobs.next(login);
        Jobs.type(forget, R.id.etAccount, "13900000107");
        Jobs.tap(forget, R.id.btnSendValidationCode);
        Jobs.waitUntil(() -> cloud.smsCode("13900000107") != null);
        Jobs.type(forget, R.id.etValidationCode, cloud.smsCode("13900000107"));
        // btnGetPass serves both steps: it first submits the code, and once layoutStep2 is visible
        // the same button submits the new password.
        Jobs.tap(forget, R.id.btnGetPass);
        Jobs.waitUntil(() -> forget.findViewById(R.id.layoutStep2).getVisibility() == View.VISIBLE);
        Jobs.type(forget, R.id.etNewPass, "remembered");
        Jobs.type(forget, R.id.etConfirmNewPass, "remembered");
        Jobs.tap(forget, R.id.btnGetPass);
        // The reset hands back to a login screen with the account filled in, and the new password
        // logs in to a loaded home screen.
        Activity again = Jobs.next(forget);
        assertEquals("13900000107", ((TextView) again.findViewById(R.id.etTel)).getText().toString());
        Jobs.type(again, R.id.etPassword, "remembered");
        Jobs.tap(again, R.id.btnLogin);
        loaded((MainActivity) Jobs.next(again), "13900000107");
    }

    @Test
    public void changePasswordNeedsSixCharactersTwice() {
        UserActivity user = userScreen(logIn("13900000108", "secret108"));
        Jobs.tap(user, R.id.btnEditPass);
        // dialog polls until a dialog holding edit_oldpass is shown; the three edits are then set
        // directly on its text views.
        Dialog dialog = dialog(R.id.edit_oldpass, null);
        type(dialog, R.id.edit_oldpass, "secret108");
        type(dialog, R.id.edit_newpass, "short");
        type(dialog, R.id.edit_enturepass, "short");
        tap(dialog, R.id.btnMAlertPositive);
        // short has five characters, so the new-password field gets the length error. The same
        // dialog is then filled again with longer108, which has nine.
        assertEquals(user.getString(R.string.password_length_incorrect),
                ((TextView) dialog.findViewById(R.id.edit_newpass)).getError().toString());
        type(dialog, R.id.edit_newpass, "longer108");
        type(dialog, R.id.edit_enturepass, "longer108");
        tap(dialog, R.id.btnMAlertPositive);
        // The accepted change sends the user to the login screen, and the cloud stores the new
        // password.
        assertTrue(Jobs.next(user) instanceof LoginActivity);
        assertEquals("longer108", cloud.user("13900000108").password);
    }

    @Test
    public void editNicknameSexAndEmail() {
        UserActivity user = userScreen(logIn("13900000109", "secret109"));
        Jobs.tap(user, R.id.btnUserinfo);
        UserInfoActivity info = (UserInfoActivity) Jobs.next(user);
        Jobs.tap(info, R.id.User_nick);
        Dialog dialog = dialog(R.id.btn_editename, null);
        type(dialog, R.id.btn_editename, "Lin");
        tap(dialog, R.id.btnMAlertPositive);
        // Each edit is confirmed on the cloud's record before the next dialog is opened.
        Jobs.waitUntil(() -> "Lin".equals(cloud.user("13900000109").name));
        Jobs.tap(info, R.id.User_sex);
        dialog = dialog(R.id.user_sex, null);
        ((Spinner) dialog.findViewById(R.id.user_sex)).setSelection(1);
        tap(dialog, R.id.btnMAlertPositive);
        Jobs.waitUntil(() -> "女".equals(cloud.user("13900000109").sex));
        Jobs.tap(info, R.id.User_email);
        dialog = dialog(R.id.btn_newpass, null);
        type(dialog, R.id.btn_newpass, "lin@example.com");
        ShadowToast.reset();
        tap(dialog, R.id.btnMAlertPositive);
        // the app's own answer to this edit (the sex edit's answer, with the same toast, can come after the reset)
        Jobs.waitUntil(() -> "lin@example.com".equals(UserManager.getUserManager().getCurrentUser().email));
        assertEquals("修改成功", Jobs.toast());
        assertEquals("lin@example.com", cloud.user("13900000109").email);
        // After the three edits, the info screen's labels and the account screen's tvName all show
        // the new values.
        assertEquals("Lin", info.tv_nick.getText().toString());
        assertEquals("女", info.tv_sex.getText().toString());
        assertEquals("Lin", ((TextView) user.findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void editTheAvatarCroppedFromAGalleryPicture() throws Exception {
        UserActivity user = userScreen(logIn("13900000110", "secret110"));
        // The head id before the edit; the wait below ends only when the cloud holds a different
        // one.
        String before = cloud.user("13900000110").headId;
        Jobs.tap(user, R.id.btnUserinfo);
        UserInfoActivity info = (UserInfoActivity) Jobs.next(user);
        Jobs.tap(info, R.id.User_img);
        // The gallery button starts a picker for a result. The test answers it with a 640 by 480
        // picture written to a file, whose URI goes back in the result intent.
        tap(dialog(R.id.btn_gallery, null), R.id.btn_gallery);
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 80, 40));
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture(photo, "photo.jpg")));
        ClipActvity clip = (ClipActvity) Jobs.next(info);
        // OK is tapped only once the crop view shows a drawable.
        Jobs.waitUntil(() -> clip.srcPic.getDrawable() != null);
        Jobs.tap(clip, R.id.btn_ok);
        Jobs.waitUntil(() -> !before.equals(cloud.user("13900000110").headId));
        // The upload is found under Public/img/header/ plus the new head id. Its first two bytes,
        // 0xFF 0xD8, are the JPEG start-of-image marker.
        byte[] stored = cloud.files.get("Public/img/header/" + cloud.user("13900000110").headId);
        assertEquals((byte) 0xFF, stored[0]);
        assertEquals((byte) 0xD8, stored[1]);
        assertEquals(info.getString(R.string.edit_success), Jobs.toast());
    }

    @Test
    public void myQrCardShowsTheUsersQrId() throws Exception {
        UserActivity user = userScreen(logIn("13900000111", "secret111"));
        Jobs.tap(user, R.id.btnMyCard);
        ImageView card = (ImageView) dialog(R.id.iv_mycard, null).findViewById(R.id.iv_mycard);
        // The card's bitmap is decoded with ZXing, and its text must be exactly the userinfo form
        // carrying the cloud's qr_id for this user.
        assertEquals("{type:userinfo,qr_id:" + cloud.user("13900000111").qrId + "}",
                readQr(((BitmapDrawable) card.getDrawable()).getBitmap()));
    }

    @Test
    public void logOutOpensTheLoginScreen() {
        MainActivity home = logIn("13900000112", "secret112");
        Jobs.tap(home, R.id.ivHead);
        // The drawer's head picture starts UserActivity for a result. The test starts that
        // activity itself, then later feeds its result code back to home as the system would.
        ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        UserActivity user = (UserActivity) Jobs.start(opened.intent);
        Jobs.tap(user, R.id.btnLogout);
        assertTrue(user.isFinishing());
        assertNull(UserManager.getUserManager().getCurrentUser());
        shadowOf(home).receiveResult(opened.intent, shadowOf(user).getResultCode(), null);
        assertTrue(Jobs.next(home) instanceof LoginActivity);
        // After logout the saved cookie reads back as the empty string.
        assertEquals("", SPManager.getSPManager().getCookie(home));
    }

    @Test
    public void aLoginElsewhereSignsTheAppOut() throws Exception {
        // A second MQTT client connects to the broker named by the jishismart.mqtt property.
        MqttClient watcher = new MqttClient(System.getProperty("jishismart.mqtt"), "watcher", new MemoryPersistence());
        watcher.connect();
        AtomicBoolean online = new AtomicBoolean();
        // addUser returns the new user, whose uid completes the topic; any message on it sets
        // online.
        watcher.subscribe("2017/user/" + cloud.addUser("13900000113", "secret113").uid, (t, m) -> online.set(true));
        MainActivity home = logIn("13900000113", "secret113");
        Jobs.waitUntil(online::get); // the app is connected and listens on its user topic
        watcher.disconnect();
        NetManager.getNetManager().login("13900000113", "secret113"); // another phone
        // The app shows a dialog titled 异地登录; confirming it clears the current user and the home
        // screen hands over to login.
        tap(dialog(R.id.btnMAlertPositive, "异地登录"), R.id.btnMAlertPositive);
        assertNull(UserManager.getUserManager().getCurrentUser());
        assertTrue(Jobs.next(home) instanceof LoginActivity);
    }

    @Test
    public void logInAnOttBoxByScanningItsQrCode() throws Exception {
        MainActivity home = logIn("13900000114", "secret114");
        // The box is stopped in finally, so a failing step does not leave it running for later
        // tests.
        OttStandIn box = OttStandIn.start("a1b2c3d4e5f6");
        try {
            Jobs.tap(home, R.id.ivPlus);
            ShadowPopupMenu.getLatestPopupMenu();
            android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // The plus menu's item with id 1 leads to the scanner; its click listener is called
            // directly, as a tap would.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
            ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
            ZxingActivity scanner = (ZxingActivity) Jobs.start(scan.intent);
            Jobs.tap(scanner, R.id.btnZxingAlbum);
            Intent album = shadowOf(scanner).getNextStartedActivityForResult().intent;
            // The QR picture is made from the box's own text and handed to the scanner as an album
            // pick. The scanner's result code and intent are then passed back to home.
            Bitmap code = CodeUtils.createImage(box.qrText(), 400, 400, null);
            shadowOf(scanner).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picture(code, "ott.png")));
            shadowOf(home).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
            tap(dialog(R.id.btnMAlertPositive, "登录OTT"), R.id.btnMAlertPositive); // use this account on the box
            Dialog naming = dialog(R.id.etOTTName, null);
            type(naming, R.id.etOTTName, "客厅盒子");
            tap(naming, R.id.btnMAlertPositive);
            // lastQrLogin is what the box received. A result of 1 and the current user's uid show
            // the box was logged in as this user, and the last OTT in the cloud carries the typed
            // name.
            Jobs.waitUntil(() -> box.lastQrLogin() != null);
            assertEquals(1, box.lastQrLogin().getInt("result"));
            assertEquals(UserManager.getUserManager().getCurrentUser().uid, box.lastQrLogin().getInt("uid"));
            assertEquals("客厅盒子", cloud.otts.get(cloud.otts.size() - 1).name);
        } finally {
            box.stop();
        }
    }

    /* ---------------- a phone user's steps ---------------- */

    /** Logs in from the login screen (creating the account in the cloud if new); returns the home screen. */
    private MainActivity logIn(String phone, String password) {
        // The account is created only when it is missing, so a test can add the user first with
        // its own settings.
        if (cloud.user(phone) == null) {
            cloud.addUser(phone, password);
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Jobs.type(login, R.id.etTel, phone);
        Jobs.type(login, R.id.etPassword, password);
        Jobs.tap(login, R.id.btnLogin);
        return loaded((MainActivity) Jobs.next(login), phone);
    }

    /** Waits for the home screen to finish loading the user (its head picture is fetched and kept last). */
    private static MainActivity loaded(MainActivity home, String phone) {
        // Polls for a file in the app's private files directory named after the phone.
        Jobs.waitUntil(() -> home.getFileStreamPath(phone).exists());
        return home;
    }

    /** The account screen, opened from the head picture in the home screen's drawer. */
    private static UserActivity userScreen(MainActivity home) {
        Jobs.tap(home, R.id.ivHead);
        return (UserActivity) Jobs.next(home);
    }

    /** Phone, password twice, then a tap on "send code" and a wait for the server's answer. */
    private void fillRegistration(RegisterActivity register, String phone, String password) {
        Jobs.type(register, R.id.etPhone, phone);
        Jobs.type(register, R.id.etPassword, password);
        Jobs.type(register, R.id.etConfirmPass, password);
        Jobs.tap(register, R.id.btnSendValidationCode);
        // The code-sent toast is checked and then cleared, so a later Jobs.toast compares the next
        // toast and not this one.
        assertEquals("验证码已发送", Jobs.toast());
        ShadowToast.reset();
    }

    /** Waits for a shown dialog holding view id (and titled title, when given) and returns it. */
    private static Dialog dialog(int id, String title) {
        Dialog[] found = new Dialog[1];
        // Every shown dialog is checked on each pass, and the last one that matches wins. The
        // title, when given, is read from the dialog's tvMAlertTitle.
        Jobs.waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView shownTitle = d.findViewById(R.id.tvMAlertTitle);
                if (d.isShowing() && d.findViewById(id) != null
                        && (title == null || title.equals(shownTitle.getText().toString()))) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        // Returns null when the field has no error, so a comparison with an expected message fails
        // as an assertion.
        return error == null ? null : error.toString();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private static void tap(Dialog dialog, int id) {
        // performClick returns false when the view has no click listener, so the assertion catches
        // a tap that did nothing. The wait on a condition that is already true follows every
        // action in these helpers.
        assertTrue(dialog.findViewById(id).performClick());
        Jobs.waitUntil(() -> true);
    }

    /** A picture file on the phone, as the gallery hands it out. */
    private static Uri picture(Bitmap bitmap, String name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file goes in the app's external cache directory. Names ending in .png are written as
        // PNG and any other name as JPEG, both at quality 90.
        File file = new File(context.getExternalCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    private static String readQr(Bitmap bitmap) throws Exception {
        // All pixels are copied into one array, with the stride equal to the width, for
        // RGBLuminanceSource. ZXing's decode throws NotFoundException when it finds no code.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }
}

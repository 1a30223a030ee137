/*
 * Drives the app's family features end to end under Robolectric, acting as a phone user who taps
 * and types through real screens while a cloud object records what the server side holds. Each
 * test seeds users, families, rooms and gateways into that cloud, logs in through the log-in
 * screen and walks the screens with the Jobs helpers. It then checks both the UI (rows, dialogs,
 * toasts, visibility) and the cloud records. Notices pushed over MQTT reach the app as dialogs,
 * and one test also listens on the broker directly. The helpers at the bottom share the
 * FamilyManager singleton and the static contacts cursor, and reset toasts before each dialog tap.
 */
package com.BRIRARO.jishismart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.view.Activity.AddGatewayActivity;
import com.BRIRARO.jishismart.view.Activity.FamilyActivity;
import com.BRIRARO.jishismart.view.Activity.FamilyInfoActivity;
import com.BRIRARO.jishismart.view.Activity.GatewayActivity;
import com.BRIRARO.jishismart.view.Activity.GatewayInfoActivity;
import com.BRIRARO.jishismart.view.Activity.LoginActivity;
import com.BRIRARO.jishismart.view.Activity.MessageActivity;
import com.BRIRARO.jishismart.view.MainActivity;
import com.BRIRARO.jishismart.widget.MProgressDialog;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.CloudServer;
import standin.GatewayStandIn;
import standin.Jobs;
import standin.Mosquitto;

/**
 * Assertions read two sides: cloud records for what the server kept, and FamilyManager or views
 * for what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyJobsTest {

    /**
     * Replaced before every test, so helpers such as cloudFamilyIds read only the current test's
     * seeded data.
     */
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        // Every user, family and gateway a test adds goes into the object set here, so this must
        // run before any test body.
        cloud = Jobs.servers();
    }

    /** Each test ends once its screens' loads are done (no progress dialog left up), so no late task blocks the next. */
    @After
    public void tearDown() {
        // waitUntil keeps polling until this returns true. Dismissed dialogs stay in
        // getShownDialogs, so only one that is an MProgressDialog and still showing holds the
        // wait.
        Jobs.waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof MProgressDialog && dialog.isShowing()) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void createFamilyWhileAddingGateway() {
        CloudServer.User user = cloud.addUser("13912000101", "pass12");
        MainActivity home = logIn(user);

        AddGatewayActivity add = (AddGatewayActivity) Jobs.start(new Intent(home, AddGatewayActivity.class)
                .putExtra("uuid", "gw12a").putExtra("mac", "12:00:00:00:01:01"));
        Jobs.type(add, R.id.etGatewayName, "Hall gateway");
        // Selecting this radio switches to typing a new family name; idling lets the click's view
        // change apply before the family name field is typed into.
        add.findViewById(R.id.rbInput).performClick();
        ShadowLooper.idleMainLooper();
        Jobs.type(add, R.id.etInputFamilyName, "New home 12");
        Jobs.tap(add, R.id.btnFirstAddGateway);
        // The add screen finishing marks the add request as done, so the cloud records below exist
        // by the time they are read.
        Jobs.waitUntil(add::isFinishing);
        // the new family's gateway list opens, and from it the added gateway's details
        GatewayActivity list = (GatewayActivity) Jobs.next(home);
        list.getPresenter().refreshGateway(); // the user pulls the list down, in case it opened after the gateways loaded
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity on the next
        // line still returns the same one.
        Jobs.waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals(GatewayInfoActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // The gateway record names the family it was put in, which ties the new family to this
        // add: typed name, the user as owner, made current, and shown first in the drawer.
        CloudServer.Family family = cloud.families.get(cloud.gateway("gw12a").familyId);
        assertEquals("New home 12", family.name);
        assertEquals(user.uid, family.ownerUid);
        assertEquals(family.id, FamilyManager.getFamilyManager().getCurrentFamily().id);
        assertEquals("New home 12", rowText(home.lvFamily, 0, R.id.tvFamily));
    }

    @Test
    public void switchFamilyFromDrawer() throws Exception {
        CloudServer.User user = cloud.addUser("13912000201", "pass12");
        cloud.addFamily(user, "First 12");
        CloudServer.Family second = cloud.addFamily(user, "Second 12");
        // The family's room is looked up by its default name and renamed, so the room title
        // checked later shows a name only this room has.
        cloud.room(second, "默认房间").name = "Attic 12";
        cloud.addGateway(second, "gw12b", "Attic gateway", "12:00:00:00:02:01");
        // Stopped in the finally block, so a failed assertion does not leave it running into the
        // next test.
        GatewayStandIn gateways = GatewayStandIn.start("gw12b");
        gateways.addScene("gw12b", "Night 12_1", new JSONArray());
        try {
            MainActivity home = logIn(user);

            // Row 1 is expected to be the second family; the next two lines check that the switch
            // made it current.
            clickRow(home.lvFamily, 1);
            FamilyModel current = FamilyManager.getFamilyManager().getCurrentFamily();
            assertEquals(second.id, current.id);
            // Rooms, gateways and scenes load after the switch without blocking the click, so all
            // three counts are awaited before any is read.
            Jobs.waitUntil(() -> current.rooms.size() == 1 && current.gateways.size() == 1 && current.scenes.size() == 1);
            TextView roomTitle = home.findViewById(R.id.tvRoomTitle);
            Jobs.waitUntil(() -> "Attic 12".equals(roomTitle.getText().toString()));
            assertEquals("Attic gateway", current.gateways.get(0).name);
            assertEquals("Night 12", current.scenes.get(0).name);
        } finally {
            gateways.stop();
        }
    }

    @Test
    public void listFamiliesAndMembersThenRenameOne() {
        CloudServer.User owner = cloud.addUser("13912000301", "pass12");
        CloudServer.Family family = cloud.addFamily(owner, "Home 12");
        cloud.addMember(family, cloud.addUser("13912000302", "pass12"));
        MainActivity home = logIn(owner);

        // Waits for two rows in the member list; row 1 then holds the added member's phone.
        FamilyInfoActivity info = openFamily(home, 1, 2);
        assertEquals("Home 12", ((TextView) info.findViewById(R.id.tvFamilyName)).getText().toString());
        assertEquals("13912000302", rowText(info.lvChild, 1, R.id.tvUsername));

        Jobs.tap(info, R.id.ivFamilyMenu);
        // Opens the name dialog from the family menu; its text field has the id etGatewayName, and
        // the new name goes there.
        tapInDialog(R.id.btnEditFamilyName);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.etGatewayName)).setText("Flat 12");
        tapInDialog(R.id.btnMAlertPositive);
        // tapIn reset the toasts just before the confirm tap, so this reads the toast that tap
        // produced.
        assertEquals(home.getString(R.string.edit_success), Jobs.toast());
        // The cloud keeps the Family object it returned, so the rename shows on this same
        // reference.
        assertEquals("Flat 12", family.name);
        assertEquals("Flat 12", ((TextView) info.findViewById(R.id.tvFamilyName)).getText().toString());
    }

    @Test
    public void inviteMemberPickedFromContacts() {
        CloudServer.User owner = cloud.addUser("13912000401", "pass12");
        CloudServer.Family family = cloud.addFamily(owner, "Home 12");
        CloudServer.User friend = cloud.addUser("13912000402", "pass12");
        // The number is given with spaces; the check further down expects the invite field to hold
        // it without them.
        contacts("Bob", "139 1200 0402");
        FamilyInfoActivity info = openFamily(logIn(owner), 1, 1);

        Jobs.tap(info, R.id.btnInvite);
        Activity invite = Jobs.next(info);
        // The single contact is clicked at position 1 of the contact list.
        clickRow((ListView) invite.findViewById(R.id.lvContact), 1);
        assertEquals("13912000402", ((TextView) invite.findViewById(R.id.etInviteUsername)).getText().toString());
        // Clears toasts from earlier screens so Jobs.toast() answers only for the invite tap.
        ShadowToast.reset();
        Jobs.tap(invite, R.id.btnInvite);
        assertEquals(invite.getString(R.string.invite_succeed), Jobs.toast());
        assertTrue(invite.isFinishing());
        // The newest invitation is the one this tap created; it must name this family and the
        // friend.
        CloudServer.Invitation invitation = cloud.invitations.get(cloud.invitations.size() - 1);
        assertEquals(family.id, invitation.familyId);
        assertEquals(friend.uid, invitation.uid);
    }

    @Test
    public void invitingAnUnknownOrJoinedPhoneShowsWhyNot() {
        CloudServer.User owner = cloud.addUser("13912000501", "pass12");
        CloudServer.Family family = cloud.addFamily(owner, "Home 12");
        cloud.addMember(family, cloud.addUser("13912000502", "pass12"));
        // With no arguments the cursor has no rows. Calling it still replaces any cursor a
        // previous test left in the static field.
        contacts();
        FamilyInfoActivity info = openFamily(logIn(owner), 1, 2);
        // The count before the attempts proves, at the end, that neither refused invite added an
        // invitation.
        int invitations = cloud.invitations.size();

        Jobs.tap(info, R.id.btnInvite);
        Activity invite = Jobs.next(info);
        Jobs.type(invite, R.id.etInviteUsername, "13912000599");
        ShadowToast.reset();
        Jobs.tap(invite, R.id.btnInvite);
        // Exact message text the app shows for a phone number with no account.
        assertEquals("该用户未注册", Jobs.toast());
        Jobs.type(invite, R.id.etInviteUsername, "13912000502");
        ShadowToast.reset();
        Jobs.tap(invite, R.id.btnInvite);
        // Exact message text for a phone number that already belongs to the family.
        assertEquals("该用户已是家庭成员", Jobs.toast());
        assertFalse(invite.isFinishing());
        assertEquals(invitations, cloud.invitations.size());
    }

    @Test
    public void acceptInvitationFromTheMqttDialog() {
        CloudServer.User owner = cloud.addUser("13912000601", "pass12");
        CloudServer.Family family = cloud.addFamily(owner, "Home 12");
        CloudServer.User friend = cloud.addUser("13912000602", "pass12");
        logIn(friend);

        // Called through NetManager in the friend's logged-in app process, acting for the owner;
        // the cloud then pushes the invitation to the friend's app.
        assertEquals("success", NetManager.getNetManager().invite(family.id, friend.phone)); // from the owner's phone
        // The dialog text carries the inviter's phone twice, then the family name in brackets.
        String text = "13912000601(13912000601)邀请您加入家庭(Home 12)";
        Jobs.waitUntil(() -> dialogWith(text) != null);
        tapIn(dialogWith(text), R.id.btnMAlertPositive);
        // Accepting makes the family appear in the app's list; the cloud membership is checked
        // after that wait.
        Jobs.waitUntil(() -> familyIds().contains(family.id));
        assertTrue(family.members.contains(friend.uid));
    }

    @Test
    public void denyingTheMqttInvitationClosesItsDialog() {
        CloudServer.User owner = cloud.addUser("13912000611", "pass12");
        CloudServer.Family family = cloud.addFamily(owner, "Home 12");
        CloudServer.User friend = cloud.addUser("13912000612", "pass12");
        logIn(friend);

        assertEquals("success", NetManager.getNetManager().invite(family.id, friend.phone)); // from the owner's phone
        String text = "13912000611(13912000611)邀请您加入家庭(Home 12)";
        Jobs.waitUntil(() -> dialogWith(text) != null);
        Dialog invitation = dialogWith(text);
        tapIn(invitation, R.id.btnMAlertNegative);
        // tapIn idled the main looper, so the dialog is already closed; the cloud's refusal
        // arrives later and is awaited on its own.
        assertFalse(invitation.isShowing());
        CloudServer.Invitation sent = cloud.invitations.get(cloud.invitations.size() - 1);
        // Status -1 is the value this test expects a refused invitation to carry.
        Jobs.waitUntil(() -> sent.status == -1);
    }

    @Test
    public void ownerRemovesMemberWhoIsToldOverMqtt() throws Exception {
        CloudServer.User owner = cloud.addUser("13912000701", "pass12");
        CloudServer.Family family = cloud.addFamily(owner, "Home 12");
        CloudServer.User member = cloud.addUser("13912000702", "pass12");
        cloud.addMember(family, member);
        BlockingQueue<String> told = new LinkedBlockingQueue<>();
        // A separate MQTT client plays the removed member's phone, so the notice can be read
        // without a second app.
        MqttClient memberPhone = new MqttClient(Mosquitto.start(), "member12", new MemoryPersistence());
        memberPhone.connect();
        // Each message on the member's user topic is decoded as UTF-8 and queued for the check
        // below.
        memberPhone.subscribe("2017/user/" + member.uid, (topic, message) -> told.add(new String(message.getPayload(), "UTF-8")));
        try {
            FamilyInfoActivity info = openFamily(logIn(owner), 1, 2);

            clickRow(info.lvChild, 1);
            // Clicking a member row asks for confirmation; the message names the member's phone
            // twice.
            tapIn(dialogWith("确定移除成员13912000702(13912000702)吗？"), R.id.btnMAlertPositive);
            assertEquals(info.getString(R.string.edit_success), Jobs.toast());
            Jobs.waitUntil(() -> info.lvChild.getAdapter().getCount() == 1);
            assertFalse(family.members.contains(member.uid));
            // Waits at most ten seconds for the notice sent to the member.
            JSONObject notice = new JSONObject(told.poll(10, TimeUnit.SECONDS));
            assertEquals(9004, notice.getInt("cmd"));
            assertEquals(family.id, notice.getInt("family_id"));
        } finally {
            // Runs even when an assertion fails, so the client's connection does not outlive the
            // test.
            memberPhone.disconnect();
            memberPhone.close();
        }
    }

    @Test
    public void transferFamilyThenLeaveIt() {
        CloudServer.User owner = cloud.addUser("13912000801", "pass12");
        CloudServer.Family family = cloud.addFamily(owner, "Home 12");
        CloudServer.User heir = cloud.addUser("13912000802", "pass12");
        cloud.addMember(family, heir);
        MainActivity home = logIn(owner);
        FamilyInfoActivity info = openFamily(home, 1, 2);

        // the transfer entry shows after ten taps on the family header and the manager password
        for (int i = 0; i < 10; i++) {
            Jobs.tap(info, R.id.family_ll);
        }
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.etManagerPw)).setText("1008611");
        tapInDialog(R.id.btnMAlertPositive);
        Jobs.tap(info, R.id.ivFamilyMenu);
        tapInDialog(R.id.btnTransferFamily);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.etPhone)).setText(heir.phone);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.etEnsurePhone)).setText(heir.phone);
        tapInDialog(R.id.btnMAlertPositive);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // the confirmation counts down first
        tapInDialog(R.id.btnMAlertPositive);
        assertEquals("转让成功", Jobs.toast());
        assertEquals(heir.uid, family.ownerUid);
        // After the transfer the former owner keeps the family but no longer owns it, so
        // isMyFamily turns false.
        Jobs.waitUntil(() -> info.isFinishing() && familyIds().contains(family.id)
                && !FamilyManager.getFamilyManager().getFamily(family.id).isMyFamily);

        // The same family, now opened at row 2 of the family list.
        FamilyInfoActivity joined = openFamily(home, 2, 2);
        // The exit button is expected to show for a member who is not the owner.
        assertEquals(View.VISIBLE, joined.findViewById(R.id.btnExitFamily).getVisibility());
        Jobs.tap(joined, R.id.btnExitFamily);
        tapInDialog(R.id.btnMAlertPositive);
        Jobs.waitUntil(joined::isFinishing);
        assertFalse(family.members.contains(owner.uid));
        // Leaving takes the family out of the app's list too, not only out of the cloud's members.
        Jobs.waitUntil(() -> !familyIds().contains(family.id));
    }

    @Test
    public void memberWhoIsNotTheOwnerCannotRemoveOrInvite() {
        CloudServer.User owner = cloud.addUser("13912000901", "pass12");
        CloudServer.Family family = cloud.addFamily(owner, "Home 12");
        CloudServer.User member = cloud.addUser("13912000902", "pass12");
        cloud.addMember(family, member);
        cloud.addMember(family, cloud.addUser("13912000903", "pass12"));
        // The member opens the family from row 2 and sees three member rows.
        FamilyInfoActivity info = openFamily(logIn(member), 2, 3);
        // The latest dialog is kept so the assertion below can prove the row click opened none.
        Dialog before = ShadowDialog.getLatestDialog();

        clickRow(info.lvChild, 2);
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, info.findViewById(R.id.btnInvite).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.ivFamilyMenu).getVisibility());
        // Still the two added users: the blocked click removed nobody.
        assertEquals(2, family.members.size());
    }

    @Test
    public void messageCentreListsInvitationsAndRemovalsAndDeletesOne() {
        CloudServer.User owner = cloud.addUser("13912001001", "pass12");
        CloudServer.Family left = cloud.addFamily(owner, "Old home 12");
        CloudServer.Family other = cloud.addFamily(owner, "Beach 12");
        CloudServer.User user = cloud.addUser("13912001002", "pass12");
        cloud.addMember(left, user);
        MainActivity home = logIn(user);
        // from the owner's phone: the user is removed from one family and invited to another
        assertEquals("success", NetManager.getNetManager().removeChildren(left.id, user.uid));
        // The removed family was the user's only one, so the app's family list must empty as well.
        Jobs.waitUntil(() -> dialogWith("您被移出了[Old home 12]") != null && familyIds().isEmpty());
        assertEquals("success", NetManager.getNetManager().invite(other.id, user.phone));
        Jobs.waitUntil(() -> dialogWith("13912001001(13912001001)邀请您加入家庭(Beach 12)") != null);

        Jobs.tap(home, R.id.btnMessage);
        MessageActivity messages = (MessageActivity) Jobs.next(home);
        ListView list = messages.findViewById(R.id.lvPullable);
        // Two messages are expected: the invitation at row 0 and the removal at row 1.
        Jobs.waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("您已经被移出家庭[Old home 12]", rowText(list, 1, R.id.tvRemoveFamily));

        clickRow(list, 0);
        // Refusing from the message centre sets the invitation's cloud status and relabels its
        // row; both are awaited together.
        tapInDialog(R.id.btnMAlertNegative);
        CloudServer.Invitation invitation = cloud.invitations.get(cloud.invitations.size() - 1);
        Jobs.waitUntil(() -> invitation.status == -1
                && messages.getString(R.string.message_refuse).equals(rowText(list, 0, R.id.message_statu)));
        clickRow(list, 1);
        // Confirming deletes the removal message: one row left, and no cloud removal message for
        // this user.
        tapInDialog(R.id.btnMAlertPositive);
        assertEquals(messages.getString(R.string.operate_success), Jobs.toast());
        assertEquals(1, list.getAdapter().getCount());
        for (CloudServer.RemoveMessage message : cloud.removeMessages) {
            assertNotEquals(user.uid, message.uid);
        }
    }

    /* ---------------- a phone user's steps ---------------- */

    /** Logs the user in from the log-in screen and waits until the home screen has their families. */
    private MainActivity logIn(CloudServer.User user) {
        // setup() takes the log-in screen through create, start and resume, so its views are ready
        // to type into.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Jobs.type(login, R.id.etTel, user.phone);
        Jobs.type(login, R.id.etPassword, user.password);
        Jobs.tap(login, R.id.btnLogin);
        // The activity the log-in screen started is taken as the home screen.
        MainActivity home = (MainActivity) Jobs.next(login);
        // List equality compares order, so the app must hold the user's families in the same
        // owned-first order cloudFamilyIds builds.
        Jobs.waitUntil(() -> familyIds().equals(cloudFamilyIds(user)));
        return home;
    }

    /** Drawer → manage → families → the family at that row (after the section titles), waiting for its member rows (title included). */
    private static FamilyInfoActivity openFamily(MainActivity home, int row, int members) {
        // Manage, then families, then one family; Jobs.next takes the activity each screen
        // started.
        Jobs.tap(home, R.id.btnManage);
        Activity manage = Jobs.next(home);
        Jobs.tap(manage, R.id.btnManageFamily);
        FamilyActivity families = (FamilyActivity) Jobs.next(manage);
        clickRow(families.lvFamily, row);
        FamilyInfoActivity info = (FamilyInfoActivity) Jobs.next(families);
        // Member rows load after the screen opens, so the count is awaited before the screen is
        // returned.
        Jobs.waitUntil(() -> info.lvChild.getAdapter().getCount() == members);
        return info;
    }

    /** The phone's address book holds these contacts: name, number, name, number, ... */
    private static void contacts(String... nameNumbers) {
        // The two columns are the display name and number of the ContactsContract phone data kind.
        MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER});
        // The bound i + 1 < length drops a trailing name that has no number after it; zero
        // arguments leave the cursor empty.
        for (int i = 0; i + 1 < nameNumbers.length; i += 2) {
            cursor.addRow(new Object[]{nameNumbers[i], nameNumbers[i + 1]});
        }
        // Set before the provider is registered. Each query reads this static field, so the latest
        // call wins across tests.
        Contacts.cursor = cursor;
        // Registering under ContactsContract.AUTHORITY routes resolver queries for contacts to the
        // Contacts class.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** The phone's contacts provider, answering with the rows contacts() set. */
    public static class Contacts extends ContentProvider {
        /**
         * Shared by every instance and written only by contacts().
         */
        static Cursor cursor;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Ignores the uri, projection and selection; every query gets the same cursor, and
            // null until contacts() has run.
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not stored; nothing here changes the rows contacts() set.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Ids in the order FamilyManager's familyList holds them, so callers can compare order as well
     * as membership.
     */
    private static List<Integer> familyIds() {
        List<Integer> ids = new ArrayList<>();
        for (FamilyModel family : FamilyManager.getFamilyManager().familyList) {
            ids.add(family.id);
        }
        return ids;
    }

    /** The user's families as the cloud lists them: owned ones first. */
    private List<Integer> cloudFamilyIds(CloudServer.User user) {
        // Two lists, so owned families come first and joined ones follow in one result.
        List<Integer> owned = new ArrayList<>(), joined = new ArrayList<>();
        for (CloudServer.Family family : cloud.families.values()) {
            if (family.ownerUid == user.uid) {
                owned.add(family.id);
            } else if (family.members.contains(user.uid)) {
                joined.add(family.id);
            }
        }
        owned.addAll(joined);
        return owned;
    }

    private static String rowText(ListView list, int position, int id) {
        // A null convertView makes the adapter build a fresh row from its current data, so rows
        // never laid out on screen can still be read.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void clickRow(ListView list, int position) {
        // The row's position is passed as the id too; idling afterwards runs what the click
        // listener posted, such as a dialog or a started activity.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** The showing dialog with this message, or null. */
    private static Dialog dialogWith(String message) {
        // Dismissed dialogs stay listed, so isShowing is checked; dialogs without a message view
        // give null text and are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(R.id.tvMAlertMessage);
            if (dialog.isShowing() && text != null && message.equals(text.getText().toString())) {
                return dialog;
            }
        }
        return null;
    }

    private static void tapInDialog(int id) {
        // Taps in the dialog shown last, which after a tap that opens one is that new dialog.
        tapIn(ShadowDialog.getLatestDialog(), id);
    }

    private static void tapIn(Dialog dialog, int id) {
        ShadowToast.reset(); // Jobs.toast() then answers what this tap shows
        // performClick returns false when the view has no click listener, so a dead button fails
        // the test here.
        assertTrue(dialog.findViewById(id).performClick());
        ShadowLooper.idleMainLooper();
    }
}

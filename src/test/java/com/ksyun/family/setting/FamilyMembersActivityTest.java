/*
 * Tests the family member list screen against ServerRule. Members are added and edited through the
 * MemberActivity form, invited by starting the SMS app, and the outcome is tracked through the
 * fake Phone provider and SentSmsReceiver. Other tests cover row actions from a popup, removing
 * oneself, which leads to LoginSelectActivity, and the cached list with the guide mask. Helpers
 * fill the form, tap rows, count rows, deliver SMS results and read the latest dialog; open, click
 * and press come from SettingActivityTest.
 */
package com.ksyun.family.setting;

import static com.ksyun.family.setting.SettingActivityTest.click;
import static com.ksyun.family.setting.SettingActivityTest.open;
import static com.ksyun.family.setting.SettingActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.sybedor.android.utils.PreferenceStore;

import com.ksyun.family.AccountStore;
import com.ksyun.family.LoginSelectActivity;
import com.ksyun.family.MemberActivity;
import com.ksyun.family.R;
import com.ksyun.family.ServerRule;
import com.ksyun.family.sms.SentSmsReceiver;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FamilyMembersActivityTest {

    static final String ME = "13800000001", DAD = "13800000002";

    @Rule
    public ServerRule server = new ServerRule();

    /** The phone's SMS store as the SMS app fills it, and the media scanner; Robolectric has neither. */
    public static class Phone extends ContentProvider {
        /**
         * Each insert adds a row with an id one past the count, the given address and body, date 0
         * and fixed status and type values.
         */
        final MatrixCursor outbox = new MatrixCursor(new String[] {"_id", "address", "body", "date", "status", "type"});

        @Override public boolean onCreate() { return true; }
        /**
         * The same cursor is returned to every caller, so its position is set back to before the
         * first row; selection and sort are ignored.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { outbox.moveToPosition(-1); return outbox; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public Uri insert(Uri u, ContentValues v) {
            outbox.addRow(new Object[] {outbox.getCount() + 1, v.get("address"), v.get("body"), 0L, -1L, 4L});
            // The change notification lets observers of this URI react, as they would to the SMS
            // app writing a row.
            getContext().getContentResolver().notifyChange(u, null);
            return u;
        }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            // Answers any call by wrapping arg as a file Uri under EXTRA_STREAM.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
    }

    /** The member form, filled and sent; returns its result. */
    static Intent fill(Intent form, String appellation, String phone) {
        // The form is built from the list's own intent, so the same helper serves adding and
        // editing.
        MemberActivity f = Robolectric.buildActivity(MemberActivity.class, form).setup().get();
        ((EditText) f.findViewById(R.id.appellation)).setText(appellation);
        ((EditText) f.findViewById(R.id.phone)).setText(phone);
        click(f, R.id.next);
        // The list receives this intent through receiveResult in the tests.
        return shadowOf(f).getResultIntent();
    }

    /** Taps a row, then an action of its popup. */
    static void tap(FamilyMembersActivity m, int row, int action) {
        ((ListView) m.findViewById(R.id.members)).getChildAt(row).performClick();
        // The row click opens the popup, whose action view is clicked; idling the looper then runs
        // any work the action posted.
        m.popupWindow.getContentView().findViewById(action).performClick();
        ShadowLooper.idleMainLooper();
    }

    static int rows(FamilyMembersActivity m) {
        return ((ListView) m.findViewById(R.id.members)).getAdapter().getCount();
    }

    /** The SMS-sent result as the host delivers it (a plain broadcast carries RESULT_OK on Android, 0 on Robolectric). */
    static void smsResult(int code) {
        // The ordered broadcast carries code as its initial result code, standing for the outcome
        // the host would report.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(SentSmsReceiver.sentSmsAction), null, null, null, code, null, null);
        ShadowLooper.idleMainLooper();
    }

    static String dialogText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Add a member with the form, invite by SMS with the family's text, the SMS leaves, delete the member. */
    @Test
    public void addInviteAndDeleteMember() throws Exception {
        server.signUp(ME, "Tom");
        // A stored token and message list for DAD let the delete step show that both are removed.
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication(), DAD).edit().putString("token", "t").putString("msgs_json", "[]").commit();
        FamilyMembersActivity m = open(FamilyMembersActivity.class);
        // The list starts with one row, the signed-up user.
        ServerRule.await(() -> rows(m) == 1);
        click(m, R.id.btn_right);
        // peek leaves the intent queued, so the next line can take it.
        assertEquals(3001, shadowOf(m).peekNextStartedActivityForResult().requestCode);
        Intent form = shadowOf(m).getNextStartedActivity();
        shadowOf(m).receiveResult(form, Activity.RESULT_OK, fill(form, "Dad", DAD));
        ServerRule.await(() -> rows(m) == 2);
        // Adding the member starts the SMS app with an smsto URI for the new number and the
        // invitation text.
        Intent sms = shadowOf(m).getNextStartedActivity();
        assertEquals("smsto:" + DAD + ";", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("Mum invites you to Tom's family album."));

        Robolectric.setupContentProvider(Phone.class, "sms");
        ContentValues row = new ContentValues();
        row.put("address", DAD);
        row.put("body", sms.getStringExtra("sms_body"));
        m.getContentResolver().insert(Uri.parse("content://sms/outbox"), row);
        ShadowLooper.idleMainLooper();
        m.getContentResolver().notifyChange(Uri.parse("content://sms/"), null);
        ShadowLooper.idleMainLooper();
        assertEquals(SentSmsReceiver.sentSmsAction, shadowOf(m.getApplication()).getBroadcastIntents().get(0).getAction());
        assertEquals(1, shadowOf(m.getApplication()).getBroadcastIntents().stream().filter(i -> SentSmsReceiver.sentSmsAction.equals(i.getAction())).count());
        smsResult(Activity.RESULT_OK);
        assertEquals(m.getString(R.string.send_sms_msg), dialogText());

        // Deleting row 1 removes the member on the server and DAD's local token and messages.
        tap(m, 1, R.id.delete);
        ServerRule.await(() -> rows(m) == 1);
        AccountStore store = new AccountStore(m);
        assertEquals(1, server.post("family/members", "token", store.getToken(), "familyId", store.getFamilyId()).getJSONArray("data").length());
        assertNull(store.getToken(DAD));
        assertNull(PreferenceStore.getInstance(m, DAD).getString("msgs_json", null));
    }

    /** Inviting yourself, editing a name (no SMS) and a phone (invited), a failed SMS, deleting yourself after the confirm. */
    @Test
    public void rowActions() throws Exception {
        JSONObject me = server.signUp(ME, "Tom");
        String token = me.getString("token"), family = me.getJSONArray("familyIds").getString(0);
        // The second member is saved straight on the server, so the list opens with two rows.
        server.post("family/members/save", "token", token, "familyId", family,
                "members", "[{\"id\":0,\"role\":0,\"appellation\":\"Dad\",\"mobile\":\"" + DAD + "\"}]");
        FamilyMembersActivity m = open(FamilyMembersActivity.class);
        ServerRule.await(() -> rows(m) == 2);
        tap(m, 0, R.id.invite);
        assertEquals(m.getString(R.string.msg_can_not_invite_self), ServerRule.toast());
        // Inviting one's own row only shows a toast and starts nothing.
        assertNull(shadowOf(m).getNextStartedActivity());

        tap(m, 1, R.id.edit);
        Intent edit = shadowOf(m).getNextStartedActivity();
        shadowOf(m).receiveResult(edit, Activity.RESULT_OK, fill(edit, "Papa", DAD));
        // A change of name alone is sent as modify_member and starts no SMS, as the null start
        // below shows.
        ServerRule.await(() -> server.console().contains("\"modify_member\"") && rows(m) == 2);
        assertTrue(server.post("family/members", "token", token, "familyId", family).toString().contains("UGFwYQ=="));
        assertNull(shadowOf(m).getNextStartedActivity());
        tap(m, 1, R.id.edit);
        edit = shadowOf(m).getNextStartedActivity();
        // A new phone number triggers an invitation to that number.
        shadowOf(m).receiveResult(edit, Activity.RESULT_OK, fill(edit, "Papa", "13800000003"));
        assertEquals("smsto:13800000003;", ServerRule.started().getDataString());
        // A failed SMS result shows the failure dialog.
        smsResult(SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals(m.getString(R.string.msg_send_sms_fail), dialogText());

        tap(m, 0, R.id.delete);
        assertEquals(m.getString(R.string.msg_delete_self), dialogText());
        press(DialogInterface.BUTTON_NEGATIVE);
        tap(m, 0, R.id.delete);
        // Deleting oneself needs the confirm; the negative button cancels, the positive one
        // removes the user, opens LoginSelectActivity, and the server then answers with error code
        // 550.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginSelectActivity.class.getName(), ServerRule.started().getComponent().getClassName());
        assertEquals(550, server.post("family/members", "token", token, "familyId", family).getJSONObject("data").getInt("errorCode"));
    }

    /** The cached list shows at once, the server's a second later; the guide mask with one member leads on. */
    @Test
    public void cachedListAndGuideMask() throws Exception {
        server.signUp(ME, "Tom");
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication(), ME).edit().putString("members_json",
                "{\"result\":\"ok\",\"data\":[{\"id\":1,\"appellation\":\"TXVt\",\"mobile\":\"" + ME + "\"},{\"id\":9,\"appellation\":\"RGFk\",\"mobile\":\"" + DAD + "\"}]}").commit();
        // The cached members_json shows two rows as soon as the screen opens, before any server
        // reply.
        FamilyMembersActivity cached = open(FamilyMembersActivity.class);
        assertEquals(2, rows(cached));
        assertEquals(View.GONE, cached.maskView.getVisibility());
        // After one second the server's list, holding only the user, replaces the cached one.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ServerRule.await(() -> rows(cached) == 1);

        FamilyMembersActivity m = open(FamilyMembersActivity.class);
        m.maskView.performClick();
        // Clicking the mask starts the add-member form with request code 3001.
        assertEquals(3001, shadowOf(m).getNextStartedActivityForResult().requestCode);
        new AccountStore(m).setAppellation("");
        m = open(FamilyMembersActivity.class);
        // With an empty appellation the mask shows at once; back hides it, and a click on it then
        // starts AddMyInfoActivity with request code 3003.
        assertEquals(View.VISIBLE, m.maskView.getVisibility());
        m.onBackPressed();
        assertEquals(View.GONE, m.maskView.getVisibility());
        m.maskView.performClick();
        ShadowActivity.IntentForResult next = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(AddMyInfoActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(3003, next.requestCode);
    }
}

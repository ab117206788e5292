/*
 * Drives the family setup screens end to end under Robolectric against the ServerRule back end.
 * FamilyInitActivity creates the family, InviteMemberActivity collects phones for preset relatives
 * and for extra members added through MemberActivity, and the invitations go out through the SMS
 * app. Each screen is built by hand from the intent the previous one started. Results from forms
 * and contact picks are fed back with receiveResult, so the order of calls follows the app's own
 * flow. The server's state is checked afterwards by posting to its family endpoints.
 */
package com.ksyun.family;

import static com.ksyun.family.ServerRule.await;
import static com.ksyun.family.ServerRule.started;
import static com.ksyun.family.ServerRule.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ksyun.family.babymsg.BabyMessageListActivity;
import com.ksyun.family.sms.SentSmsReceiver;
import com.ksyun.family.util.Base64Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FamilyInitActivityTest {

    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Robolectric's application, used for string lookups and for the shadow that records started
     * activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The baby's details create the family; the father's parents are invited by a typed phone and
     * a picked contact, an aunt through the member form; the SMS app opens with the server's
     * invitation, and once it has sent, the message list.
     */
    @Test
    public void createFamilyAndInvite() throws Exception {
        // The login reply supplies the token and first family id that the server checks at the end
        // use.
        JSONObject login = server.signUp("13900000070", null);
        // Contacts queries go to HostProviders, so picking contact 72 yields "+86 139 0000 0072",
        // which the screens reduce to 13900000072 as the assertions show.
        Robolectric.setupContentProvider(LaunchTest.HostProviders.class, ContactsContract.AUTHORITY);
        FamilyInitActivity init = Robolectric.buildActivity(FamilyInitActivity.class).setup().get();
        // With the baby field empty, next is refused with a toast.
        init.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.msg_input_baby_name), toast());
        ((RadioGroup) init.findViewById(R.id.role)).check(R.id.father);
        ((RadioGroup) init.findViewById(R.id.gender)).check(R.id.female);
        ((EditText) init.findViewById(R.id.baby)).setText("Bao");
        // With role father, the next screen gets ParentRole.FATHER as extra_role, and its first
        // preset row is grandpa.
        init.findViewById(R.id.next).performClick();
        Intent next = started();
        assertEquals(ParentRole.FATHER, next.getSerializableExtra("extra_role"));

        InviteMemberActivity invite = Robolectric.buildActivity(InviteMemberActivity.class, next).setup().get();
        ListView rows = invite.findViewById(R.id.members);
        assertEquals(app.getString(R.string.grandpa), ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // No phone has been entered yet, so next is refused.
        invite.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.msg_no_send_member), toast());
        ((EditText) rows.getChildAt(0).findViewById(R.id.phone)).setText("13900000071");
        // Row 1 gets its number from a contact pick rather than typing; plus starts the pick for a
        // result.
        rows.getChildAt(1).findViewById(R.id.plus).performClick();
        pickContact(invite, 72);
        assertEquals("13900000072", invite.members.get(1).getPhone());

        // The aunt is added through MemberActivity, started for a result; the form's reply is
        // handed back to the invite screen with receiveResult.
        invite.findViewById(R.id.add).performClick();
        Intent add = shadowOf(invite).getNextStartedActivityForResult().intent;
        MemberActivity form = Robolectric.buildActivity(MemberActivity.class, add).setup().get();
        ((EditText) form.findViewById(R.id.appellation)).setText("Aunt");
        form.findViewById(R.id.plus).performClick();
        pickContact(form, 77);
        form.findViewById(R.id.next).performClick();
        // A new member with a phone comes back flagged for invitation.
        assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("extra_need_invite", false));
        shadowOf(invite).receiveResult(add, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

        // Clears the pick and form starts so the next intent read is the SMS one.
        shadowOf(app).clearNextStartedActivities();
        invite.findViewById(R.id.next).performClick();
        Intent sms = started();
        // All three phones, the typed one, the picked one and then the aunt's, each followed by a
        // semicolon.
        assertEquals("smsto:13900000071;13900000072;13900000077;", sms.getDataString());
        // The server keeps the invitation Base64-encoded; once decoded it must match the SMS body
        // exactly.
        String invitation = Base64Utils.decodeBase64(server.post("family/info", "token", login.getString("token"),
                "familyId", login.getJSONArray("familyIds").getString(0)).getJSONObject("data").getString("sms"));
        assertTrue(invitation, invitation.startsWith(app.getString(R.string.father) + " invites you to Bao's"));
        assertEquals(invitation, sms.getStringExtra("sms_body"));
        // Four members: the creating parent plus the three invited.
        assertEquals(4, server.post("family/members", "token", login.getString("token"),
                "familyId", login.getJSONArray("familyIds").getString(0)).getJSONArray("data").length());

        // Reports the SMS as sent with RESULT_OK through an ordered broadcast, then waits until
        // the latest dialog is no longer a ProgressDialog before reading the confirmation.
        app.sendOrderedBroadcast(new Intent(SentSmsReceiver.sentSmsAction), null, null, null, Activity.RESULT_OK, null, null);
        await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.send_sms_msg), shadowOf(sent).getMessage());
        sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(BabyMessageListActivity.class.getName(), started().getComponent().getClassName());
    }

    /**
     * Invite: the mother's side by default, a wrong phone refused; a phone in one row invites that
     * member only; skip goes to the list. Member form: the checks; editing keeps the member's id
     * and an unchanged phone needs no invite.
     */
    @Test
    public void inviteAndMemberFormRules() throws Exception {
        JSONObject login = server.signUp("13900000073", "Bao");
        // MATHER selects the mother's side, so the first row is the maternal grandpa.
        InviteMemberActivity invite = Robolectric.buildActivity(InviteMemberActivity.class,
                new Intent(app, InviteMemberActivity.class).putExtra("extra_role", ParentRole.MATHER)).setup().get();
        assertEquals(app.getString(R.string.maternal_grandpa), invite.members.get(0).getAppellation());
        // Seven digits are refused as a phone.
        invite.members.get(0).setPhone("1390000");
        invite.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.msg_input_correct_phone_num), toast());
        invite.members.get(0).setPhone("13900000075");
        invite.findViewById(R.id.next).performClick();
        // Only the row with a phone is invited.
        assertEquals("smsto:13900000075;", started().getDataString());
        JSONArray members = server.post("family/members", "token", login.getString("token"),
                "familyId", login.getJSONArray("familyIds").getString(0)).getJSONArray("data");
        // Two members: the account holder and the one invited.
        assertEquals(2, members.length());
        assertEquals("13900000075", members.getJSONObject(1).getString("mobile"));
        // Appellations are stored Base64-encoded on the server.
        assertEquals(app.getString(R.string.maternal_grandpa), Base64Utils.decodeBase64(members.getJSONObject(1).getString("appellation")));
        invite.findViewById(R.id.skip).performClick();
        assertEquals(BabyMessageListActivity.class.getName(), started().getComponent().getClassName());

        // Giving the member an id and a phone lets the edit form be checked for keeping both.
        invite.members.get(0).setId(9);
        invite.members.get(0).setPhone("13900000074");
        MemberActivity form = Robolectric.buildActivity(MemberActivity.class, new Intent(app, MemberActivity.class)
                .putExtra("extra_is_edit", true).putExtra("extra_member", invite.members.get(0))).setup().get();
        EditText appellation = form.findViewById(R.id.appellation);
        // An empty appellation is refused.
        appellation.setText("");
        form.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.msg_input_appellation), toast());
        appellation.setText("Grandpa");
        form.findViewById(R.id.next).performClick();
        Member result = shadowOf(form).getResultIntent().getParcelableExtra("extra_member");
        assertEquals(9, result.getId());
        assertEquals("13900000074", result.getPhone());
        // The phone was not changed in the form, so no invite is asked for; the default of true
        // makes a missing extra fail.
        assertFalse(shadowOf(form).getResultIntent().getBooleanExtra("extra_need_invite", true));
    }

    /** The contacts app hands that contact to the pick the screen started. */
    private static void pickContact(Activity screen, int contact) {
        // Takes the pick the screen started for a result and answers it with the contact id
        // appended to the pick's data uri, which HostProviders turns into the matching phone row.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(pick.getData(), "" + contact)));
    }
}

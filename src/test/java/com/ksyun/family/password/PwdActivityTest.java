/*
 * Robolectric tests drive the password screens (set, change, clear, forced reset and login by
 * password) against the test server that the ServerRule rule provides. Each test signs up one
 * account, opens a screen with open, enters values with ok, and then checks the outcome. A field
 * check fails at once, but a server reply arrives later, so those steps wait with ServerRule.await
 * for a toast or for the screen to finish. The steps inside a test depend on their order, because
 * each screen works with the password the previous step left on the server.
 */
package com.ksyun.family.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ksyun.family.AccountStore;
import com.ksyun.family.R;
import com.ksyun.family.ServerRule;
import com.ksyun.family.VerifyMobileActivity;
import com.ksyun.family.babymsg.BabyMessageListActivity;
import com.ksyun.family.transfer.ErrorMessages;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PwdActivityTest {

    /**
     * The account each test signs up; AccountStore and the server calls below are keyed by this
     * mobile number.
     */
    static final String ME = "13800000001";

    @Rule
    public ServerRule server = new ServerRule();

    /** Fills the visible fields (new, again, old) and taps ok. */
    static void ok(Activity a, String newPwd, String again, String old) {
        ((EditText) a.findViewById(R.id.new_pwd)).setText(newPwd);
        ((EditText) a.findViewById(R.id.verify_pwd)).setText(again);
        ((EditText) a.findViewById(R.id.old_pwd)).setText(old);
        // The click runs the screen's own field checks before any request, so a field-check toast
        // can be asserted right after ok returns, while a server refusal needs awaitToast.
        a.findViewById(R.id.ok).performClick();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume; a null intent gives the
        // screen no extras, so it opens in its default mode.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void awaitToast(String text) throws Exception {
        // Polls until the latest toast equals text; a toast for a server reply shows only after
        // the request returns, so a direct assertEquals could run too early.
        ServerRule.await(() -> text.equals(ServerRule.toast()));
    }

    /** Set (mismatch first), change (a wrong old password first), clear: each against the server. */
    @Test
    public void setChangeAndClearPassword() throws Exception {
        server.signUp(ME, "Tom");
        SetPwdActivity set = open(SetPwdActivity.class, null);
        // The two new values differ, so the screen refuses them locally; the toast is checked
        // without waiting and the screen stays open for the retry below.
        ok(set, "secret1", "secret2", "");
        assertEquals(set.getString(R.string.msg_pwd_not_match), ServerRule.toast());
        ok(set, "secret1", "secret1", "");
        // The screen finishes only after the server accepts the password, and then reports
        // RESULT_OK.
        ServerRule.await(set::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertFalse(new AccountStore(set).isNoPassword(ME));

        ResetPwdActivity change = open(ResetPwdActivity.class, null);
        // The old password does not match, so the server refuses it, and ErrorMessages maps its
        // code 552 to the toast text; the screen stays open and is reused.
        ok(change, "secret3", "secret3", "wrong11");
        awaitToast(ErrorMessages.getErrorMessage(change, 552));
        // secret1 is the password set above, so this change is accepted.
        ok(change, "secret3", "secret3", "secret1");
        ServerRule.await(change::isFinishing);
        assertEquals(change.getString(R.string.msg_reset_pwd_success), ServerRule.toast());

        ClearPwdActivity clear = open(ClearPwdActivity.class, null);
        // secret1 was replaced by secret3 in the change above, so the server refuses the clear.
        ok(clear, "secret1", "", "");
        awaitToast(ErrorMessages.getErrorMessage(clear, 552));
        ok(clear, "secret3", "", "");
        ServerRule.await(clear::isFinishing);
        assertTrue(new AccountStore(clear).isNoPassword(ME));
        // After the clear, a login with the last password gets error code 900 from the server, so
        // the clear took effect there as well as in AccountStore.
        assertEquals(900, server.post("user/loginByPassword", "mobile", ME, "password", "secret3")
                .getJSONObject("data").getInt("errorCode"));
    }

    /** Forced reset with a texted code, then log in with that password (a wrong one first): the message list. */
    @Test
    public void resetWithCodeAndLogInWithPassword() throws Exception {
        server.signUp(ME, "Tom");
        // With the local account removed, the reset screen can only work from the mobile number
        // and the code passed in the intent.
        new AccountStore(RuntimeEnvironment.getApplication()).clearAccount(ME);
        // The server issues a code for ME, and server.code reads it back, so no text message is
        // needed.
        server.post("sms/verifyCode", "mobile", ME);
        // extra_not_force_reset_pwd false selects the forced mode, which needs no old password; ok
        // passes "" for it below.
        Intent reset = new Intent(RuntimeEnvironment.getApplication(), ResetPwdActivity.class)
                .putExtra("extra_not_force_reset_pwd", false).putExtra("extra_mobile", ME)
                .putExtra("extra_verify_code", server.code(ME));
        ResetPwdActivity rs = open(ResetPwdActivity.class, reset);
        ok(rs, "secret4", "secret4", "");
        ServerRule.await(rs::isFinishing);
        assertEquals(rs.getString(R.string.msg_reset_pwd_success), ServerRule.toast());

        Intent login = new Intent(RuntimeEnvironment.getApplication(), VerifyPwdActivity.class).putExtra("extra_mobile", ME);
        VerifyPwdActivity vp = open(VerifyPwdActivity.class, login);
        // The login screen fills the phone field from extra_mobile.
        assertEquals(ME, ((EditText) vp.findViewById(R.id.phone)).getText().toString());
        ok(vp, "secret1", "", "");
        // A password other than the one just set is refused with the same code 552 as the change
        // screen.
        awaitToast(ErrorMessages.getErrorMessage(vp, 552));
        ok(vp, "secret4", "", "");
        assertEquals(BabyMessageListActivity.class.getName(), ServerRule.started().getComponent().getClassName());
        assertTrue(vp.isFinishing());
        AccountStore store = new AccountStore(vp);
        // The token and family id that the login stored are accepted by the server, which answers
        // result "ok".
        assertEquals("ok", server.post("family/members", "token", store.getToken(ME), "familyId", store.getFamilyId(ME)).getString("result"));
    }

    /** The field checks in their order, and "forgot password" leading to verify mobile. */
    @Test
    public void fieldChecksAndForgotPassword() throws Exception {
        server.signUp(ME, "Tom");
        // Each row holds new, again and old password, then the name of the string resource
        // expected as the toast; the rows follow the order in which the screen checks its fields,
        // so each row passes every earlier check.
        String[][] cases = {
            {"", "", "", "info_input_old_pwd"}, {"", "", "old1234", "info_input_new_pwd"},
            {"secret1", "", "old1234", "info_input_new_pwd_again"}, {"secret1", "secret2", "old1234", "msg_pwd_not_match"}};
        ResetPwdActivity change = open(ResetPwdActivity.class, null);
        for (String[] c : cases) {
            ok(change, c[0], c[1], c[2]);
            // getIdentifier resolves the resource name at run time, and c[3] doubles as the
            // assertion message so a failure names the row.
            int id = change.getResources().getIdentifier(c[3], "string", change.getPackageName());
            assertEquals(c[3], change.getString(id), ServerRule.toast());
        }
        ClearPwdActivity clear = open(ClearPwdActivity.class, null);
        ok(clear, "", "", "");
        assertEquals(clear.getString(R.string.input_password), ServerRule.toast());
        clear.findViewById(R.id.forget_pwd).performClick();
        // forget_pwd starts VerifyMobileActivity with ME as extra_mobile and finishes the clear
        // screen.
        Intent verify = shadowOf(clear).getNextStartedActivity();
        assertEquals(VerifyMobileActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals(ME, verify.getStringExtra("extra_mobile"));
        assertTrue(clear.isFinishing());
    }
}

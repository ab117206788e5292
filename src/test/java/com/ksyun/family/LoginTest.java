/*
 * Runs the login and registration screens under Robolectric against ServerRule's back end, driving
 * each screen by taps and reading the server's state to check it. Quick register sends a code SMS
 * through SmsManager; replaying it to the server's inbound endpoint and firing its sent intent
 * completes the loop, after which the screen polls. Login routes to the list, to register or to
 * verify according to the number's state on the server. Handler messages and connectivity
 * broadcasts are fed in directly for the error and offline branches. The helpers build fresh
 * screens and clear earlier starts so each assertion reads the intent it expects.
 */
package com.ksyun.family;

import static com.ksyun.family.ServerRule.await;
import static com.ksyun.family.ServerRule.started;
import static com.ksyun.family.ServerRule.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ksyun.family.babymsg.BabyMessageListActivity;
import com.ksyun.family.transfer.ErrorMessages;
import com.ksyun.family.transfer.TaskResult;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/** Login select, quick register, login, register and verify mobile against the server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Class name of the message list, where each successful flow ends.
     */
    private static final String LIST = BabyMessageListActivity.class.getName();

    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        // Every test starts with the card mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Quick register without the SIM's number: the code SMS reaches the server, the poll registers. */
    @Test
    public void quickRegisterBySms() throws Exception {
        // The code SMS's destination and text are replayed to the server as an inbound message
        // from 13900000050, the number that then gets registered.
        ShadowSmsManager.TextSmsParams sms = sendCodeSms(select());
        server.post("sms/inbound", "from", "13900000050", "to", sms.getDestinationAddress(), "body", sms.getText());
        // The sent report lets the screen start polling.
        sms.getSentIntent().send(Activity.RESULT_OK);
        // Each round advances the main looper by 500 ms so the scheduled polls run, until the
        // progress dialog gives way to the result.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        });
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.info_register_quickly_success, "13900000050"), shadowOf(done).getMessage());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LIST, opened());
        assertEquals("13900000050", new AccountStore(app).getMobile());
    }

    /** The code SMS never reaches the server: nine more polls, then manual register. */
    @Test
    public void undeliveredSmsFallsBackToRegister() throws Exception {
        LoginSelectActivity screen = select();
        sendCodeSms(screen).getSentIntent().send(Activity.RESULT_OK);
        // Counts 2000 ms rounds; the loop ends once a screen has been started.
        int polls = 0;
        while (shadowOf(app).peekNextStartedActivity() == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            polls++;
            // Waits until the next poll is queued as message 2002 or a screen has started, so each
            // round covers one poll.
            await(() -> screen.handler.hasMessages(2002) || shadowOf(app).peekNextStartedActivity() != null);
        }
        // Ten rounds pass before the screen gives up and opens manual register.
        assertEquals(10, polls);
        assertEquals(app.getString(R.string.msg_quick_register_fail), toast());
        assertTrue(started().getBooleanExtra("extra_is_register", false));
    }

    /**
     * With the SIM's number: a new number registers at once, this device's own number is already
     * registered (562), a number bound elsewhere is verified (551); no SIM: manual register.
     */
    @Test
    public void quickRegisterWithSimNumber() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The +86 prefix and spaces are stripped to 13900000051, as the success message shows.
        shadowOf(tm).setLine1Number("+86 139 0000 0051");
        select().findViewById(R.id.register_quickly).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.info_register_quickly_success, "13900000051"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The same SIM number again is already registered, so a toast and straight to the list.
        select().findViewById(R.id.register_quickly).performClick();
        assertEquals(LIST, opened());
        assertEquals(app.getString(R.string.msg_register_already), toast());

        // Registered under another device id, so this device must verify.
        registerElsewhere("13900000052");
        shadowOf(tm).setLine1Number("13900000052");
        select().findViewById(R.id.register_quickly).performClick();
        Intent verify = started();
        assertEquals(VerifyMobileActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals("13900000052", verify.getStringExtra("extra_mobile"));
        // With no SIM the quick path is refused and manual register opens.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        select().findViewById(R.id.register_quickly).performClick();
        assertTrue(started().getBooleanExtra("extra_is_register", false));
        assertEquals(app.getString(R.string.msg_quick_register_no_sim), toast());
    }

    /**
     * Login on the device the number is bound to: the message list opens, the push id went with
     * the login, and the list's exit broadcast closes login select.
     */
    @Test
    public void loginOnKnownDevice() throws Exception {
        server.signUp("13900000060", "Bao");
        LoginSelectActivity select = select();
        select.findViewById(R.id.register_normal).performClick();
        assertTrue(started().getBooleanExtra("extra_is_register", false));
        select.findViewById(R.id.login).performClick();
        // The login screen is built from the intent login select started, and is prefilled with
        // the signed-up mobile.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started()).setup().get();
        EditText phone = login.findViewById(R.id.phone);
        assertEquals("13900000060", phone.getText().toString());
        // Ten digits are refused; spaces are accepted, as the next try shows.
        phone.setText("1390000006");
        login.findViewById(R.id.login).performClick();
        assertEquals(app.getString(R.string.msg_input_correct_phone_num), toast());
        phone.setText("139 0000 0060");
        login.findViewById(R.id.login).performClick();
        Intent list = started();
        String pushId = ((FamilyApplication) app).getPushId();
        // Reads the server's account map by reflection to see the push id stored on login.
        Map<String, Object> accounts = ReflectionHelpers.getField(server.server, "accounts");
        assertEquals(pushId, ReflectionHelpers.getField(accounts.get("13900000060"), "pushId"));
        assertFalse(pushId.isEmpty());
        // Starting the list sends its exit broadcast, which finishes login select.
        Robolectric.buildActivity(BabyMessageListActivity.class, list).setup();
        assertTrue(select.isFinishing());
    }

    /** An unknown number registers: the code is sent on opening, empty and wrong codes refused. */
    @Test
    public void unknownNumberRegisters() throws Exception {
        // An unknown number makes login open RegisterActivity, which sends the code as soon as it
        // opens.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, loginAs("13900000061", RegisterActivity.class)).setup().get();
        await(() -> !register.findViewById(R.id.send_phone_code).isEnabled());
        assertEquals(app.getString(R.string.info_send_verify_code, "13900000061"),
                ((TextView) register.findViewById(R.id.info_bottom)).getText().toString());
        // The send button shows a bracketed countdown in the fifties and stays disabled meanwhile.
        assertTrue(((TextView) register.findViewById(R.id.send_phone_code)).getText().toString().matches("\\(5\\d\\).*"));
        // The code the server issued, read back from it.
        String code = server.code("13900000061");
        register.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.msg_input_verify_code), toast());
        ((EditText) register.findViewById(R.id.phone_code)).setText(code.equals("000000") ? "000001" : "000000");
        register.findViewById(R.id.next).performClick();
        // The wrong code draws error 555's message; it is awaited because the check is made on the
        // server.
        await(() -> ErrorMessages.getErrorMessage(app, 555).equals(toast()));
        ((EditText) register.findViewById(R.id.phone_code)).setText(code);
        register.findViewById(R.id.next).performClick();
        assertEquals(LIST, opened());
        assertEquals("13900000061", new AccountStore(app).getMobile());
    }

    /** A number bound to another device: a new code confirms this one, which is then bound. */
    @Test
    public void otherDeviceVerifies() throws Exception {
        registerElsewhere("13900000062");
        // A number registered from another device makes login open VerifyMobileActivity.
        VerifyMobileActivity verify = Robolectric.buildActivity(VerifyMobileActivity.class, loginAs("13900000062", VerifyMobileActivity.class)).setup().get();
        // OK with no code is refused before anything is sent.
        verify.findViewById(R.id.ok).performClick();
        assertEquals(app.getString(R.string.msg_input_verify_code), toast());
        verify.findViewById(R.id.send_phone_code).performClick();
        await(() -> !verify.findViewById(R.id.send_phone_code).isEnabled());
        ((EditText) verify.findViewById(R.id.phone_code)).setText(server.code("13900000062"));
        verify.findViewById(R.id.ok).performClick();
        assertEquals(LIST, opened());
        // After verifying, a login for the number now answers ok.
        assertEquals("ok", server.post("user/login", "mobile", "13900000062").getString("result"));
    }

    /** 557 on login opens one family setup; offline, only a stored token lets one in. */
    @Test
    public void loginErrorBranches() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A reply with HTTP 200 but result error and errorCode 557 is fed to the login handler as
        // message 10001 for request 90110, with no server round trip.
        TaskResult reply = new TaskResult();
        reply.setCode(200);
        reply.setData("{\"result\":\"error\",\"data\":{\"errorCode\":557,\"errMessage\":\"family not initialised\"}}");
        Message msg = login.getHandler().obtainMessage(10001, reply);
        msg.getData().putInt("request_code", 90110);
        msg.sendToTarget();
        // Exactly one FamilyInitActivity start and nothing else.
        assertEquals(FamilyInitActivity.class.getName(), opened());
        assertNull(shadowOf(app).getNextStartedActivity());

        server.signUp("13900000064", "Bao");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phone)).setText("13900000065");
        login.findViewById(R.id.login).performClick();
        assertEquals(app.getString(R.string.msg_network_unavailable), toast());
        assertNull(shadowOf(app).getNextStartedActivity());
        ((EditText) login.findViewById(R.id.phone)).setText("13900000064");
        login.findViewById(R.id.login).performClick();
        assertEquals(app.getString(R.string.msg_login_offline), toast());
        assertEquals(LIST, shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Losing the network is told once and keeps a wait open; its return closes the wait. */
    @Test
    public void reconnectClosesTheWait() {
        VerifyMobileActivity screen = Robolectric.buildActivity(VerifyMobileActivity.class).setup().get();
        // A wait dialog is open before connectivity changes.
        screen.showProgressDialog();
        Dialog progress = ShadowDialog.getLatestDialog();
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        // Two loss broadcasts give only one toast, and the dialog stays open.
        app.sendBroadcast(lost);
        app.sendBroadcast(lost);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(progress.isShowing());
        assertEquals(app.getString(R.string.msg_network_error), toast());
        assertEquals(1, shadowOf(app).getShownToasts().size());
        // A connectivity broadcast without the no-connectivity extra counts as a return and
        // dismisses the wait.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
    }

    private LoginSelectActivity select() {
        // Clears starts left by earlier steps so the next intent read comes from this screen.
        shadowOf(app).clearNextStartedActivities();
        return Robolectric.buildActivity(LoginSelectActivity.class).setup().get();
    }

    /** Taps quick register once the gateway and code have come; returns the SMS sent. */
    private ShadowSmsManager.TextSmsParams sendCodeSms(LoginSelectActivity screen) throws Exception {
        // smsCode is read by reflection; once it is non-null the gateway and code have arrived and
        // the tap can send.
        await(() -> ReflectionHelpers.getField(screen, "smsCode") != null);
        screen.findViewById(R.id.register_quickly).performClick();
        // The last SMS the shadow SmsManager recorded, with its destination, text and sent intent.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** Types the number on the login screen and taps login; returns the screen it opens. */
    private Intent loginAs(String mobile, Class<?> screen) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phone)).setText(mobile);
        login.findViewById(R.id.login).performClick();
        // Checks the route, and that the number is passed on as extra_mobile.
        Intent next = started();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(mobile, next.getStringExtra("extra_mobile"));
        return next;
    }

    private void registerElsewhere(String mobile) throws Exception {
        // Requests a code, then registers with it under the device id other-phone, so the number
        // is bound to another device.
        server.post("sms/verifyCode", "mobile", mobile);
        server.post("user/register", "mobile", mobile, "code", server.code(mobile), "deviceId", "other-phone");
    }

    private static String opened() throws Exception {
        // Class name of the next started activity.
        return started().getComponent().getClassName();
    }
}

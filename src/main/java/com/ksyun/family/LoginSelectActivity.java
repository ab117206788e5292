/*
 * Entry screen that routes a user to normal registration, login, or quick registration, and
 * handles the server replies for quick registration. Quick registration sends the device's own
 * number to the server when it is known; otherwise it sends an SMS built from a gateway number and
 * code fetched at start under request 90290. The outcome comes back as request 90300. A 554
 * failure is retried through handler message 2002, 551 leads to mobile verification, and 562 or a
 * success stores the account. Child screens that return RESULT_OK under request 1001 or 1002 close
 * this one.
 */
package com.ksyun.family;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.ksyun.family.babymsg.BabyMessageListActivity;
import com.ksyun.family.data.AppInfoReport;
import com.ksyun.family.sms.SmsSendCallback;
import com.ksyun.family.transfer.TaskResult;
import com.ksyun.family.util.JsonUtils;
import com.ksyun.family.util.PhoneUtils;
import com.ksyun.family.util.TelephonyUtils;
import com.ksyun.family.util.ViewState;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginSelectActivity extends ActionReceiverActivity {
    Handler handler = new LoginSelectHandler(this);
    /**
     * Gateway number and message body for the quick-register SMS, both filled from the 90290
     * reply; the SMS path runs only when neither is empty.
     */
    private String smsGateway;
    private String smsCode;
    private String devicePhone;
    /**
     * Set once an account has been stored by a 562 reply or a successful 90300; it blocks the
     * fallback to manual registration after the retries run out.
     */
    private boolean registered = false;
    /**
     * Counts 554 replies since the last SMS send; it is reset to 0 only on the SMS path.
     */
    private int retryCount = 0;
    private SmsSendCallback smsCallback = new LoginSelectCallback(this);

    private void showRegisterSuccessDialog(String mobile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The message is formatted with the registered mobile number.
        String message = getString(R.string.info_register_quickly_success,
                mobile);
        builder.setMessage(message);
        builder.setTitle(R.string.register_success);
        builder.setPositiveButton(R.string.i_know, new GoToBabyMessageListListener(this));
        builder.create().show();
    }

    @Override
    protected void handleFailure(TaskResult result, int requestId) {
        super.handleError(result, requestId, false);
        switch (requestId) {
            case 90300:
                // The failure payload is expected to be a JSON string whose data object carries
                // errorCode. An empty payload or a parse error leaves the screen unchanged, and
                // the exception is only printed.
                String s = (String) result.getData();
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject data = new JSONObject(s);
                        JSONObject d = JsonUtils.optJSONObject(data, "data");
                        int code = JsonUtils.optInt(d, "errorCode");
                        switch (code) {
                            // 551: the returned mobile goes to the verification screen under
                            // request 1001, so a RESULT_OK from there closes this screen in
                            // onActivityResult.
                            case 551:
                                String mobile = JsonUtils.optString(d, "mobile");
                                Intent intent = new Intent(this.getApplicationContext(), VerifyMobileActivity.class);
                                intent.putExtra("extra_mobile", mobile);
                                startActivityForResult(intent, 1001);
                                overridePendingTransition(R.anim.fade, R.anim.hold);
                                break;
                            case 562:
                                registered = true;
                                String token = JsonUtils.optString(d, "token");
                                String registeredMobile = JsonUtils.optString(d, "mobile");
                                JSONArray familyIds = JsonUtils.optJSONArray(d, "familyIds");
                                // With no family id the account is flagged registered, but nothing
                                // is saved and the screen stays.
                                if (familyIds == null || familyIds.length() == 0) {
                                    break;
                                }
                                String familyId = familyIds.getString(0);
                                long memberId = JsonUtils.optLong(d, "memberId");
                                String childName = JsonUtils.optString(d, "childName");
                                String appellation = JsonUtils.optString(d, "appellation");
                                saveAccount(registeredMobile, familyId, token,
                                        appellation, childName, memberId);
                                showToast(R.string.msg_register_already);
                                Intent babyMessageList = new Intent(getApplicationContext(),
                                        BabyMessageListActivity.class);
                                // Cached member and message JSON for this mobile are cleared
                                // before the list screen opens.
                                clearMembersJson(registeredMobile);
                                clearMessagesJson(registeredMobile);
                                startActivity(babyMessageList);
                                overridePendingTransition(R.anim.fade, R.anim.hold);
                                finish();
                                break;
                            case 554:
                                // retry the quick register query after a delay, fall back to manual register
                                if (retryCount++ < 9) {
                                    handler.removeMessages(2002);
                                    handler.sendEmptyMessageDelayed(2002, 2000);
                                } else if (!registered) {
                                    this.showToast(R.string.msg_quick_register_fail);
                                    Intent login = new Intent(getApplicationContext(), LoginActivity.class);
                                    login.putExtra("extra_is_register", true);
                                    // Manual registration runs under request 1002; its RESULT_OK
                                    // finishes this screen.
                                    this.startActivityForResult(login, 1002);
                                }
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login_select;
    }

    @Override
    protected void onSuccess(TaskResult result, int requestId) {
        JSONObject json;
        switch (requestId) {
            // Version-check reply; the progress dialog is closed before the reply is handled.
            case 90230:
                dismissProgressDialog();
                handleVersionResponse(result);
                break;
            // Stores the SMS gateway and code for a later quick-register tap; a malformed reply
            // leaves any earlier values in place.
            case 90290:
                try {
                    JSONObject obj = new JSONObject((String) result.getData());
                    JSONObject data = obj.getJSONObject("data");
                    smsGateway = data.getString("mobile");
                    smsCode = data.getString("sms");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 90300:
                try {
                    // A success first cancels any pending 2002 retry.
                    handler.removeMessages(2002);
                    json = new JSONObject((String) result.getData());
                    JSONObject data = JsonUtils.optJSONObject(json, "data");
                    String token = JsonUtils.optString(data, "token");
                    String mobile = JsonUtils.optString(data, "mobile");
                    JSONArray familyIds = JsonUtils.optJSONArray(data, "familyIds");
                    // getString(0) throws on an empty array, which lands in the catch: nothing is
                    // saved and no dialog shows, while the register report below is still sent.
                    String familyId = familyIds.getString(0);
                    long memberId = JsonUtils.optLong(data, "memberId");
                    String childName = JsonUtils.optString(data, "childName");
                    String appellation = JsonUtils.optString(data, "appellation");
                    this.clearMembersJson(mobile);
                    this.clearMessagesJson(mobile);
                    saveAccount(mobile, familyId, token, appellation, childName, memberId);
                    this.registered = true;
                    showRegisterSuccessDialog(mobile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent whether or not the parsing above succeeded.
                sendReport(new AppInfoReport(this, getCurrentAccount(), AppInfoReport.NAME_REGISTER));
                break;
        }
    }

    @Override
    protected ViewState getTitleMode() {
        return ViewState.GONE;
    }

    @Override
    public void finish() {
        Log.d("test", "finish");
        super.finish();
    }

    @Override
    protected int[] getClickIds() {
        return new int[]{R.id.register_normal, R.id.register_quickly, R.id.login};
    }

    @Override
    protected String getReferPage() {
        return "login_select";
    }

    @Override
    String getExitAction() {
        return "com.ksyun.family.ACTION_DEFAULT_EXIT";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 covers both the login screen and mobile verification, and 1002 covers manual
        // registration; an OK result from any of them closes this selector, while other result
        // codes leave it open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001:
                case 1002:
                    this.finish();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.register_quickly:
                if (checkNetwork(true)) {
                    // Without a SIM, quick registration cannot run, so it falls back to manual
                    // registration under request 1002.
                    if (!TelephonyUtils.hasSim(this)) {
                        showToast(R.string.msg_quick_register_no_sim);
                        Intent register = new Intent(this.getApplicationContext(), LoginActivity.class);
                        register.putExtra("extra_is_register", true);
                        startActivityForResult(register, 1002);
                        break;
                    }
                    // Order of precedence: a known device number goes straight to quickRegister.
                    // Otherwise the SMS path needs both the gateway and the code; if either is
                    // missing, a failure toast shows and both are requested again, so a later tap
                    // can succeed.
                    if (!TextUtils.isEmpty(devicePhone)) {
                        familyApi.quickRegister(this.getApplicationContext(), getHandler(), devicePhone,
                                getCurrentAccount());
                    } else if (TextUtils.isEmpty(smsCode) || TextUtils.isEmpty(smsGateway)) {
                        this.showToast(R.string.msg_quick_register_fail);
                        familyApi.requestRegisterCode(this, getHandler());
                    } else {
                        this.showProgressDialog();
                        // Retry counting restarts with each SMS send.
                        retryCount = 0;
                        sendSmsMessage(smsGateway, smsCode);
                    }
                }
                break;
            case R.id.register_normal:
                Intent register = new Intent(getApplicationContext(), LoginActivity.class);
                register.putExtra("extra_is_register", true);
                startActivityForResult(register, 1002);
                break;
            case R.id.login:
                Intent login = new Intent(this.getApplicationContext(), LoginActivity.class);
                startActivityForResult(login, 1001);
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // devicePhone holds the device's own normalized phone number. When it is empty, quick
        // registration takes the SMS path instead.
        this.devicePhone = PhoneUtils.normalizePhone(TelephonyUtils.getPhoneNumber(this.getApplicationContext()));
        // Fetched at start so smsGateway and smsCode can be ready before the quick-register tap.
        familyApi.requestRegisterCode(this, getHandler());
        // SMS send outcomes are delivered to smsCallback.
        smsReceiver.setListener(smsCallback);
        checkVersion(false);
    }
}

/*
 * Verification-code screen for registering the mobile passed as extra_mobile: it requests an SMS
 * code, counts down 60 seconds before another code can be asked for, and registers with the typed
 * code. The last send time is a static field, so reopening the screen within 60 seconds resumes
 * the countdown instead of sending again. Request 90100 is the code send and 90030 the
 * registration. A registration success saves the account, opens the message list and returns
 * RESULT_OK.
 */
package com.ksyun.family;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.sybedor.android.utils.PreferenceStore;

import com.ksyun.family.babymsg.BabyMessageListActivity;
import com.ksyun.family.data.AppInfoReport;
import com.ksyun.family.transfer.TaskResult;
import com.ksyun.family.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterActivity extends ActionReceiverActivity implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance in the process; it is 0 until the first successful
     * send, which makes the first check see an elapsed time far above 60 seconds.
     */
    private static long lastSendTime;
    private Button sendCodeButton;
    private TextView infoBottom;
    private EditText phoneCodeInput;
    private String tag = "RegisterActivity";
    private Handler countdownHandler = new RegisterHandler(this);
    private SharedPreferences prefs;
    private String verifyCode;
    private String mobile;

    final void updateCountdown() {
        // remain is the time elapsed since the last send, not the time left. Over 60000 ms, or
        // negative after a clock change, the button is re-enabled and pending tick messages are
        // removed.
        long remain = System.currentTimeMillis() - lastSendTime;
        if (remain > 60000L || remain < 0) {
            sendCodeButton.setEnabled(true);
            sendCodeButton.setText(R.string.get_phone_code);
            infoBottom.setVisibility(View.INVISIBLE);
            infoBottom.setText(null);
            countdownHandler.removeMessages(1000);
            return;
        }
        sendCodeButton.setEnabled(false);
        StringBuilder sb = new StringBuilder();
        // Seconds left are rounded down: an elapsed 15500 ms gives (60000 - 15500) / 1000 = 44,
        // shown as "(44)" followed by the re-get text.
        sb.append("(").append((60000L - remain) / 1000)
                .append(")").append(getString(R.string.reget_code));
        sendCodeButton.setText(sb.toString());
        infoBottom.setVisibility(View.VISIBLE);
        infoBottom.setText(getString(R.string.info_send_verify_code, mobile));
        // Posts message 1000 again one second later for the next tick.
        countdownHandler.sendEmptyMessageDelayed(1000, 1000);
    }


    @Override
    protected void handleFailure(TaskResult result, int requestId) {
        super.handleFailure(result, requestId);
        switch (requestId) {
            case 90100:
                reportEvent(getCurrentAccount(), "get_verify_code",
                        "fail");
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void onSuccess(TaskResult result, int requestId) {
        // The progress dialog is closed for every success, before the request is identified.
        dismissProgressDialog();
        switch (requestId) {
            case 90030:
                try {
                    JSONObject data = new JSONObject((String) result.getData());
                    JSONObject d = data.getJSONObject("data");
                    String token = JsonUtils.optString(d, "token");
                    JSONArray familyIds = JsonUtils.optJSONArray(d, "familyIds");
                    String familyId = familyIds.getString(0);
                    long memberId = JsonUtils.optLong(d, "memberId");
                    String appellation = JsonUtils.optString(d, "appellation");
                    String childName = JsonUtils.optString(d, "childName");
                    // Cached member and message JSON for this mobile are cleared before the
                    // account is saved and the list opens.
                    this.clearMembersJson(mobile);
                    this.clearMessagesJson(mobile);
                    saveAccount(mobile, familyId, token, appellation, childName, memberId);
                    startActivity(new Intent(this.getApplicationContext(), BabyMessageListActivity.class));
                    // RESULT_OK lets the caller close its own screen.
                    this.setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendReport(new AppInfoReport(this, getCurrentAccount(), AppInfoReport.NAME_REGISTER));
                break;
            case 90100:
                // The send time is kept both in the static field and in this mobile's preferences
                // under REG_MMS_TIME; then message 1000 starts the countdown.
                lastSendTime = System.currentTimeMillis();
                prefs.edit().putLong("REG_MMS_TIME", lastSendTime).commit();
                countdownHandler.sendEmptyMessage(1000);
                reportEvent(getCurrentAccount(), "get_verify_code",
                        "success");
                return;

        }
    }

    @Override
    protected void onConnectivityChanged(boolean isConnected) {
        // Only a restored connection closes the progress dialog; losing the connection changes
        // nothing here.
        if (isConnected) {
            this.dismissProgressDialog();
        }
    }

    @Override
    protected int[] getClickIds() {
        return new int[]{R.id.next, R.id.send_phone_code};
    }

    @Override
    protected String getReferPage() {
        return "register";
    }

    @Override
    String getExitAction() {
        return "com.ksyun.family.ACTION_DEFAULT_EXIT";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // A RESULT_OK under 1001 is passed up as RESULT_OK, and this screen closes.
                case 1001:
                    this.setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                verifyCode = phoneCodeInput.getText().toString();
                if (TextUtils.isEmpty(verifyCode)) {
                    this.showToast(R.string.msg_input_verify_code);
                } else {
                    this.showProgressDialog();
                    familyApi.registerWithCode(this.getApplicationContext(),
                            this.getHandler(), mobile, FamilyApplication.getInstance().getPushId(),
                            verifyCode, mobile + System.currentTimeMillis());
                }
                break;
            case R.id.send_phone_code:
                // The button is not disabled here; it becomes disabled when the 90100 success
                // starts the countdown.
                this.showProgressDialog();
                familyApi.sendVerifyCode(this.getApplicationContext(), getHandler(), mobile);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mobile = this.getIntent().getStringExtra("extra_mobile");
        phoneCodeInput = (EditText) this.findViewById(R.id.phone_code);
        sendCodeButton = (Button) this.findViewById(R.id.send_phone_code);
        infoBottom = (TextView) this.findViewById(R.id.info_bottom);
        // The preference store is scoped to the mobile being registered.
        prefs = PreferenceStore.getInstance(this.getApplicationContext(), mobile);
        long current = System.currentTimeMillis();
        // Same window test as updateCountdown: after 60 seconds, or if the clock moved back, a
        // fresh code is sent automatically on opening; otherwise the countdown resumes without
        // sending.
        if (current < lastSendTime || current - lastSendTime > 60000L) {
            sendCodeButton.setEnabled(true);
            sendCodeButton.setText(R.string.get_phone_code);
            infoBottom.setVisibility(View.INVISIBLE);
            infoBottom.setText(null);
            familyApi.sendVerifyCode(this.getApplicationContext(), getHandler(), mobile);
        } else {
            countdownHandler.sendEmptyMessage(1000);
            infoBottom.setText(getString(R.string.info_send_verify_code, mobile));
            infoBottom.setVisibility(View.VISIBLE);
        }
        this.setTitle(R.string.verify_mobile);
    }
}

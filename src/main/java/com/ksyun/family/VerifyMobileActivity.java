/*
 * Verifies this device for the mobile number passed as extra_mobile. The user can ask for an SMS
 * code, which starts a 60 second countdown on the resend button, and can submit the code together
 * with the device id. Both requests answer through onSuccess or handleFailure by request code, and
 * each outcome is reported as an event. A successful 90040 result is parsed into login data and
 * passed to onLoginSuccess.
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

import cn.sybedor.android.utils.EnvInfo;
import cn.sybedor.android.utils.EnvKey;
import cn.sybedor.android.utils.PreferenceStore;

import com.ksyun.family.transfer.TaskResult;
import com.ksyun.family.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifyMobileActivity extends BasicActivity implements View.OnClickListener {
	
	private Handler handler = new VerifyHandler(this);
	
	private EditText codeInput;
	private TextView infoBottom;
	private TextView countdownInfo;
	private Button sendCodeButton;
	private SharedPreferences prefs;
	
	private String mobile;
	private String verifyCode;
	
	/**
	 * Static, so the countdown carries into any later instance in the same process. The copy saved
	 * as REG_MMS_TIME is not read back in this class.
	 */
	private static long lastSendTime;
	
	/**
	 * Driven by message 1000 once a second. Example: 12,345 ms after sending, (60000 - 12345) /
	 * 1000 truncates to 47, so the button reads (47) plus the resend text and another tick is
	 * queued. Past 60000 ms, or with the clock moved back, the button is re-enabled and pending
	 * ticks are removed.
	 */
	final void updateCountdown() {
		long timeElapsed = System.currentTimeMillis() - lastSendTime;
		if (timeElapsed > 60000L || timeElapsed < 0) {
			sendCodeButton.setEnabled(true);
			sendCodeButton.setText(R.string.get_phone_code);
			countdownInfo.setVisibility(View.INVISIBLE);
			infoBottom.setVisibility(View.VISIBLE);
			countdownInfo.setText(null);
			this.handler.removeMessages(1000);
		} else {
			sendCodeButton.setEnabled(false);
			long countdown = (60000L - timeElapsed) / 1000L;
			sendCodeButton.setText("(" + countdown + ")"
					+ getString(R.string.reget_code));
			infoBottom.setVisibility(View.INVISIBLE);
			countdownInfo.setVisibility(View.VISIBLE);
			countdownInfo.setText(getString(R.string.info_send_verify_code, mobile));
			this.handler.sendEmptyMessageDelayed(1000, 1000L);
		}
	}
	
	@Override
	protected void handleFailure(TaskResult result, int requestCode) {
		// Lets the base class handle the failure first, then reports which request failed.
		super.handleFailure(result, requestCode);
		switch(requestCode) {
		case 90040:
			reportEvent(mobile, "modify_deviceid", "fail");
			break;
			
		case 90100:
			reportEvent(mobile, "get_verify_code", "fail");
			break;
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_verify_mobile;
	}

	@Override
	protected void onSuccess(TaskResult result, int requestCode) {
		dismissProgressDialog();
		switch(requestCode) {
		case 90040:
			dismissProgressDialog();
			try {
				// token and familyIds are required, and only the first family id is used. An empty
				// array or a missing field throws and skips onLoginSuccess, yet the success event
				// below is still reported.
				JSONObject obj = new JSONObject((String) result.getData()).getJSONObject("data");
				String token = obj.getString("token");
				JSONArray familyIds = obj.getJSONArray("familyIds");
				String appellation = JsonUtils.optString(obj, "appellation");
				String childName = JsonUtils.optString(obj, "childName");
				String familyId = familyIds.getString(0);
				long memberId = JsonUtils.optLong(obj, "memberId");
				
				onLoginSuccess(mobile, token, familyId, appellation, childName, memberId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			reportEvent(mobile, "modify_deviceid", "success");
			break;
			
		case 90100:
			// Starts the countdown from now and also stores the time in this number's preferences.
			lastSendTime = System.currentTimeMillis();
			this.prefs.edit()
					.putLong("REG_MMS_TIME", lastSendTime)
					.commit();
			handler.sendEmptyMessage(1000);
			reportEvent(mobile, "get_verify_code", "success");
			break;
		}
	}
	
	@Override
	protected void onConnectivityChanged(boolean connected) {
		// Only a regained connection closes the progress dialog.
		if (connected) {
			dismissProgressDialog();
		}
	}

	@Override
	protected int[] getClickIds() {
		return new int[] { R.id.ok, R.id.send_phone_code };
	}

	@Override
	protected String getReferPage() {
		return "verify_mobile";
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ok:
			verifyCode = codeInput.getText().toString();
			// An empty code shows a toast and sends nothing.
			if (TextUtils.isEmpty(verifyCode)) {
				showToast(R.string.msg_input_verify_code);
				return;
			}
			showProgressDialog();
			familyApi.verifyDevice(getApplicationContext(), getHandler(), getCurrentAccount(),
					mobile, EnvInfo.get(getApplicationContext(), EnvKey.DEVICE_ID), verifyCode);
			break;
			
		case R.id.send_phone_code:
			showProgressDialog();
			familyApi.sendVerifyCode(getApplicationContext(), getHandler(), mobile);
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mobile = intent.getStringExtra("extra_mobile");
		
		codeInput = (EditText) findViewById(R.id.phone_code);
		codeInput.requestFocus();
		
		countdownInfo = (TextView) findViewById(R.id.info);
		infoBottom = (TextView) findViewById(R.id.info_bottom);
		sendCodeButton = (Button) findViewById(R.id.send_phone_code);
		
		// Preferences are fetched for this number, so REG_MMS_TIME is kept per mobile.
		prefs = PreferenceStore.getInstance(getApplicationContext(), mobile);

		infoBottom.setVisibility(View.VISIBLE);
		infoBottom.setText(getString(R.string.info_verify_device));
		long now = System.currentTimeMillis();
		
		// Same 60 second rule as updateCountdown. A clock set backwards counts as expired. Inside the
		// window, message 1000 starts ticking at once.
		if ((now < lastSendTime) || (now - lastSendTime > 60000L)) {
			sendCodeButton.setEnabled(true);
			sendCodeButton.setText(R.string.get_phone_code);
			infoBottom.setVisibility(View.VISIBLE);
			countdownInfo.setVisibility(View.INVISIBLE);
			countdownInfo.setText(null);
		} else {
			handler.sendEmptyMessage(1000);
			infoBottom.setVisibility(View.INVISIBLE);
			countdownInfo.setVisibility(View.VISIBLE);
			countdownInfo.setText(getString(R.string.info_send_verify_code, mobile));
		}
		
		setTitle(R.string.verify_device);
	}
}

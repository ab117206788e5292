/*
 * Login screen whose phone field is prefilled, when not registering, from the current account,
 * otherwise from the device number, and then normalized. Clicking login checks storage and, when
 * there is no network but a stored token exists, enters offline mode. Online, it validates the
 * number, shows a verifying state and calls login with the application's push id. Success under
 * request 90110 parses the token, the first family id, the appellation, the child name and the
 * member id, and hands them to onLoginSuccess. Failure parses an error code that may open
 * verification or registration. Message 2001 is sent to loginHandler on failure, on resume, and
 * ten seconds after each attempt.
 */
package com.ksyun.family;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.sybedor.android.utils.PreferenceStore;

import com.ksyun.family.babymsg.BabyMessageListActivity;
import com.ksyun.family.transfer.TaskResult;
import com.ksyun.family.util.JsonUtils;
import com.ksyun.family.util.PhoneTextWatcher;
import com.ksyun.family.util.PhoneUtils;
import com.ksyun.family.util.StorageUtils;
import com.ksyun.family.util.TelephonyUtils;
import com.ksyun.family.util.ViewState;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends ActionReceiverActivity implements
		View.OnClickListener {

	private EditText phoneInput;
	private Button loginButton;
	private TextView bottomInfo;
	private String mobile;
	/**
	 * The label that resetLoginButton restores; onCreate sets it to the verify string when
	 * registering and to the login string otherwise.
	 */
	private String buttonText;

	private Handler loginHandler = new LoginHandler(this);


	final void resetLoginButton() {
		loginButton.setEnabled(true);
		loginButton.setText(buttonText);
		loginButton.setTextColor(getResources().getColor(android.R.color.white));
	}

	private void showVerifying() {
		loginButton.setEnabled(false);
		loginButton.setText(R.string.verifying);
		loginButton.setTextColor(getResources().getColor(
				R.color.text_color_white_disable));
	}

	/**
	 * Reached only with no network and a token stored for the typed mobile; it finishes with
	 * RESULT_OK just as a real login would.
	 */
	private void enterOfflineMode() {
		showToast(R.string.msg_login_offline);
		startActivity(new Intent(LoginActivity.this, BabyMessageListActivity.class));
		overridePendingTransition(R.anim.fade, R.anim.hold);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void handleFailure(TaskResult result, int requestCode) {
		super.handleFailure(result, requestCode);

		// Every failure stores the entered mobile as the current one and resets the button
		// before the error body is parsed.
		saveMobile(mobile);
		loginHandler.sendEmptyMessage(2001);
		try {
			dismissProgressDialog();
			JSONObject jsonObject = new JSONObject((String) result.getData())
					.getJSONObject("data");

			int errorCode = jsonObject.getInt("errorCode");
			String errMessage = jsonObject.getString("errMessage");
			// Codes 551 and 554 open follow-up screens (553/557 open family setup in the base).
			// Any other code only resets the button. Both use request 1001, so RESULT_OK from
			// either also finishes this screen.
			switch (errorCode) {
			case 551:
				Intent intent = new Intent(LoginActivity.this,
						VerifyMobileActivity.class);
				intent.putExtra("extra_mobile", mobile);
				startActivityForResult(intent, 1001);
				overridePendingTransition(R.anim.fade, R.anim.hold);
				break;
			case 554:
				Intent reg = new Intent(getApplicationContext(), RegisterActivity.class);
				reg.putExtra("extra_mobile", mobile);
				startActivityForResult(reg, 1001);
				break;
			}

		} catch (Exception e) {
			// A body without data.errorCode or errMessage ends up here, after the button reset has
			// already been queued and the mobile saved.
			e.printStackTrace();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_login;
	}

	@Override
	protected void onSuccess(TaskResult result, int requestCode) {
		switch (requestCode) {
		case 90110:
			dismissProgressDialog();
			try {
				JSONObject jsonObject = new JSONObject((String) result.getData())
				.getJSONObject("data");
				String token = jsonObject.getString("token");
				JSONArray array = jsonObject.getJSONArray("familyIds");
				
				String role = JsonUtils.optString(jsonObject, "appellation");
				String babyName = JsonUtils.optString(jsonObject,"childName");

				// Only the first family id is used; an empty familyIds array throws into the catch
				// below, so onLoginSuccess is not called, although the progress dialog has already
				// been dismissed.
				String familyId = array.getString(0);
				long memberId = JsonUtils.optLong(jsonObject, "memberId");
				onLoginSuccess(mobile, token, familyId, role, babyName, memberId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	protected ViewState getTitleMode() {
		return ViewState.BACK;
	}

	@Override
	protected int[] getClickIds() {
		return new int[] { R.id.login };
	}

	@Override
	protected String getReferPage() {
		return "login";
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
			case 1001:
				setResult(RESULT_OK);
				finish();
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			// The storage check comes first, so without mounted external storage neither offline
			// mode nor login is tried.
			if (!StorageUtils.isExternalStorageMounted()) {
				showToast(R.string.msg_sdcard_is_not_ready);
				return;
			}

			mobile = phoneInput.getText().toString();
			// Offline, the typed text is used unvalidated as the key for the per-mobile
			// preferences; with no stored token the click just returns.
			if (!checkNetworkOrPrompt()) {
				String token = PreferenceStore.getInstance(
						getApplicationContext(), mobile).getString("token", null);
				if (!TextUtils.isEmpty(token))
					enterOfflineMode();
				return;
			}

			if (!PhoneUtils.isValidPhone(mobile)) {
				showToast(R.string.msg_input_correct_phone_num);
				return;
			}

			showVerifying();
			// The delayed 2001 still arrives after 10 s even if no reply comes back; the success
			// path does not remove it.
			loginHandler.sendEmptyMessageDelayed(2001, 10 * 1000);
			getCurrentAccount();
			familyApi.login(getApplicationContext(),
					getHandler(), mobile, FamilyApplication.getInstance().getPushId());
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		phoneInput = (EditText) findViewById(R.id.phone);
		phoneInput.addTextChangedListener(new PhoneTextWatcher(phoneInput));
		loginButton = (Button) findViewById(R.id.login);

		bottomInfo = (TextView) findViewById(R.id.info_bottom);

		Intent intent = getIntent();
		boolean isRegister = intent.getBooleanExtra("extra_is_register", false);
		if (isRegister) {
			bottomInfo.setVisibility(View.VISIBLE);
			bottomInfo
					.setText(R.string.info_register);
			buttonText = getString(R.string.verify);
			setTitle(R.string.register_normal);
		} else {
			// Only login mode reuses the current account; in registration mode mobile is still
			// null here, so the device number is tried next.
			mobile = getCurrentAccount();
			buttonText = getString(R.string.login);
			setTitle(R.string.login);
			bottomInfo.setVisibility(View.INVISIBLE);
		}

		if (TextUtils.isEmpty(mobile))
			mobile = TelephonyUtils.getPhoneNumber(getApplicationContext());

		if (!TextUtils.isEmpty(mobile)) {
			mobile = PhoneUtils.normalizePhone(mobile);
			phoneInput.setText(mobile);
			phoneInput.setSelection(phoneInput.getText().length());
		}

		phoneInput.requestFocus();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resume also sends 2001, so coming back from verification or registration leaves the
		// button reset.
		loginHandler.sendEmptyMessage(2001);
	}
}

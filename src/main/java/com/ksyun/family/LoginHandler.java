package com.ksyun.family;

import android.os.Handler;
import android.os.Message;

/**
 * Message 2001 calls resetLoginButton on the login activity. Other codes are ignored.
 */
class LoginHandler extends Handler {
	final LoginActivity activity;

	LoginHandler(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		default:
			break;
		case 2001:
			activity.resetLoginButton();
			break;
		}
	}
}

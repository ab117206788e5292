package com.ksyun.family;

import android.os.Handler;
import android.os.Message;

/**
 * Message 1000 calls updateCountdown on the register activity. Other codes are ignored.
 */
class RegisterHandler extends Handler {
	final RegisterActivity activity;

	RegisterHandler(RegisterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		default:
			break;
		case 1000:
			activity.updateCountdown();
			break;
		}
	}
}

/*
 * Message 1000 calls updateCountdown, which reposts 1000 each second while the countdown runs.
 */
package com.ksyun.family;

import android.os.Handler;
import android.os.Message;

class VerifyHandler extends Handler {
	final VerifyMobileActivity activity;

	VerifyHandler(VerifyMobileActivity activity) {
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

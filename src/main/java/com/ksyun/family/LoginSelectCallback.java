/*
 * Relays SMS sending results to the activity's handler: success posts 2002 after 2000 ms, and
 * failure posts 2001 immediately.
 */
package com.ksyun.family;

import com.ksyun.family.sms.SmsSendCallback;

class LoginSelectCallback implements SmsSendCallback {
	final LoginSelectActivity activity;

	LoginSelectCallback(LoginSelectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess() {
		activity.handler.sendEmptyMessageDelayed(2002, 2000L);
	}

	@Override
	public void onFailure(int errorCode) {
		activity.handler.sendEmptyMessage(2001);
	}
}

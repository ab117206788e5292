/*
 * Handles 2001 by closing the progress dialog and showing the quick-register failure toast.
 * Handles 2002 by calling quickRegister with the activity's own handler and current account. Other
 * codes do nothing.
 */
package com.ksyun.family;

import android.os.Handler;
import android.os.Message;

class LoginSelectHandler extends Handler {
	final LoginSelectActivity activity;

	LoginSelectHandler(LoginSelectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 2001:
			activity.dismissProgressDialog();
			activity.showToast(R.string.msg_quick_register_fail);
			break;
		case 2002:
			activity.familyApi.quickRegister(
					activity.getApplicationContext(),
					activity.getHandler(), null, activity.getCurrentAccount());
			break;
		}
	}

}

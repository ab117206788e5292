package com.ksyun.family;

import android.os.Handler;
import android.os.Message;

import cn.sybedor.android.utils.EnvInfo;
import cn.sybedor.android.utils.EnvKey;

/**
 * 2001 means the SMS send failed: hide progress and toast. 2002 follows a successful send and
 * submits registration with the device id.
 */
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
			activity.versionChecker.submitRegistration(
					activity.getApplicationContext(), activity.getHandler(),
					activity.getCurrentAccount(), null,
					EnvInfo.get(activity.getApplicationContext(), EnvKey.DEVICE_ID));
			break;
		}
	}

}

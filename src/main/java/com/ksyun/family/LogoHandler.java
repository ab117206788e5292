/*
 * Maps 1001 to routeOnLaunch and 1002 to starting the logo animation on the logo view; other codes
 * are ignored.
 */
package com.ksyun.family;

import android.os.Handler;
import android.os.Message;

class LogoHandler extends Handler {
	final LogoActivity activity;

	LogoHandler(LogoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		default:
			break;
		case 1001:
			activity.routeOnLaunch();
			break;
		case 1002:
			activity.logoView.startAnimation(activity.logoAnimation);
			break;
		}
	}
}

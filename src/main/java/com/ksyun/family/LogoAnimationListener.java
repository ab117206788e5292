/*
 * Only the end of the logo animation matters: it sends 1001 to the activity's handler, which
 * LogoHandler turns into routeOnLaunch.
 */
package com.ksyun.family;

import android.view.animation.Animation;

class LogoAnimationListener implements Animation.AnimationListener {
	final LogoActivity activity;

	LogoAnimationListener(LogoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		activity.handler.sendEmptyMessage(1001);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}

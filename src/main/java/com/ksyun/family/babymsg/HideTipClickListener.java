/*
 * Closes the timeline's tip overlay by setting maskView to GONE, which also frees its layout
 * space.
 */
package com.ksyun.family.babymsg;

import android.view.View;
import android.view.View.OnClickListener;

class HideTipClickListener implements OnClickListener {
	final BabyMessageTimelineActivity activity;

	HideTipClickListener(BabyMessageTimelineActivity a) {
		activity = a;
	}
	
	@Override
	public void onClick(View v) {
		activity.maskView.setVisibility(View.GONE);
	}

}

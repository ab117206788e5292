/*
 * Records the tapped message as selected and opens the more dialog, whose delete, save and share
 * handlers act on it, then logs the click.
 */
package com.ksyun.family.babymsg;

import android.view.View;

class MoreClickListener implements OnMessageMoreClickListener {
	final BabyMessageListActivity activity;
	
	MoreClickListener(BabyMessageListActivity a) { 
		activity = a;
	}
	
	@Override
	public void onClick(View v, BabyMessage msg) {
		activity.selectedMessage = msg;
		activity.showDialog(BabyMessageListActivity.DIALOG_MORE);
		activity.reportEvent(activity.app.getStoredMobile(),
				"click_more");
	}

}

/*
 * Records the tapped message as selected, then opens the note dialog, whose submit handler
 * comments on selectedMessage.
 */
package com.ksyun.family.babymsg;

import android.view.View;

class CommentClickListener implements OnMessageClickListener {
	final BabyMessageListActivity activity;
	
	CommentClickListener(BabyMessageListActivity a) {
		activity = a;
	}

	@Override
	public void onClick(View v, BabyMessage msg) {
		activity.selectedMessage = msg;
		activity.showDialog(BabyMessageListActivity.DIALOG_NOTE);
	}


}

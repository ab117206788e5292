/*
 * Deletes the selected message from the more dialog once the network check passes.
 */
package com.ksyun.family.babymsg;

import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;

class DeleteClickListener implements OnClickListener {
	final Dialog dialog;
	final BabyMessageListActivity activity;
	

	DeleteClickListener(BabyMessageListActivity a, Dialog d) {
		activity = a;
		dialog = d;
	}

	@Override
	public void onClick(View v) {
		// Offline, only the dialog handed to the constructor is closed and nothing is sent.
		if (!activity.checkNetwork(true)) {
			dialog.dismiss();
			return;
		}
        // Deletes the selected message by its id, using the current account's token and family id;
        // dialog 9002 closes afterwards.
        String messageId = String.valueOf(activity.selectedMessage.getMessageId());
        // Credentials come from the current account through the activity, unlike the comment path,
        // which reads accountStore.
        String mobile = activity.getCurrentAccount();
    	String token = activity.getToken(mobile);
    	String familyId = activity.getFamilyId(mobile);
		activity.familyApi.deleteMessage(activity.getApplicationContext(), activity.getHandler(), 
				token, familyId, messageId);
		activity.dismissDialog(BabyMessageListActivity.DIALOG_MORE);
	}

}

package com.ksyun.family.babymsg;

import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;

class ConfirmSendClickListener implements OnClickListener {
	final Dialog dialog;
	final BabyMessageListActivity activity;
	

	ConfirmSendClickListener(BabyMessageListActivity a, Dialog d) {
		activity = a;
		dialog = d;
	}

	@Override
	public void onClick(View v) {
		// Offline: dismisses this dialog and sends nothing.
		if (!activity.checkNetwork(true)) {
			dialog.dismiss();
			return;
		}
        // Deletes the selected message by its id, using the current account's value and setting;
        // dialog 9002 closes afterwards.
        String messageId = String.valueOf(activity.selectedMessage.getMessageId());
        String s1 = activity.getCurrentAccount();
    	String s2 = activity.getToken(s1);
    	String s3 = activity.getFamilyId(s1);
		activity.familyApi.deleteMessage(activity.getApplicationContext(), activity.getHandler(), 
				s2, s3, messageId);
		activity.dismissDialog(9002);
	}

}

package com.ksyun.family;

import android.content.DialogInterface;

/**
 * Positive button: closes the dialog, then calls enterMessageList on the invite activity.
 */
class InviteDialogConfirmListener implements DialogInterface.OnClickListener {
	final InviteMemberActivity activity;

	InviteDialogConfirmListener(InviteMemberActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.enterMessageList();
	}
}

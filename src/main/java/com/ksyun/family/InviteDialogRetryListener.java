package com.ksyun.family;

import android.content.DialogInterface;

/**
 * Retry button: closes the dialog, then calls the activity's submitMembers.
 */
class InviteDialogRetryListener implements DialogInterface.OnClickListener {
	final InviteMemberActivity activity;

	InviteDialogRetryListener(InviteMemberActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.submitMembers();
	}
}

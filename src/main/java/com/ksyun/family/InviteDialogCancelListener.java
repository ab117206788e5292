/*
 * Closes the dialog and does nothing else; the activity reference it stores is not used here.
 */
package com.ksyun.family;

import android.content.DialogInterface;

class InviteDialogCancelListener implements DialogInterface.OnClickListener {
	final InviteMemberActivity activity;

	InviteDialogCancelListener(InviteMemberActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}

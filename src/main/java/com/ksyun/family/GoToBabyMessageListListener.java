/*
 * Closes the dialog, opens BabyMessageListActivity with a fade animation and finishes the
 * login-select screen, so back does not return to it.
 */
package com.ksyun.family;

import android.content.DialogInterface;
import android.content.Intent;

import com.ksyun.family.babymsg.BabyMessageListActivity;

class GoToBabyMessageListListener implements DialogInterface.OnClickListener {
	final LoginSelectActivity activity;

	GoToBabyMessageListListener(LoginSelectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		Intent intent = new Intent(activity.getApplicationContext(),
				BabyMessageListActivity.class);
		activity.startActivity(intent);
		// Must come after startActivity so it replaces that launch's transition.
		activity.overridePendingTransition(R.anim.fade, R.anim.hold);
		activity.finish();
	}
}

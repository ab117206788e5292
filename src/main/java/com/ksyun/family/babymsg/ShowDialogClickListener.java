/*
 * Opens the upload dialog, whose camera and video listeners in this package close it before
 * capturing.
 */
package com.ksyun.family.babymsg;

import android.view.View;
import android.view.View.OnClickListener;

class ShowDialogClickListener implements OnClickListener {
	final BabyMessageListActivity activity;

	ShowDialogClickListener(BabyMessageListActivity a) {
		activity = a;
	}
	
	@Override
	public void onClick(View v) {
		activity.showDialog(BabyMessageListActivity.DIALOG_UPLOAD);
	}

}

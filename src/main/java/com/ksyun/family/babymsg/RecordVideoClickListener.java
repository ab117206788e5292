/*
 * Closes the upload dialog, then asks the activity to capture video, tagging the result with
 * REQUEST_CAPTURE_VIDEO as the photo path does with its own code.
 */
package com.ksyun.family.babymsg;

import android.view.View;
import android.view.View.OnClickListener;

class RecordVideoClickListener implements OnClickListener {
	final BabyMessageListActivity activity;
	
	RecordVideoClickListener(BabyMessageListActivity a) {
		activity = a;
	}

	@Override
	public void onClick(View v) {
		activity.dismissDialog(BabyMessageListActivity.DIALOG_UPLOAD);
		activity.captureVideo(BabyMessageListActivity.REQUEST_CAPTURE_VIDEO);
	}

}

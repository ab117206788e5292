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
		activity.dismissDialog(9003);
		// Closes dialog 9003, then starts video capture with request code 1007.
		activity.captureVideo(1007);
	}

}

/*
 * Saves the selected message to external storage by media type after checking that storage is
 * mounted, then logs the click.
 */
package com.ksyun.family.babymsg;

import android.view.View;
import android.view.View.OnClickListener;

import com.ksyun.family.R;
import com.ksyun.family.util.StorageUtils;

class SaveClickListener implements OnClickListener {
	final BabyMessageListActivity activity;
	
	SaveClickListener(BabyMessageListActivity a) {
		activity = a;
	}
	
	@Override
	public void onClick(View v) {
		// Without mounted storage, the more dialog stays open after the toast and no event is
		// logged.
		if (!StorageUtils.isExternalStorageMounted()) {
			activity.showToast(R.string.msg_sdcard_is_not_ready);
			return;
		}
		activity.dismissDialog(BabyMessageListActivity.DIALOG_MORE);
		// Audio messages save nothing but still log click_save.
		switch (activity.selectedMessage.getMediaType()) {
		case IMAGE:
			activity.saveImage();
			break;
		case VIDEO:
			activity.saveVideo();
			break;
		default:
			break;
		}
		activity.reportEvent(activity.app.getStoredMobile(),
				"click_save");
	}

}

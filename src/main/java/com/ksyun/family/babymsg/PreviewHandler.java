/*
 * Applies LoadPhotoTask and send-button messages on the main thread. 1003 shows the progress
 * dialog; 1001 clears the photo view, shows cachedBitmap if present and closes the dialog; 1002
 * re-enables send.
 */
package com.ksyun.family.babymsg;

import android.os.Handler;
import android.os.Message;

class PreviewHandler extends Handler {

	final BabyPhotoPreviewActivity activity;

	PreviewHandler(BabyPhotoPreviewActivity act) {
		activity = act;
	}

	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {
		case 1001:
			activity.photoView.setImageResource(android.R.color.transparent);

			if (BabyPhotoPreviewActivity.cachedBitmap != null) {
				activity.photoView.setImageBitmap(BabyPhotoPreviewActivity.cachedBitmap);
			}
			activity.dismissProgressDialog();
			break;

		case 1002:
			activity.enableSend();
			break;

		case 1003:
			activity.showProgressDialog();
			break;
		}
	}

}

package com.ksyun.family.babymsg;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;

class UploadClickListener implements OnClickListener {
	final BabyMessageListActivity activity;

	UploadClickListener(BabyMessageListActivity a) {
		activity = a;
	}

	@Override
	public void onClick(View v) {
		activity.dismissDialog(BabyMessageListActivity.DIALOG_UPLOAD);
		// Closes dialog 9003, then picks an image from the gallery with request code 1003.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, BabyMessageListActivity.REQUEST_PICK_PHOTO);
		activity.reportEvent(activity.app.getStoredMobile(),
				"click_upload_from_gallery");
	}

}

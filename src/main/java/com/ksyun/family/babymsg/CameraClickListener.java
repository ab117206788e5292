/*
 * Starts a still-photo capture from the upload dialog, writing to a timestamped file recorded on
 * the activity, and reports the click.
 */
package com.ksyun.family.babymsg;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;

import com.ksyun.family.FamilyPaths;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

class CameraClickListener implements OnClickListener {
	final BabyMessageListActivity activity;

	CameraClickListener(BabyMessageListActivity a) {
		activity = a;
	}
	
	@Override
	public void onClick(View v) {
		activity.dismissDialog(BabyMessageListActivity.DIALOG_UPLOAD);
		Intent intent = new Intent();
		PackageManager pkgManager = activity.getPackageManager();
		// With a launch intent for the stock camera package the capture is pinned to it; otherwise
		// any app handling ACTION_IMAGE_CAPTURE may answer.
		Intent camIntent = pkgManager.getLaunchIntentForPackage(
				"com.android.camera");
		if (camIntent != null) {
			intent.setPackage("com.android.camera");
		}
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		// The name is the local time to the second plus .jpeg, so two shots in the same second
		// share a name.
		String filename = DateFormat.format(
				"yyyyMMdd_HHmmss", 
				Calendar.getInstance(Locale.CHINA)) + ".jpeg";
		activity.cameraFile = new File(FamilyPaths.familyDir, filename);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(activity.cameraFile));
		activity.startActivityForResult(intent, BabyMessageListActivity.REQUEST_CAPTURE_PHOTO);
		activity.reportEvent(activity.app.getStoredMobile(),
				"click_upload_with_camera");
	}


}

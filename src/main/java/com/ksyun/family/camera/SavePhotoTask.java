/*
 * Saves captured photo bytes through CameraActivity.savePhoto off the main thread. It then opens
 * CameraPreviewActivity with the saved path under request code 1001 and reports a take_photo
 * success for the stored mobile. Null or empty data does nothing.
 */
package com.ksyun.family.camera;

import android.content.Intent;
import android.os.AsyncTask;

import com.ksyun.family.babymsg.CameraPreviewActivity;

/**
 * 保存照片任务
 * 
 */
class SavePhotoTask
		extends
		AsyncTask<Void, Void, Void> {
	final CameraActivity activity;

	public SavePhotoTask(CameraActivity activity, byte[] data) {
		super();
		this.activity = activity;
		photoData = data;
	}

	private byte[] photoData;

	@Override
	protected Void doInBackground(Void... params) {
		if (photoData != null && photoData.length > 0) {
			String path = activity.savePhoto(photoData);
			Intent intent = new Intent(activity.getApplicationContext(),
					CameraPreviewActivity.class);
			intent.putExtra("extra_path", path);
			activity.startActivityForResult(intent, 1001);
			activity.reportEventState(activity.app.getStoredMobile(), "take_photo",
					"success");
		}
		return null;
	}
}

/*
 * Previews a camera photo and uploads it as a new message, as the camera variant of
 * BabyPhotoPreviewActivity. sendMessage uploads only the full photo. onPhotoUploaded parses the
 * server reply and creates the message, and retake relaunches the capture.
 */
package com.ksyun.family.babymsg;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ksyun.family.R;
import com.ksyun.family.transfer.TaskResult;

import java.io.File;

import org.json.JSONObject;

public class CameraPreviewActivity extends BabyPhotoPreviewActivity {
	
	@Override
	protected void onPhotoUploaded(TaskResult result, BabyMessage message) {
		dismissProgressDialog();
		String json = (String) result.getData();
		// An empty reply ends here after the dialog closes, with no toast and no event reported.
		if (TextUtils.isEmpty(json)) {
			return;
		}
		showToast(R.string.msg_upload_success);
		try {
			JSONObject obj = new JSONObject(json);
			JSONObject first = obj.getJSONObject("data");
			String object = first.getString("object");
			String contentType = first.getString("content-type");
			if (TextUtils.equals("image/*", contentType)) {
				createMessage(message.getText(), null, null, object, 0, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reported even when parsing fails, as long as the reply was non-empty.
		reportEvent(app.getStoredMobile(), "upload_photo", "success");
	}
	
	@Override
	protected void sendMessage(File photo, File smallPhoto) {
		showProgressDialog(R.string.uploading);
		uploadPhoto(photo);
	}

	@Override
	protected void onVideoUploaded(TaskResult result, BabyMessage msg) {
		
	}

	@Override
	protected void onPhotoClick() {
		
	}

	@Override
	protected String getReferPage() {
		return "camera_preview";
	}

	@Override
	protected void retake() {
		Intent intent = new Intent();
		// The intent is pinned to that package only when it is installed. Otherwise any capture
		// app may answer.
		if (getPackageManager().getLaunchIntentForPackage("com.android.camera") != null) {
			intent.setPackage("com.android.camera");
		}
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		// The old file is removed so the capture writes fresh into tempFile. The result comes back
		// with request code 1001.
		if (tempFile.exists()) {
			tempFile.delete();
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		startActivityForResult(intent, 1001);
		reportEvent(app.getStoredMobile(), "click_upload_with_camera");
	}

	@Override
	protected String getRetakeText() {
		return getString(R.string.retake);
	}

	@Override
	protected void initPreview() {
		
	}
}

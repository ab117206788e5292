/*
 * Gallery variant of the photo preview. The chosen image is uploaded whole, and once the server
 * reply names the stored object a message is created from it. retake reopens the image picker
 * instead of the camera.
 */
package com.ksyun.family.babymsg;

import android.content.Intent;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ksyun.family.R;
import com.ksyun.family.transfer.TaskResult;

import java.io.File;

import org.json.JSONObject;

public class UploadPhotoPreviewActivity extends BabyPhotoPreviewActivity {
	
	@Override
	protected void onPhotoUploaded(TaskResult result, BabyMessage message) {
		dismissProgressDialog();
		String json = (String) result.getData();
		// An empty reply closes the dialog and stops, with no toast, no message and no event.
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
		reportEvent(app.getStoredMobile(), "upload_photo", "success");
	}
	
	@Override
	protected void sendMessage(File photo, File smallPhoto) {
		showProgressDialog(R.string.uploading);
		// Only the full-size photo is sent, and smallPhoto is ignored.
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
		return "upload_photo_preview";
	}

	@Override
	protected void retake() {
		// Picks from external images. The result comes back with request code 1003.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, 1003);
		reportEvent(app.getStoredMobile(), "click_upload_from_gallery");
	}

	@Override
	protected String getRetakeText() {
		return getString(R.string.reselect);
	}

	@Override
	protected void initPreview() {
		
	}
}

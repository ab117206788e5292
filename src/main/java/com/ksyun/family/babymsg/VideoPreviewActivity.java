/*
 * Previews a recorded video and uploads it in two steps. sendMessage checks for Wi-Fi, uploads the
 * cover image and copies the video to a timestamped file. onPhotoUploaded keeps the cover's object
 * name in remoteObject and starts the video upload, and onVideoUploaded then creates a message
 * linking the video and cover objects. photoPath holds the video path and thumbPath a frame from
 * it, and both are set again after a re-recording.
 */
package com.ksyun.family.babymsg;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.Md5Utils;
import cn.sybedor.android.utils.NetworkUtils;

import com.ksyun.family.FamilyPaths;
import com.ksyun.family.R;
import com.ksyun.family.transfer.TaskResult;
import com.ksyun.family.util.FamilyDirs;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

public class VideoPreviewActivity extends BabyPhotoPreviewActivity {

	/**
	 * The copy of the video that is actually uploaded and later read for its duration. It must be
	 * set before onPhotoUploaded runs, since that callback uploads it.
	 */
	private File recordedFile;
	private File uploadFile;
	/**
	 * The cover's object name from the first upload, passed as the fourth createMessage argument
	 * alongside the video.
	 */
	private String remoteObject;

	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	private long readVideoDuration(File videoFile) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(videoFile.getAbsolutePath());
		String s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The duration metadata is in milliseconds, and integer division truncates, so 65432 ms
		// gives 65 seconds.
		int millis = Integer.valueOf(s);
		return millis / 1000;
	}
	
	private void showDuration() {
		// The title shows whole seconds followed by a double-quote mark, for example 65".
		setTitleInfo(readVideoDuration(new File(photoPath)) + "\"");
	}
	
	// The cover photo is uploaded first, then the video itself
	@Override
	protected void onPhotoUploaded(TaskResult result, BabyMessage message) {
		// An empty cover response stops here, closing the progress dialog, and the video is never
		// uploaded. A parse error still uploads it with remoteObject unchanged.
		String json = (String) result.getData();
		if (TextUtils.isEmpty(json)) {
			dismissProgressDialog();
			return;
		}
		try {
			JSONObject obj = new JSONObject(json);
			JSONObject first = obj.getJSONObject("data");
			remoteObject = first.getString("object");
		} catch (Exception e) {
			e.printStackTrace();
		}
		uploadVideo(recordedFile);
	}
	
	@Override
	protected void sendMessage(File video, File cover) {
		showProgressDialog();
		// Without Wi-Fi the upload is refused and nothing is copied.
		if (!NetworkUtils.isWifiConnected(getApplicationContext())) {
			dismissProgressDialog();
			showToast(R.string.msg_cannot_upload_3g);
			return;
		}
		// The cover image goes first. The video follows from onPhotoUploaded.
		uploadPhoto(cover);
		// Named by the current time in compactDateFormat, under familyDir.
		recordedFile = new File(FamilyPaths.familyDir, FamilyPaths.compactDateFormat.format(new Date()) + ".mp4");
		FileUtils.copy(video, recordedFile, video.length());
		uploadFile = cover;
	}

	@Override
	protected void onVideoUploaded(TaskResult result, BabyMessage msg) {
		dismissProgressDialog();
		String json = (String) result.getData();
		if (TextUtils.isEmpty(json)) {
			return;
		}
		showToast(R.string.msg_upload_success);
		try {
			// The duration is read from the local copy, not from the server reply.
			long duration = readVideoDuration(recordedFile);
			JSONObject obj = new JSONObject(json);
			JSONObject first = obj.getJSONObject("data");
			String object = first.getString("object");
			String contentType = first.getString("content-type");
			// Only an exact "video/mpeg" type creates a message, built from the text, the video
			// object, the cover object and the duration in seconds.
			if (TextUtils.equals("video/mpeg", contentType)) {
				createMessage(msg.getText(), null, object, remoteObject, duration, 0);	
				// Keeps a local copy of the recording where BabyMessage.getVideoFileName looks for
				// it: the md5 of the returned object name, with ".mp4".
				String localPath = FamilyDirs.getStorageDir() + Md5Utils.getMd5(object) + ".mp4";
				FileUtils.copy(recordedFile, new File(localPath), recordedFile.length());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		reportEvent(app.getStoredMobile(), "upload_video", "success");
	}

	@Override
	protected String getReferPage() {
		return "video_preview";
	}

	@Override
	protected void retake() {
		captureVideo(1002);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1002:
				// The result lands in this fixed file: a returned content uri is resolved through
				// MediaStore to a real path and copied here.
				String video = FamilyDirs.getStorageDir() + "su27.mp4";
				if (data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						String[] proj = {MediaStore.Video.Media.DATA};
						Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
						if (cursor != null) {
							if (cursor.getCount() > 0) {
								cursor.moveToFirst();
								String filePath = cursor.getString(cursor.getColumnIndex(proj[0]));
								FileUtils.copy(new File(filePath), new File(video), new File(filePath).length());
							}
							cursor.close();
						}
					}
				}
				// Checked even when no uri came back, so a file already at the fixed path is used.
				// If no file exists there, the preview is left unchanged.
				File file = new File(video);
				if (file.exists()) {
					thumbPath = extractVideoFrame(file, 10);
					photoPath = video;
					tempPath = photoPath + ".temp";
					new LoadPhotoTask(this, thumbPath).execute();
					showDuration();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected String getRetakeText() {
		return getString(R.string.re_recording);
	}

	@Override
	protected void initPreview() {
		// Video previews hide the note view and show the length in the title.
		View noteView = getNoteView();
		if (noteView != null) {
			noteView.setVisibility(View.GONE);
		}
		showDuration();
	}

	@Override
	protected void onPhotoClick() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(new File(photoPath));
		intent.setDataAndType(uri, "video/*");
		startActivity(intent);
	}
}

/*
 * Shares the selected message's picture in the background, between showing and dismissing the
 * activity's progress dialog. doInBackground loads the screen-size thumbnail through the image
 * loader. It then shares the small thumbnail file if it exists, or else the screen thumbnail path.
 */
package com.ksyun.family.babymsg;

import android.os.AsyncTask;
import android.widget.ImageView;

import com.ksyun.family.FamilyApplication;
import com.ksyun.family.util.FamilyDirs;

import java.io.File;

import cn.sybedor.android.log.LogUtil;

class ShareImageTask extends AsyncTask<Void, Void, Boolean> {
	final BabyMessageListActivity activity;
	
	ShareImageTask(BabyMessageListActivity a) {
		activity = a;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		// Loaded at 200 by 200 with CENTER_INSIDE and no callbacks.
		FamilyApplication.getInstance().getImageLoader().loadImage(activity.selectedMessage.getThumbnailUrlForScreen(activity), 
				200, 200, ImageView.ScaleType.CENTER_INSIDE, null, null, null);
		String thumbPath = FamilyDirs.getStorageDir() 
				+ activity.selectedMessage.getThumbMd5ForScreen(activity.getApplicationContext());
		String smallPath = FamilyDirs.getStorageDir() 
				+ activity.selectedMessage.getSmallThumbMd5();
		File smallFile = new File(smallPath);
		try {
			if (smallFile.exists()) {
				activity.weixinShare.shareImage(true, smallPath);
			} else {
				activity.weixinShare.shareImage(true, thumbPath);
			}
		} catch (Throwable e) {
			// Any throwable from sharing is logged with the thumb path; the result is false either
			// way, and onPostExecute ignores it.
			LogUtil.info("BabyListActivity", thumbPath, e);
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		activity.dismissProgressDialog();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.showProgressDialog();
	}
}

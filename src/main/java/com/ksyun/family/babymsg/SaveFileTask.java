/*
 * Copies a file to a target off the UI thread and reports the outcome to the list handler:
 * MSG_SAVE_SUCCESS with the target path, or 2004 on failure.
 */
package com.ksyun.family.babymsg;

import android.os.AsyncTask;
import android.os.Message;

import java.io.File;

import cn.sybedor.android.utils.FileUtils;

class SaveFileTask extends AsyncTask<Void, Void, Boolean> {
	private File sourceFile;
	private File targetFile;
	final BabyMessageListActivity activity;
	
	public SaveFileTask(BabyMessageListActivity a, File s, File t) {
		activity = a;
		sourceFile = s;
		targetFile = t;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		return FileUtils.copy(sourceFile, targetFile, sourceFile.length());
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// The message is built as a success and only its what is switched, so a failure still
		// carries the target path in obj.
		Message msg = activity.uiHandler.obtainMessage(BabyMessageListActivity.MSG_SAVE_SUCCESS, targetFile.getAbsolutePath());
        if (!result) {
        	msg.what = 2004;
        }
        msg.sendToTarget();
	}



}

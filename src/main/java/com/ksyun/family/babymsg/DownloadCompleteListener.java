/*
 * Adapts a download callback to a prepared Message: progress is ignored, and completion sends that
 * Message to its handler without the file.
 */
package com.ksyun.family.babymsg;

import android.os.Message;

import com.ksyun.family.transfer.DownloadProgressListener;

import java.io.File;

class DownloadCompleteListener implements DownloadProgressListener {
	final BabyMessageListActivity activity;
	final Message message;
	
	DownloadCompleteListener(BabyMessageListActivity a, Message msg) {
		activity = a;
		message = msg;
	}
	
	@Override
	public void onProgress(long progress, long max) {
	}

	@Override
	public void onComplete(File result) {
		message.sendToTarget();
	}

}

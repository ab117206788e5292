/*
 * Bridges a download outcome to a prepared Message: success sends it unchanged, and failure first
 * rewrites what to 2004, which the list handler shows as a save failure.
 */
package com.ksyun.family.babymsg;

import android.os.Message;

import com.ksyun.family.transfer.DownloadListener;

class SaveResultCallbackAdapter implements DownloadListener {
	final BabyMessageListActivity activity;
	final Message message;
	
	SaveResultCallbackAdapter(BabyMessageListActivity a, Message msg) {
		activity = a;
		message = msg;
	}
	
	@Override
	public void onDownloadSuccess(String path) {
		message.sendToTarget();
	}

	@Override
	public void onDownloadFailure(String url) {
		message.what = 2004;
		message.sendToTarget();
	}

}

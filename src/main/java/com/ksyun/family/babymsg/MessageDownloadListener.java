/*
 * Forwards one row's download progress and completion to the adapter's handler, tagged with the
 * row position and holder.
 */
package com.ksyun.family.babymsg;

import android.os.Message;

import com.ksyun.family.transfer.DownloadProgressListener;

import java.io.File;

class MessageDownloadListener implements DownloadProgressListener {
	final BabyMessageAdapter adapter;
	final int position;
	final MessageViewHolder holder;
	
	MessageDownloadListener(BabyMessageAdapter a, int pos, MessageViewHolder h) {
		adapter = a;
		position = pos;
		holder = h;
	}
	
	@Override
	public void onProgress(long progress, long max) {
		if (max > 0) {
			// The percentage uses long arithmetic: 512 of 2048 gives 25, and a max of 0 or less
			// sends nothing.
			int p = (int) (100 * progress / max);
			adapter.handler.obtainMessage(
					1002, p, position, holder).sendToTarget();
		}
	}

	@Override
	public void onComplete(File result) {
		Message msg = adapter.handler.obtainMessage(
				1001, 0, position, holder);
		// Message 1001 carries the finished file's absolute path under "extra_path".
		msg.getData().putString("extra_path", result.getAbsolutePath());
		msg.sendToTarget();
	}

}

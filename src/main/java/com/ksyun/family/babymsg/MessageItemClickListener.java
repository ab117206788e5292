/*
 * Opens a tapped row's media. Images open in ViewImageActivity; videos play from local storage or,
 * when the file is absent, start downloading.
 */
package com.ksyun.family.babymsg;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.ksyun.family.gallery.ViewImageActivity;
import com.ksyun.family.util.FamilyDirs;

import java.io.File;

class MessageItemClickListener implements OnItemClickListener {
	final BabyMessageListActivity activity;
	
	MessageItemClickListener(BabyMessageListActivity a) {
		activity = a;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view,
			int position, long id) {
		// The list's header rows come before the messages; anything outside the messages is ignored.
		position -= activity.listView.getHeaderViewsCount();
		// Rejects position 5 in a list of 5, as well as negative positions.
		if (activity.messages.size() <= position || position < 0) {
			return;
		}
		BabyMessage m = activity.messages.get(position);
		switch(m.getMediaType()) {
		case IMAGE:
			Intent intent = new Intent(activity.getApplicationContext(), ViewImageActivity.class);
			intent.putExtra("extra_message", m);
			activity.startActivity(intent);
			break;
		case VIDEO:
			// The local path joins the storage dir and the video file name with no separator
			// added.
			String filename = FamilyDirs.getStorageDir() + m.getVideoFileName();
			File file = new File(filename);
			if (file == null || !file.exists() || !file.isFile()) {
				// The row's tag holder, if any, is marked downloading and supplies its progress
				// listener; without a holder the download runs with a null listener.
				MessageViewHolder h = (MessageViewHolder) view.getTag();
				if (h != null) {
					h.downloading = true;
				}
				activity.familyApi.downloadFile(activity.getApplicationContext(), activity.getHandler(),
						m, FamilyDirs.getStorageDir(), m.getVideoFileName(), "video/mpeg", 
						h == null ? null : h.downloadListener);
			} else {
				// Shows the progress dialog before handing the file to any video player through
				// ACTION_VIEW.
				activity.showProgressDialog();
				Intent videoIntent = new Intent(Intent.ACTION_VIEW);
				videoIntent.setDataAndType(Uri.fromFile(file), "video/*");
				activity.startActivity(videoIntent);
			}
			break;
		default:
			break;
		}
	}

}

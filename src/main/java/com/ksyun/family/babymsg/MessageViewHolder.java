package com.ksyun.family.babymsg;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ksyun.family.transfer.DownloadProgressListener;

/**
 * Holds one row's views and download state; imageUrl is what state changes are matched against to
 * pick rows to reload.
 */
class MessageViewHolder {
	TextView durationText;
	TextView noteView;
	TextView infoView;
	TextView timeView;
	ImageView thumbView;
	ImageView typeIcon;
	ProgressBar loadingBar;
	ProgressBar downloadBar;
	View moreButton;
	View commentButton;
	View commentDivider;
	boolean downloading;
	int position;
	String imageUrl;
	DownloadProgressListener downloadListener;
}

package com.ksyun.family.babymsg;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ksyun.family.transfer.DownloadProgressListener;

/**
 * Holds one row's views and download state; messageId is what state changes are matched against to
 * pick rows to reload.
 */
class MessageViewHolder {
	TextView statusText;
	TextView titleView;
	TextView infoView;
	TextView timeView;
	ImageView thumbView;
	ImageView typeIcon;
	ProgressBar loadingBar;
	ProgressBar uploadBar;
	View contentView;
	View moreView;
	View actionsView;
	boolean downloading;
	int progress;
	String messageId;
	DownloadProgressListener downloadListener;
}

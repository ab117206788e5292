/*
 * Refreshes the timeline list when a 1001 message arrives; any other what is ignored.
 */
package com.ksyun.family.babymsg;

import android.os.Handler;
import android.os.Message;

class TimelineHandler extends Handler {
	final BabyMessageTimelineActivity activity;
	
	TimelineHandler(BabyMessageTimelineActivity a) {
		activity = a;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1001:
			activity.adapter.notifyDataSetChanged();
			break;
		default: break;
		}
	}

}

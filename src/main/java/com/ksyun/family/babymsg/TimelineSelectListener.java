/*
 * Returns the chosen message's id to the caller as "extra_message_id" with RESULT_OK, finishes the
 * timeline, then logs the selection.
 */
package com.ksyun.family.babymsg;

import android.app.Activity;
import android.content.Intent;

import com.ksyun.family.babymsg.adapter.MessageItemListener;

class TimelineSelectListener implements MessageItemListener {
	final BabyMessageTimelineActivity activity;
	
	TimelineSelectListener(BabyMessageTimelineActivity a) {
		activity = a;
	}

	@Override
	public void onItemSelected(BabyMessage msg) {
		Intent intent = new Intent();
		intent.putExtra("extra_message_id", msg.getMessageId());
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
		// finish() only schedules the close, so the event is still reported after it.
		activity.reportEvent(activity.app.getStoredMobile(),
				"timeline_select");
	}

}

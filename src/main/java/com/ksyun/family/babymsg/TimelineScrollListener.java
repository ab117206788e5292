/*
 * Tells the timeline adapter whether the list is flinging, by writing the activity's scrolling
 * flag and passing it on.
 */
package com.ksyun.family.babymsg;

import android.widget.AbsListView;

/*package*/ class TimelineScrollListener implements AbsListView.OnScrollListener {

	final BabyMessageTimelineActivity activity; 
	/*package*/ TimelineScrollListener(BabyMessageTimelineActivity activity) {
		this.activity = activity; 
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// Idle and finger-drag both count as not scrolling, and only a fling sets the flag to
		// true.
		case SCROLL_STATE_IDLE:
			activity.scrolling = false;
			break;
		case SCROLL_STATE_TOUCH_SCROLL:
			activity.scrolling = false;
			break;
		case SCROLL_STATE_FLING:
			activity.scrolling = true; 
			break;
		default:
			break;
		}
		// Pushed on every state change. activity.adapter must already be set, which onCreate does
		// before registering this listener.
		activity.adapter.setScrolling(activity.scrolling);
	}
}

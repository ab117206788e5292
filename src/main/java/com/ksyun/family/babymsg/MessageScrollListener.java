/*
 * Switches the adapter to thumbnail-only mode while the list flings, and back to full mode when
 * idle or dragged; scroll positions are ignored.
 */
package com.ksyun.family.babymsg;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

class MessageScrollListener implements OnScrollListener {
	final BabyMessageListActivity activity;
	
	MessageScrollListener(BabyMessageListActivity a) {
		activity = a;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// Only a fling sets thumbnail-only; a finger drag still loads full images.
		case OnScrollListener.SCROLL_STATE_FLING:
			activity.adapter.setThumbnailOnly(true);
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:
			activity.adapter.setThumbnailOnly(false);
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			activity.adapter.setThumbnailOnly(false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

}

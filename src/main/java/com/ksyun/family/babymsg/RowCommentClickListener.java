package com.ksyun.family.babymsg;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Forwards the click and its bound message to the adapter's commentListener, if one is set.
 */
class RowCommentClickListener implements OnClickListener {
	final BabyMessageAdapter adapter;
	final BabyMessage message;
	
	RowCommentClickListener(BabyMessageAdapter a, BabyMessage msg) {
		adapter = a;
		message = msg;
	}
	
	@Override
	public void onClick(View v) {
		if (adapter.commentListener != null) {
			adapter.commentListener.onClick(v, message);
		}
	}
}

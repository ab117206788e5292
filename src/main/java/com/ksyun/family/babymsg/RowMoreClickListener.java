package com.ksyun.family.babymsg;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Forwards the click and its bound message to the adapter's moreListener, if one is set.
 */
class RowMoreClickListener implements OnClickListener {
	final BabyMessageAdapter adapter;
	final BabyMessage message;
	
	RowMoreClickListener(BabyMessageAdapter a, BabyMessage msg) {
		adapter = a;
		message = msg;
	}
	
	@Override
	public void onClick(View v) {
		if (adapter.moreListener != null) {
			adapter.moreListener.onClick(v, message);
		}
	}
}

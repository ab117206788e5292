package com.ksyun.family.babymsg;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Forwards the click and its bound message to the adapter's actionListener, if one is set.
 */
class MessageMoreClickListener implements OnClickListener {
	final BabyMessageAdapter adapter;
	final BabyMessage message;
	
	MessageMoreClickListener(BabyMessageAdapter a, BabyMessage msg) {
		adapter = a;
		message = msg;
	}
	
	@Override
	public void onClick(View v) {
		if (adapter.actionListener != null) {
			adapter.actionListener.onClick(v, message);
		}
	}
}

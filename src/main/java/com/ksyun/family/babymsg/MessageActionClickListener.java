package com.ksyun.family.babymsg;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Forwards the click and its bound message to the adapter's listener, if one is set.
 */
class MessageActionClickListener implements OnClickListener {
	final BabyMessageAdapter adapter;
	final BabyMessage message;
	
	MessageActionClickListener(BabyMessageAdapter a, BabyMessage msg) {
		adapter = a;
		message = msg;
	}
	
	@Override
	public void onClick(View v) {
		if (adapter.listener != null) {
			adapter.listener.onClick(v, message);
		}
	}
}

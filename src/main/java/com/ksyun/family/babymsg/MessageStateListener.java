/*
 * Reacts to a state change for a key by reloading the photo into every active row whose imageUrl
 * equals that key.
 */
package com.ksyun.family.babymsg;

import android.text.TextUtils;

import com.ksyun.family.builder.StateCallback;

import java.util.Iterator;

class MessageStateListener implements StateCallback {
	final BabyMessageAdapter adapter;
	
	MessageStateListener(BabyMessageAdapter a) {
		adapter = a;
	}
	
	@Override
	public void onStateChanged(String key, String state, boolean isEncrypted) {
		Iterator<MessageViewHolder> it = adapter.activeHolders.iterator();
		while (it.hasNext()) {
			MessageViewHolder holder = it.next();
			// Each matching row reloads; state and isEncrypted are not read.
			if (TextUtils.equals(key, holder.imageUrl)) {
				adapter.loadPhoto(key, holder);
			}
		}
	}

}

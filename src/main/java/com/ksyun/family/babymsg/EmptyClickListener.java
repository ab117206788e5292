/*
 * Click listener that does nothing. The adapter sets it on every note view, so taps there trigger
 * no action.
 */
package com.ksyun.family.babymsg;

import android.view.View;

class EmptyClickListener implements View.OnClickListener {

	final BabyMessageAdapter adapter;

	EmptyClickListener(BabyMessageAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
	}
}

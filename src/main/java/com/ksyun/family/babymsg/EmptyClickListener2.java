/*
 * Handles clicks by doing nothing, so a view using it reacts to taps with no effect.
 */
package com.ksyun.family.babymsg;

import android.view.View;
import android.view.View.OnClickListener;

class EmptyClickListener2 implements OnClickListener {
	final BabyMessageAdapter adapter;

	EmptyClickListener2(BabyMessageAdapter a) {
		adapter = a;
	}
	
	@Override
	public void onClick(View v) {
	}
}

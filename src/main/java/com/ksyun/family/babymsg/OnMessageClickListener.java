/*
 * Callback for a click on a view, given the message it belongs to.
 */
package com.ksyun.family.babymsg;

import android.view.View;

public interface OnMessageClickListener {
	void onClick(View v, BabyMessage msg);
}

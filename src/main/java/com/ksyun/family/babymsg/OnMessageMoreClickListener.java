/*
 * Click callback that also receives the message tied to the view.
 */
package com.ksyun.family.babymsg;

import android.view.View;

public interface OnMessageMoreClickListener {
	void onClick(View v, BabyMessage msg);
}

package com.ksyun.family.babymsg.adapter;

import com.ksyun.family.babymsg.BabyMessage;

/**
 * Told when a photo of the timeline is tapped.
 */
public interface MessageItemListener {

	void onItemSelected(BabyMessage msg);
}

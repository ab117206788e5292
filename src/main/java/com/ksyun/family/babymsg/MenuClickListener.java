/*
 * Advances a stored guide step on every tap and acts on the new step, then hides the mask and may
 * show the empty view.
 */
package com.ksyun.family.babymsg;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.ksyun.family.setting.SettingActivity;

class MenuClickListener implements OnClickListener {
	final BabyMessageListActivity activity;

	MenuClickListener(BabyMessageListActivity a) {
		activity = a;
	}
	
	@Override
	public void onClick(View v) {
		// Negative steps count as 0: the first tap gives 1 (upload dialog), the second 2
		// (settings), and later taps only increment.
		int step = activity.getShownGuide();
        if (step < 0) {
        	step = 0;
        }
        step++;
        activity.setShownGuide(step);
    	switch (step) {
    	case 1: //guide to upload
    		activity.showDialog(BabyMessageListActivity.DIALOG_UPLOAD);
    		break;
    	case 2://guide to setting
			Intent settingIntent = new Intent(activity.getApplicationContext(),
					SettingActivity.class);
			activity.startActivityForResult(settingIntent, BabyMessageListActivity.REQUEST_SETTING);
			activity.reportEvent(activity.app.getStoredMobile(),
					"click_setting");
    		break;
    	default:
    		break;
    	}
    	activity.maskView.setVisibility(View.GONE);
		// The empty view shows only when no load is in progress and the list is null or empty.
		if (!activity.loading && 
				(activity.messages == null 
					|| activity.messages.size() == 0)) {
			activity.emptyView.setVisibility(View.VISIBLE);
		}
	}

}

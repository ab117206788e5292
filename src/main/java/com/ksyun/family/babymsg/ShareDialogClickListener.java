/*
 * Shares the selected message's image from the more dialog. After a network check it confirms the
 * share client is installed and supports timeline sharing, then starts ShareImageTask.
 */
package com.ksyun.family.babymsg;

import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;

import com.ksyun.family.R;

import cn.sybedor.android.log.LogUtil;

class ShareDialogClickListener implements OnClickListener {
	final Dialog dialog;
	final BabyMessageListActivity activity;
	
	ShareDialogClickListener(BabyMessageListActivity a, Dialog d) {
		activity = a;
		dialog = d;
	}
	
	@Override
	public void onClick(View v) {
		// Offline, only the constructor's dialog is closed and click_share is not logged.
		if (!activity.checkNetwork(true)) {
			dialog.dismiss();
			return;
		}
		try {
			activity.dismissDialog(BabyMessageListActivity.DIALOG_MORE);
			if (!activity.weixinShare.isWeixinInstalled()) {
				activity.showToast(R.string.no_weixin);
			} else if (!activity.weixinShare.isTimelineSupported()) {
				activity.showToast(R.string.not_support_friends);
			} else {
				new ShareImageTask(activity).execute();
			}
		} catch (Exception e1) {
			// Exceptions from the checks or from starting the task are only logged; click_share is
			// still reported.
			LogUtil.info("BabyListActivity", "winxin", e1);
		}
		
		activity.reportEvent(activity.app.getStoredMobile(),
				"click_share");
	}


}

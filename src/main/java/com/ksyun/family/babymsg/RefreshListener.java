/*
 * Handles pull-to-refresh by checking the network, asking for the new-message count and posting
 * MSG_QUERY_MESSAGES; offline, that query falls back to cached JSON.
 */
package com.ksyun.family.babymsg;

import com.ksyun.family.widget.RefreshCallback;

class RefreshListener implements RefreshCallback {
	final BabyMessageListActivity activity;
	
	RefreshListener(BabyMessageListActivity a) {
		activity = a;
	}

	@Override
	public void onRefresh() {
		activity.checkNetwork(true);
    	activity.queryNewMessageCount();
        activity.uiHandler.sendEmptyMessage(BabyMessageListActivity.MSG_QUERY_MESSAGES);
	}

}

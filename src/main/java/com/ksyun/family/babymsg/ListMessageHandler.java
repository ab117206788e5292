/*
 * Dispatches the list activity's messages by what. These cover loading messages online or from
 * cache, showing or hiding the loading view, ending a refresh, selecting a row and reporting save
 * results.
 */
package com.ksyun.family.babymsg;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.ksyun.family.R;

import cn.sybedor.android.log.LogUtil;

class ListMessageHandler extends Handler {
	final BabyMessageListActivity activity;
	
	ListMessageHandler(BabyMessageListActivity a) {
		activity = a;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case BabyMessageListActivity.MSG_QUERY_MESSAGES:
			// loading is set here and never cleared in this handler; the menu click reads it
			// before showing the empty view.
			activity.loading = true;
			String json = null;
			if (activity.checkNetwork(false)) {
				json = activity.getMessagesJson();
				// Shows the loading view only when the empty view is hidden and no cached JSON
				// exists.
				if (activity.emptyView.getVisibility() != View.VISIBLE) {
					if (TextUtils.isEmpty(json)) {
						activity.emptyLoadingView.setVisibility(View.VISIBLE);
					}
				}
				String mobile = activity.getCurrentAccount();
		    	String token = activity.getToken(mobile);
		    	String familyId = activity.getFamilyId(mobile);
				// The page size is at least 1000: a pageSize of 20 requests 1000, and one of 1500
				// requests 1500.
				activity.familyApi.loadMessages(activity.getApplicationContext(), 
						activity.getHandler(), token, familyId, String.valueOf(-1),
						activity.pageSize >= 1000 ? 
								activity.pageSize : 1000);
				LogUtil.debug("BabyListActivity", "load msgs from network");
			} else {
				json = activity.getMessagesJson();
				if (!TextUtils.isEmpty(json)) {
					activity.handleMessageList(json);
					activity.emptyLoadingView.setVisibility(View.GONE);
				}
				LogUtil.debug("BabyListActivity", "load msgs from local");
			}
			
			break;
		case 2006:
			activity.loadingView.setVisibility(View.VISIBLE);
			break;
		case 2007:
			activity.loadingView.setVisibility(View.GONE);
			break;
		case BabyMessageListActivity.MSG_REFRESH_COMPLETE:
			activity.listView.onRefreshComplete();
			break;
		case BabyMessageListActivity.MSG_SELECT_MESSAGE:
			// An arg1 of 0 selects row 2; any arg1 from -2 to size-1 passes the check.
			int position = msg.arg1 + 2;
			if (position >= 0 && position < activity.messages.size() + 2) {
				activity.listView.setSelection(position);
			}
			break;
		case BabyMessageListActivity.MSG_SAVE_SUCCESS:
			activity.showToast(activity.getString(R.string.save_success, msg.obj));
			activity.reportEvent(activity.app.getStoredMobile(),
					"save_message", "success");
			break;
		case 2004:
			// 2004 is the failure code that SaveFileTask and SaveResultCallbackAdapter switch to.
			activity.showToast(R.string.save_fail);
			activity.reportEvent(activity.app.getStoredMobile(),
					"save_message", "fail");
			break;
		default:
			break;
		}
	}

}

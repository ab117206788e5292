package com.ksyun.family.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.text.TextUtils;

/**
 * 接收短信发送结果的广播，并把结果转交给回调
 * 
 * @see SmsSendCallback
 */
public class SentSmsReceiver extends BroadcastReceiver {
	public static String sentSmsAction = "com.ksyun.family.SENT_SMS_ACTION";
	private SmsSendCallback listener;

	/**
	 * 用于注册该广播接收者
	 */
	public static IntentFilter createIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(sentSmsAction);
		return filter;
	}

	public void setListener(SmsSendCallback listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (TextUtils.equals(sentSmsAction, intent.getAction())) {
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				if (listener != null)
					listener.onSuccess();
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE: // 1
			case SmsManager.RESULT_ERROR_RADIO_OFF:
			case SmsManager.RESULT_ERROR_NULL_PDU:
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				if (listener != null)
					listener.onFailure(getResultCode());
				break;
			}
		}
	}

}

package com.ksyun.family.sms;

/**
 * 用于处理短信发送广播返回的result code，Error code
 * 
 * @see SentSmsReceiver
 */
public interface SmsSendCallback {
	/**
	 * {@link android.telephony.SmsManager#RESULT_ERROR_GENERIC_FAILURE}
	 * RESULT_ERROR_GENERIC_FAILURE
	 * 
	 * @param code Error code
	 */
	public void onFailure(int code);
	
	/**
	 * RESULT_OK
	 */
	public void onSuccess();
}

package com.ksyun.family.sms;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import cn.sybedor.android.log.LogUtil;

/**
 * 监听短信发件箱的变化，逐条记录，并为每条新出现的短信发送一次短信已发送的广播
 * 
 * @see SentSmsReceiver
 */
public class SmsOutboxObserver extends ContentObserver {

	private Context context;
	private static int lastId;

	public SmsOutboxObserver(Handler handler, Context context) {
		super(handler);
		this.context = context;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Cursor cursor = context.getContentResolver().query(
				Uri.parse("content://sms/outbox"), null, null, null, null);
		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			StringBuilder sb = new StringBuilder();
			sb.append("_id=").append(id)
					.append(",address=").append(cursor.getString(cursor.getColumnIndex("address")))
					.append(";body=").append(cursor.getString(cursor.getColumnIndex("body")))
					.append(";time=").append(cursor.getLong(cursor.getColumnIndex("date")))
					.append(";status=").append(cursor.getLong(cursor.getColumnIndex("status")))
					.append(";type=").append(cursor.getLong(cursor.getColumnIndex("type")));
			LogUtil.info("ReceiveSendSMS", sb.toString());

			if (id > lastId) {
				lastId = id;
				Intent intent = new Intent(SentSmsReceiver.sentSmsAction);
				context.sendBroadcast(intent);
			}
		}
		cursor.close();
	}

}

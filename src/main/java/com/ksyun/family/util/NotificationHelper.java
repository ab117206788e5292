package com.ksyun.family.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ksyun.family.BasicActivity;
import com.ksyun.family.LogoActivity;
import com.ksyun.family.R;
import com.ksyun.family.message.NotifyMessage;

import java.util.List;

/**
 * 统一管理通知栏消息
 */
public class NotificationHelper {

	/**
	 * 取消通知栏消息
	 */
	public void cancelNotifications(Context context) {
		NotificationManager notiManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notiManager.cancel(1001);
		notiManager.cancel(1000);
	}

	/**
	 * 界面回到前台时取消通知栏消息
	 */
	public void cancelOnResume(BasicActivity activity) {
		cancelNotifications(activity);
	}

	/**
	 * 应用不在前台且不是当前群组时显示通知栏消息
	 */
	public void showNotification(Context context, String message,
			String packageName, String from, boolean isCurrentGroup) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> lists = am.getRunningTasks(1);
		boolean isBackground = false;
		if (lists != null && lists.size() > 0) {
			String topActivityPackageName = lists.get(0).topActivity
					.getPackageName();
			isBackground = !TextUtils.equals(topActivityPackageName,
					context.getPackageName());
		} else {
			isBackground = true;
		}

		if (!isCurrentGroup && isBackground) {
			NotifyMessage notifyMessage = new NotifyMessage(
					message);
			Intent intent = new Intent(context, LogoActivity.class);
			intent.putExtra("from", from != null ? from : packageName);
			intent.putExtra("msgType", notifyMessage.getMsgType());
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_CANCEL_CURRENT);
			Notification notification = new Notification(R.drawable.logo,
					notifyMessage.getContent(), System.currentTimeMillis());
			// 更新通知栏
			notification.setLatestEventInfo(context, context.getString(R.string.app_name), notifyMessage.getContent(),
					pendingIntent);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.tickerText = notifyMessage.getContent();
			notification.number = notifyMessage.getCount();
			NotificationManager notiManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notiManager.notify(1001, notification);
		}
	}
}

/*
 * Reports when a page becomes visible and when it stops being visible, while ignoring brief hides.
 * show posts message 1, and scheduleHide posts message 2 at the front of the queue. Message 2 may
 * schedule message 3, which sends the hide report three seconds later unless a new show removes it
 * first. The shown flag lets each report fire only on a real change of state.
 */
package com.ksyun.family;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import cn.sybedor.android.log.ReportStore;

import com.ksyun.family.data.AppInfoReport;

public class PageReportHandler extends Handler {

	/**
	 * A single shared instance, built on the looper of whichever thread first calls with a
	 * non-null context; contexts passed later are not stored.
	 */
	private static PageReportHandler instance;
	private final Context context;
	private final ReportStore reporter;
	private boolean shown = false;
	private long lastShowTime = 0;

	private PageReportHandler(Context context) {
		super(Looper.myLooper());
		this.context = context;
		this.reporter = ReportStore.getInstance(context);
	}

	private static PageReportHandler getInstance(Context context) {
		if (instance == null && context != null) {
			instance = new PageReportHandler(context);
		}
		return instance;
	}

	public static void show(Context context, String obj) {
		PageReportHandler handler = getInstance(context);
		handler.sendMessage(handler.obtainMessage(1, obj));
	}

	public static void scheduleHide(Context context, String obj) {
		PageReportHandler handler = getInstance(context);
		handler.sendMessageAtFrontOfQueue(handler.obtainMessage(2, obj));
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			removeMessages(3);
			removeMessages(2);
			lastShowTime = SystemClock.elapsedRealtime();
			if (!shown) {
				shown = true;
				String str = null;
				if (msg.obj != null)
					str = String.valueOf(msg.obj);
				reporter.send(new AppInfoReport(context, str, AppInfoReport.NAME_SHOW));
			}
			break;
		case 2:
			// A hide that arrives within 1000 ms of the last show is dropped. For example, a show
			// at 0 and a hide at 500 send nothing, while a hide at 2000 sends the hide report near
			// 5000.
			if (SystemClock.elapsedRealtime() - lastShowTime > 1000) {
				sendMessageDelayed(obtainMessage(3, msg.obj), 3000);
			}
			break;
		case 3:
			if (shown) {
				shown = false;
				String str = null;
				if (msg.obj != null)
					str = String.valueOf(msg.obj);
				reporter.send(new AppInfoReport(context, str, AppInfoReport.NAME_HIDE));
			}
			break;
		}
		super.handleMessage(msg);
	}
}

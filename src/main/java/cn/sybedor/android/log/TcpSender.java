/*
 * Sends one report over HTTP on its own thread, with up to three attempts that stop at the first
 * success; the "ksc.report.url" system property overrides the default endpoint.
 */
package cn.sybedor.android.log;

import android.content.Context;

import cn.sybedor.android.utils.HttpUtils;
import cn.sybedor.android.utils.SystemProperties;

final class TcpSender extends Thread {

	final AbsReport report;
	final Context context;

	TcpSender(AbsReport report, Context context) {
		this.report = report;
		this.context = context;
	}

	@Override
	public void run() {
		String data = report.getSendStr(context, false);
		int tryCount = 0;
		while (tryCount < 3) {
			try {
				HttpUtils.sendData(SystemProperties.get("ksc.report.url", "http://info.example"), data, "client; android");
				// Ends the loop after a success.
				tryCount = 3;
			} catch (Throwable e) {
				LogUtil.info("ReportWriter", "Failed send tcp data.", e);
				tryCount++;
			}
		}
	}
}

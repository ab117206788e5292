/*
 * Base AsyncTask for network requests: doInBackground checks connectivity and either posts an
 * error result to the handler or runs the subclass's performRequest. Subclasses report results
 * through sendResult and log API outcomes as "api_request" EventReports sent via ReportStore.
 * These reports use the mobile number loaded from preferences at construction.
 */
package com.ksyun.family.transfer;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import cn.sybedor.android.log.ReportStore;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.android.utils.PreferenceStore;

import com.ksyun.family.data.EventReport;

public abstract class ReportTask extends AsyncTask<Void, Void, Void> {
	public ReportTask(Context context, Handler handler, int requestCode) {
		this.context = context;
		this.handler = handler;
		this.requestCode = requestCode;
		reporter = ReportStore.getInstance(this.context);
		// Runs after context is set because loadMobile reads preferences through it; since this is
		// a constructor call, an override runs before subclass fields are initialised.
		mobileNumber = loadMobile();
	}

	protected final void sendResult(int what, TaskResult obj, Handler handler) {
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = what;
			msg.obj = obj;
			// The task's requestCode travels in the message data under "request_code", while what
			// and obj carry the result.
			msg.getData().putInt("request_code", requestCode);
			handler.sendMessage(msg);
		}
	}

	/**
	 * 用来实际被继承者运行的方法
	 */
	protected abstract void performRequest();

	@Override
	protected final Void doInBackground(Void... params) {
		TaskResult errorRet = new TaskResult();
		// Without a network, the handler gets what 10000 with an APP_ERROR result of code 10001,
		// and performRequest is skipped.
		if (!NetworkUtils.isNetworkAvailable(context)) {
			errorRet.setErrorType(ErrorType.APP_ERROR);
			errorRet.setCode(10001);
			errorRet.setShowError(showError);
			sendResult(10000, errorRet, handler);
			return null;
		}
		performRequest();

		return null;
	}

	private void reportState(String api, String state) {
		reportApiEvent(api, "state", state);
	}

	protected void reportSuccess(String api) {
		reportState(api, "success");
	}

	private void reportApiEvent(String apiName, String... attrs) {
		// Prefixes the pair "api", apiName: reportSuccess("login") yields
		// ["api","login","state","success"], and null attrs give just the prefix.
		String[] fullAttrs = new String[2 + (attrs == null ? 0 : attrs.length)];
		fullAttrs[0] = "api";
		fullAttrs[1] = apiName;
		for (int i = 0, len = attrs == null ? 0 : attrs.length; i < len; i++) {
			fullAttrs[i + 2] = attrs[i];
		}
		EventReport report = new EventReport(context, mobileNumber,
				"api_request", fullAttrs);
		reporter.send(report);
	}

	protected String loadMobile() {
		return PreferenceStore.getInstance(context).getString("mobile", null);
	}

	protected boolean showError = true;
	protected Context context;
	protected Handler handler;
	protected int requestCode;
	private ReportStore reporter;
	protected String mobileNumber;
}

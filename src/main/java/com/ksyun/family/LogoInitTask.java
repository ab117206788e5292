/*
 * Runs first-launch setup on the AsyncTask background thread: it creates a shortcut and sends an
 * init report.
 */
package com.ksyun.family;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import cn.sybedor.android.utils.PreferenceStore;

import com.ksyun.family.data.AppInfoReport;

class LogoInitTask extends AsyncTask<Void, Void, Void> {
	final LogoActivity activity;

	LogoInitTask(LogoActivity activity) {
		this.activity = activity;
	}

	protected Void initFirstLaunch(Void... params) {
		PreferenceStore pref = PreferenceStore.getInstance(activity.getApplicationContext());
		// A missing flag counts as a first launch. It is committed as false before the shortcut
		// and report, so those steps are not retried later even if they fail.
		if (pref.getBoolean("first_time_launch", true)) {
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean("first_time_launch", false);
			edit.commit();
			activity.createShortcut();
			activity.sendReport(new AppInfoReport(activity.getApplicationContext(), activity.getCurrentAccount(), AppInfoReport.NAME_INIT));
		}
		return null;
	}

	@Override
	protected Void doInBackground(Void[] params) {
		return initFirstLaunch(params);
	}
}

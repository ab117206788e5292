package cn.sybedor.android.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.List;

/**
 * Device and app values for reports, as strings. Null when a value is not known.
 */
public final class EnvInfo {

	public static String get(Context context, EnvKey key) {
		switch (key) {
		case APP_VERSION:
			try {
				return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		case DEVICE_ID:
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		case APP_PACKAGE:
			return context.getPackageName();
		case DEVICE_MODEL:
			return Build.MODEL;
		case SCREEN_SIZE:
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			return dm.widthPixels + "x" + dm.heightPixels;
		case SDK_VERSION:
			return Build.VERSION.RELEASE;
		case OPERATORS:
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm == null ? null : tm.getNetworkOperatorName();
		case PROCESS_NAME:
			return getProcessName(context);
		default:
			// CHANNEL: the app is built without a distribution channel
			return null;
		}
	}

	private static String getProcessName(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes != null) {
			int pid = Process.myPid();
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.pid == pid) {
					return info.processName;
				}
			}
		}
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : null;
	}
}

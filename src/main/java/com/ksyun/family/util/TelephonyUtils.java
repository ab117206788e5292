package com.ksyun.family.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyUtils {

	public static String getPhoneNumber(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		 return manager.getLine1Number();
	}

	public static boolean hasSim(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int state = manager.getSimState();

		switch (state) {
		case TelephonyManager.SIM_STATE_ABSENT:
			return false;
		case TelephonyManager.SIM_STATE_READY:
			return true;
		}
		return false;
	}
}

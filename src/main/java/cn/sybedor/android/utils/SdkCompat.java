package cn.sybedor.android.utils;

import android.os.Build;

public final class SdkCompat {

	public static int getSdkInt() {
		return Build.VERSION.SDK_INT;
	}
}

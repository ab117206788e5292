package cn.sybedor.android.utils;

import android.content.Context;

/**
 * Keeps the application context for the library.
 */
public final class ContextHolder {

	private static Context sContext;

	public static void init(Context context) {
		sContext = context;
	}
}

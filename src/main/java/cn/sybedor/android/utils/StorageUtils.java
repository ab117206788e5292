package cn.sybedor.android.utils;

import android.content.Context;

import java.io.File;

public final class StorageUtils {

	/**
	 * The app's own folder: on external storage when mounted is true and it can be had, else in
	 * internal storage.
	 */
	public static File getAppDir(Context context, boolean mounted) {
		File dir = mounted ? context.getExternalFilesDir(null) : null;
		return dir != null ? dir : context.getFilesDir();
	}
}

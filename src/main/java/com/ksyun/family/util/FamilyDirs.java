package com.ksyun.family.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * 统一目录管理
 * 
 */
public class FamilyDirs {

	/**
	 * 外部存储根目录下的 /.family/
	 */
	private static String storageDir;

	static {
		storageDir = android.os.Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/.family/";
		ensureDir(storageDir);
	}
	
	public static String getStorageDir() {
		return storageDir;
	}
	
	public static void ensureDir(String path) {
		if (!TextUtils.isEmpty(path) || !new File(path).exists() || !new File(path).isDirectory())
			new File(path).mkdirs();
	}
}

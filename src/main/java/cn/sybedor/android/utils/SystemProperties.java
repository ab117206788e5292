package cn.sybedor.android.utils;

import android.text.TextUtils;

/**
 * Reads android.os.SystemProperties (hidden) through reflection. The default is returned when a
 * property is unset or empty, or cannot be read.
 */
public final class SystemProperties {

	public static String get(String key, String def) {
		try {
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			String value = (String) clazz.getMethod("get", String.class).invoke(null, key);
			return TextUtils.isEmpty(value) ? def : value;
		} catch (Exception e) {
			return def;
		}
	}

	public static boolean getBoolean(String key, boolean def) {
		try {
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			return (Boolean) clazz.getMethod("getBoolean", String.class, boolean.class).invoke(null, key, def);
		} catch (Exception e) {
			return def;
		}
	}
}

package com.ksyun.family.util;

import android.text.TextUtils;
import android.util.Base64;

public class Base64Utils {

	public static String decodeBase64(String str) {
		if (!TextUtils.isEmpty(str)) {
			return new String(Base64.decode(str, Base64.DEFAULT));
		} else {
			return str;
		}
	}

	public static String encodeBase64(String str) {
		return TextUtils.isEmpty(str) ? str : Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
	}
}

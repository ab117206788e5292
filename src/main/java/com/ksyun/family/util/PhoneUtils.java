package com.ksyun.family.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneUtils {
	private static final Pattern PHONE_PATTERN = Pattern.compile("\\d{11}");

	/**
	 * check if a phone number is valid
	 */
	public static final boolean isValidPhone(String phone) {
		if (TextUtils.isEmpty(phone) || phone.length() < 11)
			return false;

		return PHONE_PATTERN.matcher(phone).matches();
	}

	/**
	 * normalize phone number
	 */
	public static final String normalizePhone(String phone) {
		if (TextUtils.isEmpty(phone))
			return "";

		String defaultPrefix = "+86";
		String stripped = phone.replaceAll(" ", "");
		if (phone.startsWith(defaultPrefix)) {
			stripped = stripped.substring(defaultPrefix.length()).trim();
		}
		return stripNonDigits(stripped);
	}

	public static String stripNonDigits(String srcStr) {
		Pattern nondigits = Pattern.compile("[^0-9]");
		Matcher m = nondigits.matcher(srcStr);
		return m.replaceAll("").trim();
	}
}

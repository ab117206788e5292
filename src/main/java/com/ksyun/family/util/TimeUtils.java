package com.ksyun.family.util;

import android.content.Context;

import com.ksyun.family.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TimeUtils {
	
	/**
	 * time format: yyyy-MM-dd HH:mm:ss
	 */
	public static final DateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * parse date string to long
	 */
	public static long parseTime(String time) throws ParseException {
		return dateFormat.parse(time).getTime();
	}
	
	/**
	 * 获取本地化的相对时间字符串，时间晚于当前时间时原样返回
	 * @param time 时间串（格式：yyyy-MM-dd HH:mm:ss）
	 */
	public static String getRelativeTime(Context context, String time) {
		long now = System.currentTimeMillis();
		long timeMs = now;
		try {
			timeMs = TimeUtils.parseTime(time);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String str = time;
		long span = now - timeMs;
		if (span >= 0) {
			long minute = (long) Math.floor(span / (1000 * 60));
			if (minute < 60) {
				str = context.getString(R.string.time_min,
						minute == 0 ? 1 : minute);
			} else {
				long hour = (long) Math.floor(span / (1000 * 60 * 60));
				if (hour < 24) {
					str = context.getString(R.string.time_hour, hour);
				} else {
					long day = (long) Math.floor(span / (1000 * 60 * 60 * 24));
					if (day < 30) {
						str = context.getString(R.string.time_day, day);
					} else {
						long month = (long) Math.floor(span / (1000l * 60 * 60 * 24 * 30));
						if (month < 12) {
							str = context.getString(R.string.time_month, month);
						} else {
							long year = (long)Math.floor(span / (1000l * 60 * 60 * 24 * 365));
							str = context.getString(R.string.time_year,  year);
						}
					}
				}
			}

		}

		return str;
	}
}

/*
 * Holds a SimpleDateFormat built from the pattern given to the constructor.
 */
package com.ksyun.family.camera;

import java.text.SimpleDateFormat;

/**
 * 时间截格式化
 *
 */
class TimestampFormatter {
	private SimpleDateFormat dateFormat;

	public TimestampFormatter(String val) {
		dateFormat = new SimpleDateFormat(val);
	}
}

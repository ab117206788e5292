package com.ksyun.family.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class StreamUtils {

	public static String readStreamToString(InputStream is) {
		if (is == null)
			return null;

		String result = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] byteArray = new byte[4096];
		int count;
		try {
			while ((count = is.read(byteArray)) != -1) {
				bos.write(byteArray, 0, count);
			}
		} catch (IOException e) {
			try {
				is.close();
			} catch (IOException closeError) {
			}
			throw new RuntimeException("stream2String IOException", e);
		}

		try {
			try {
				result = new String(bos.toByteArray(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				result = new String(bos.toByteArray());
			}
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		return result;
	}
}

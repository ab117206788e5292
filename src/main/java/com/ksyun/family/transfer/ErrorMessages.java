/*
 * Translates numeric error codes into localized messages. A static table maps server codes in the
 * 550–900 range and the app-side codes 10001 and 10002 to string resources; HttpTask sets 10002 on
 * a connect timeout. getErrorMessage looks a code up and resolves the resource through the given
 * Context.
 */
package com.ksyun.family.transfer;

import android.content.Context;
import android.util.SparseIntArray;

import com.ksyun.family.R;

public class ErrorMessages {

	/**
	 * Key is the error code and value is a string resource id; it is filled once by the static
	 * block below.
	 */
	private static SparseIntArray errorStrings = new SparseIntArray();

	static {
		errorStrings.put(10001,
				R.string.msg_network_unavailable);
		errorStrings.put(550,
				R.string.ERROR_CODE_INVALID_TOKEN);
		errorStrings.put(551,
				R.string.ERROR_CODE_INVALID_DEVICE_ID);
		errorStrings.put(552,
				R.string.ERROR_CODE_INVALID_PASSWORD);
		errorStrings.put(553,
				R.string.ERROR_CODE_INVALID_FAMILY);
		errorStrings.put(554,
				R.string.ERROR_CODE_INVALID_MOBILE);
		errorStrings.put(555,
				R.string.ERROR_CODE_INVALID_VERIFY_CODE);
		errorStrings.put(556,
				R.string.ERROR_CODE_INVALID_MEMBER_ID);
		errorStrings.put(557,
				R.string.ERROR_CODE_FAMILY_NOT_INIT);
		errorStrings.put(560,
				R.string.ERROR_CODE_CAN_NOT_DELETE_SELF);
		errorStrings.put(561,
				R.string.ERROR_CODE_MEMBER_NOT_IN_FAMILY);
		errorStrings.put(562,
				R.string.ERROR_CODE_CAN_NOT_REGISTER_TWICE);
		errorStrings.put(563,
				R.string.ERROR_CODE_MEMBER_ALREADY_IN_FAMILY);
		errorStrings.put(564,
				R.string.ERROR_CODE_CAN_NOT_MODIFY_SELF_MOBILE);
		errorStrings.put(
				565,
				R.string.ERROR_CODE_MEMBER_ALREADY_IN_OTHER_FAMILY);
		errorStrings.put(580,
				R.string.ERROR_CODE_PWD_LENGTH_INVALID);
		errorStrings.put(581,
				R.string.ERROR_CODE_MOBILE_FORMAT_INVALID);
		errorStrings.put(582,
				R.string.ERROR_CODE_APPELLATION_LENGTH_INVALID);
		errorStrings.put(583,
				R.string.ERROR_CODE_CHILDNAME_LENGTH_INVALID);
		errorStrings.put(584,
				R.string.ERROR_CODE_TEXT_LENGTH_INVALID);
		errorStrings.put(599,
				R.string.ERROR_CODE_FORCE_UPDATE);
		errorStrings.put(888,
				R.string.ERROR_CODE_SERVER_UPDATING);
		errorStrings.put(900,
				R.string.ERROR_CODE_NO_PASSWORD);
		errorStrings.put(10002,
				R.string.ERROR_CODE_HOST_CONNECT_TIMEOUT);
		errorStrings.put(570,
				R.string.ERROR_CODE_RATE_TOO_FAST);
	}

	public static final String getErrorMessage(Context context, int code) {
		// indexOfKey is checked first because SparseIntArray.get returns 0 for an absent key,
		// which is not a usable resource id. For example, 552 yields the invalid-password text,
		// while 404 yields null, so callers must handle null.
		int index = errorStrings.indexOfKey(code);
		if (index >= 0) {
			return context.getString(errorStrings.get(code));
		} else {
			return null;
		}
	}

}

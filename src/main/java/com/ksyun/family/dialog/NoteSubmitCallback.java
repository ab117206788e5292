package com.ksyun.family.dialog;

import android.view.View;

public interface NoteSubmitCallback {
	/**
	 * res is the text at submit time, and view is the EditText it came from.
	 */
	void onSubmit(String res, View view);
}

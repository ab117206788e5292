package com.ksyun.family.dialog;

import android.view.View;

public interface NoteSubmitCallback {
	/**
	 * text is the text at submit time, and view is the EditText it came from.
	 */
	void onSubmit(String text, View view);
}

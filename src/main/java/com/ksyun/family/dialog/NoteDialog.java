/*
 * Bottom note-input dialog. Its editText is assigned by NoteDialogBuilder.create, and until then
 * setHint and setText do nothing.
 */
package com.ksyun.family.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

public class NoteDialog extends Dialog {
	EditText editText;

	public NoteDialog(Context context, int theme) {
		super(context, theme);
	}

	public void setHint(String hint) {
		if (editText != null)
			editText.setHint(hint);
	}

	public void setText(String text) {
		if (editText != null)
			editText.setText(text);
	}

	@Override
	public void cancel() {
		// Any exception thrown by the framework cancel is swallowed.
		try {
			super.cancel();
		} catch (Exception e) {
			// ignored
		}
	}
}

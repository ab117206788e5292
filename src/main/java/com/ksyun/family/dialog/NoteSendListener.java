/*
 * Send-button handler that calls the callback on every click, without checking or setting
 * submitted, so the callback must be non-null.
 */
package com.ksyun.family.dialog;

import android.view.View;
import android.widget.EditText;

class NoteSendListener implements View.OnClickListener {
	final EditText editText;
	final NoteDialogBuilder owner;

	NoteSendListener(NoteDialogBuilder owner, EditText editText) {
		this.owner = owner;
		this.editText = editText;
	}

	@Override
	public void onClick(View v) {
		owner.callback.onSubmit(editText.getText().toString(), editText);
	}
}

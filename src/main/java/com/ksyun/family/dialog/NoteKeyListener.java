/*
 * Enter-key handler for the note EditText that submits through the builder's callback at most once
 * per builder.
 */
package com.ksyun.family.dialog;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

class NoteKeyListener implements View.OnKeyListener {
	final EditText editText;
	final NoteDialogBuilder owner;

	NoteKeyListener(NoteDialogBuilder owner, EditText editText) {
		this.owner = owner;
		this.editText = editText;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the key-up of Enter is consumed; key-down and all other keys return false and are
		// left unhandled here.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				if (owner.callback != null && !owner.submitted) {
					owner.callback
							.onSubmit(editText.getText().toString(), editText);
				}
				owner.submitted = true;
				break;

			default:
				return false;
			}
			return true;
		}
		return false;
	}
}

package com.ksyun.family.babymsg;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.ksyun.family.BasicActivity;

/**
 * Watches the note dialog's field. On a preview screen the note becomes the text of the message
 * that is sent, and shows in the note view. On the list the comment is read on submit, so nothing
 * is kept here.
 */
class NoteTextWatcher implements TextWatcher {
	final BasicActivity activity;

	NoteTextWatcher(BasicActivity a) {
		activity = a;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (activity instanceof BabyPhotoPreviewActivity) {
			BabyPhotoPreviewActivity preview = (BabyPhotoPreviewActivity) activity;
			preview.babyMessage.setText(s.toString());
			((TextView) preview.getNoteView()).setText(s.toString());
		}
	}

}

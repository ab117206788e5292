package com.ksyun.family.util;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * deal with phone's textWatcher, filter invalid text
 * 
 * 
 */
public class PhoneTextWatcher implements TextWatcher {
	private EditText editText;

	public PhoneTextWatcher(EditText editText) {
		this.editText = editText;
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String input = s.toString();

		input = PhoneUtils.stripNonDigits(input);
		if (editText != null
				&& !TextUtils.equals(editText.getText().toString(), input)) {
			editText.setText(input);
			
			int len = editText.getText().length();
			editText.setSelection(len);
		}
	}
}

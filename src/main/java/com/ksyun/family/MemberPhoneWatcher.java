/*
 * Copies every edit of a phone field into its Member. Both callbacks are overridden without
 * calling super, so whatever PhoneTextWatcher does in them is replaced here.
 */
package com.ksyun.family;

import android.text.Editable;
import android.widget.EditText;

import com.ksyun.family.util.PhoneTextWatcher;

class MemberPhoneWatcher extends PhoneTextWatcher {
	final InviteMemberAdapter adapter;
	final Member member;

	MemberPhoneWatcher(InviteMemberAdapter adapter, EditText editText,
			Member member) {
		super(editText);
		this.adapter = adapter;
		this.member = member;
	}

	@Override
	public void afterTextChanged(Editable editable) {
		member.setPhone(editable.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
	}
}

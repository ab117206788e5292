package com.ksyun.family;

import android.content.Intent;
import android.provider.ContactsContract.Contacts;
import android.view.View;

/**
 * Picks a contact for the row at position. InviteMemberActivity puts the number into that row when
 * request 1001 returns.
 */
class PlusClickListener implements View.OnClickListener {
	final InviteMemberAdapter adapter;
	final int position;

	PlusClickListener(InviteMemberAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View view) {
		adapter.activity.editIndex = position;
		Intent intent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
		adapter.activity.startActivityForResult(intent, 1001);
	}
}

/*
 * Lists the invite activity's members, one editable row each. A row has a name label, a phone
 * field whose edits are copied back into its Member, and a plus button bound to the row position.
 */
package com.ksyun.family;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

class InviteMemberAdapter extends BaseAdapter {
	final InviteMemberActivity activity;

	InviteMemberAdapter(InviteMemberActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return activity.members.size();
	}

	@Override
	public Object getItem(int position) {
		return position >= 0 && position < activity.members.size() ? activity.members
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0L;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call and convertView is ignored, so the watcher added
		// below never piles up on a reused EditText.
		View view = activity.inflater.inflate(R.layout.adapter_invite_member,
				null);
		view.setOnTouchListener(activity.touchListener);
		final Member member = activity.members.get(position);
		TextView name = (TextView) view.findViewById(R.id.name);
		// Without an appellation, the label keeps whatever text the layout gives it.
		if (!TextUtils.isEmpty(member.getAppellation())) {
			name.setText(member.getAppellation());
		}
		EditText phone = (EditText) view.findViewById(R.id.phone);
		if (!TextUtils.isEmpty(member.getPhone())) {
			phone.setText(member.getPhone());
			// Puts the cursor after the last character of the stored number.
			phone.setSelection(member.getPhone().length());
		}

		phone.addTextChangedListener(new MemberPhoneWatcher(this, phone, member));
		View plus = view.findViewById(R.id.plus);
		plus.setOnClickListener(new PlusClickListener(this, position));
		return view;
	}

}

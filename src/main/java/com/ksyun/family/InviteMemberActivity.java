/*
 * Screen that lists family members to invite, seeded in onCreate with two grandparent entries
 * whose appellations depend on the role passed in extra_role. Members are added from a result
 * under request 1002, or get a phone number picked from contacts under request 1001; after each
 * change, message 2001 goes to memberListHandler. submitMembers sends inviteMembers, whose reply
 * is handled as request 90060; on success an SMS composer opens, addressed to every member with a
 * valid phone. The SMS text comes from request 90220 when that reply provides one, and from a
 * string resource otherwise. Skip, through enterMessageList, opens the message list and finishes
 * with RESULT_OK.
 */
package com.ksyun.family;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.ksyun.family.babymsg.BabyMessageListActivity;
import com.ksyun.family.sms.SmsSendCallback;
import com.ksyun.family.transfer.TaskResult;
import com.ksyun.family.util.PhoneUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 添加家庭成员界面
 */
public class InviteMemberActivity extends BasicActivity implements
		View.OnClickListener {

	private ListView memberList;
	private View footerView;
	private View nextButton;
	private View addButton;
	InviteMemberAdapter adapter;
	private ParentRole role;
	LayoutInflater inflater;

	protected ArrayList<Member> members = new ArrayList<Member>();
	/**
	 * Index of the member whose phone is being picked from contacts, or -1 for none; it is
	 * range-checked before use and reset to -1 after any pick that yields a non-empty phone.
	 */
	int editIndex = -1;

	private Handler memberListHandler = new MemberListHandler(InviteMemberActivity.this);

	/**
	 * Looks the contact up by id; if HAS_PHONE_NUMBER is positive, returns the first non-null
	 * NUMBER among its phone rows. Returns "" when the contact row is missing (after a toast) or a
	 * query throws. Both cursors are closed in finally, whichever path returns.
	 */
	private String queryPhoneByContactId(String contactId) {
		String phone = "";
		Cursor c = null;
		Cursor phones = null;
		try {
			c = getContentResolver().query(Contacts.CONTENT_URI, null,
					Contacts._ID + "=?", new String[] { contactId }, null);

			if (!c.moveToFirst()) {
				showToast(R.string.msg_select_contact_fail);
				return phone;
			}

			if (c.getInt(c.getColumnIndex(Contacts.HAS_PHONE_NUMBER)) > 0) {
				phones = getContentResolver().query(Phone.CONTENT_URI, null,
						Phone.CONTACT_ID + "=?", new String[] { contactId }, null);
				if (phones.moveToFirst()) {
					do {
						phone = phones.getString(phones.getColumnIndex(Phone.NUMBER));
						if (phone != null)
							return phone;
					} while (phones.moveToNext());

				}
			}

		} catch (Exception e) {
			phone = "";
			Log.w("InviteMemberActivity", "", e);
		} finally {
			try {
				if (c != null && !c.isClosed())
					c.close();
			} catch (Throwable e) {
				Log.w("InviteMemberActivity", "", e);
			}
			try {
				if (phones != null && !phones.isClosed())
					phones.close();
			} catch (Throwable e) {
				Log.w("InviteMemberActivity", "", e);
			}
		}
		return phone;
	}

	private SmsSendCallback callback = new InviteCallback(InviteMemberActivity.this);

	private void sendInviteSms() {
		// Each valid phone is followed by ";", so members with phones A and B give "A;B;", and a
		// member failing isValidPhone is left out.
		StringBuffer buffer = new StringBuffer();
		for (Member member : members) {
			if (PhoneUtils.isValidPhone(member.getPhone()))
				buffer.append(member.getPhone() + ";");
		}

		// Falls back to the string resource when request 90220 has not supplied text, whether
		// inviteSmsText is still null or empty.
		if (TextUtils.isEmpty(inviteSmsText))
			inviteSmsText = getString(R.string.text_sms);

		openSmsComposer(buffer.toString(), inviteSmsText);
	}

	/**
	 * Sends the whole members list, including the seeded grandparents, whether or not they have
	 * phones; filtering by valid phone happens only later, in sendInviteSms.
	 */
	final void submitMembers() {
		String account = getCurrentAccount();

		String token = getToken(account);

		String familyId = getFamilyId(account);

		familyApi.inviteMembers(getApplicationContext(),
				getHandler(), token, familyId, members);
	}

	/**
	 * RESULT_OK lets FamilyInitActivity, which started this screen for request 1001, finish as
	 * well.
	 */
	final void enterMessageList() {
		startActivity(new Intent(InviteMemberActivity.this,
				BabyMessageListActivity.class));
		overridePendingTransition(R.anim.fade, R.anim.hold);
		setResult(RESULT_OK);
		finish();
	}

	final void showSendSmsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.send_sms_msg));
		builder.setTitle(R.string.prompt);

		builder.setPositiveButton(R.string.ok,
				new InviteDialogConfirmListener(InviteMemberActivity.this));

		builder.create().show();
	}

	final void showSendSmsFailDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.msg_send_sms_fail));
		builder.setTitle(R.string.prompt);

		builder.setPositiveButton(R.string.skip_step,
				new InviteDialogRetryListener(InviteMemberActivity.this));

		builder.setNegativeButton(R.string.cancel,
				new InviteDialogCancelListener(InviteMemberActivity.this));

		builder.create().show();
	}

	@Override
	protected void handleFailure(TaskResult result, int requestCode) {
		super.handleFailure(result, requestCode);
		switch (requestCode) {
		// An invite failure reports both the invite_members and create_member failure events, once
		// each.
		case 90060:
			reportEvent(getCurrentAccount(), "invite_members", "fail");
			reportEvent(getCurrentAccount(), "create_member", "fail");
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_invite_member;
	}

	@Override
	protected void onSuccess(TaskResult result, int requestCode) {
		switch (requestCode) {
		case 90060:
			sendInviteSms();
			// Both success events are reported once per member, so three members produce three of
			// each.
			for (Member m : members) {
				reportEvent(getCurrentAccount(), "invite_members", "success");
				reportEvent(getCurrentAccount(), "create_member", "success");
			}
			break;
		// Reads data.sms into inviteSmsText. An empty value or a parse error keeps the previous inviteSmsText,
		// and a parse error logs the raw response.
		case 90220:
			try {
				JSONObject jsonObject = new JSONObject((String) result.getData())
						.getJSONObject("data");
				String smsText = jsonObject.getString("sms");
				if (!TextUtils.isEmpty(smsText)) {
					inviteSmsText = decodeField(smsText);
				}
			} catch (Exception e) {
				Log.e("InviteMemberActivity", (String) result.getData(), e);
			}
			break;
		}
	}

	@Override
	protected int[] getClickIds() {
		return new int[] { R.id.skip };
	}

	@Override
	protected String getReferPage() {
		return "invite_memeber";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1001:
				if (data != null) {
					// The contact id is the last path segment of the returned URI, and the phone
					// is normalized before the empty check; a blank result shows the toast and
					// leaves editIndex as it was.
					String phone = PhoneUtils.normalizePhone(queryPhoneByContactId(data
							.getData().getLastPathSegment()));
					if (TextUtils.isEmpty(phone)) {
						showToast(R.string.msg_select_contact_fail);
						break;
					}

					// An out-of-range index skips the update, but editIndex is still reset below.
					if (editIndex >= 0 && editIndex < members.size()) {
						members.get(editIndex).setPhone(phone);
						// Message 2001 is sent to memberListHandler after each change to the list.
						memberListHandler.sendEmptyMessage(2001);
					}
					editIndex = -1;
				}
				break;
			case 1002:
					// The new member comes back parcelled under extra_member; a null extra adds
					// nothing and sends no refresh.
					Member member = data.getParcelableExtra("extra_member");
				if (member != null) {
					members.add(member);
					memberListHandler.sendEmptyMessage(2001);
				}
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.skip:
			showProgressDialog();
			enterMessageList();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = getLayoutInflater();
		memberList = (ListView) findViewById(R.id.members);

		adapter = new InviteMemberAdapter(InviteMemberActivity.this);
		footerView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.layout_invite_member_footer, null);

		addButton = footerView.findViewById(R.id.add);
		addButton.setOnClickListener(new AddMemberClickListener(InviteMemberActivity.this));

		nextButton = footerView.findViewById(R.id.next);
		nextButton.setOnClickListener(new InviteSubmitListener(InviteMemberActivity.this));

		// addFooterView is called before setAdapter, which older Android versions require.
		memberList.addFooterView(footerView);
		memberList.setAdapter(adapter);

		// Any role other than MATHER, including a missing extra, seeds the paternal grandparents.
		role = (ParentRole) getIntent().getSerializableExtra("extra_role");

		if (role == ParentRole.MATHER) {
			Member grandpa = new Member();
			grandpa.setAppellation(getString(R.string.maternal_grandpa));
			members.add(grandpa);

			Member grandma = new Member();
			grandma.setAppellation(getString(R.string.maternal_grandma));
			members.add(grandma);
		} else {
			Member grandpa = new Member();
			grandpa.setAppellation(getString(R.string.grandpa));
			members.add(grandpa);

			Member grandma = new Member();
			grandma.setAppellation(getString(R.string.grandma));
			members.add(grandma);
		}

		// The text is requested only while inviteSmsText is null. An empty inviteSmsText counts as set here,
		// but sendInviteSms treats it as missing.
		if (inviteSmsText == null) {
			String account = getCurrentAccount();
			String token = getToken(account);

			String familyId = getFamilyId(account);
			familyApi.fetchFamilyInfo(getApplicationContext(),
					getHandler(), token, familyId);
		}

		setTitle(R.string.invite_member);
		// The receiver's callback is set to this activity's callback.
		smsReceiver.setListener(callback);
	}

}

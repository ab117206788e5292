/*
 * Form for adding or editing a family member: an appellation and a phone number, which can be
 * typed or picked from contacts. In edit mode the member arrives as extra_member and its fields
 * fill the inputs. On submit, the edited or new Member goes back to the caller with RESULT_OK,
 * along with an extra_need_invite flag that is set when the phone changed. Picking a contact
 * launches the system picker under request 1001 and reads the first non-null number of that
 * contact.
 */
package com.ksyun.family;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.ksyun.family.transfer.TaskResult;
import com.ksyun.family.util.PhoneTextWatcher;
import com.ksyun.family.util.PhoneUtils;

public class MemberActivity extends BasicActivity implements View.OnClickListener {
    private EditText appellationInput;
    private EditText phoneInput;
    private Member member;
    private boolean editMode;
    /**
     * Phone the member had when edit mode began; it stays null when adding, so any valid phone
     * then counts as changed.
     */
    private String originalPhone;

    /**
     * Returns the contact's first non-null phone number, or an empty string when the contact has
     * no phone or a query throws. Both cursors are closed in finally.
     */
    private String readContactPhone(String contactId) {
        String phoneNum = "";
        Cursor phones = null;
        Cursor contract = null;
        try {
            // 根据Uri查询相应的ContentProvider，cursor为获取到的数据集
            contract = this
                    .getContentResolver()
                    .query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + "=?",
                            new String[]{contactId}, null);
            if (contract.moveToFirst()) {
                int column_has_phone_number = contract
                        .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
                int hasPhone = contract
                        .getInt(column_has_phone_number);
                // A HAS_PHONE_NUMBER of 0 returns "" early; the finally block still closes the
                // contact cursor.
                if (hasPhone <= 0) {
                    return phoneNum;
                }
                // 查询该联系人的电话号码
                phones = this
                        .getContentResolver()
                        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                        + "=" + contactId, null, null);
                if (phones.moveToFirst()) {
                    // Walks the phone rows until one has a non-null NUMBER; if every row is null,
                    // phoneNum ends as null.
                    do {
                        phoneNum = phones.getString(phones.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));
                    } while (phoneNum == null && phones.moveToNext());
                }
            } else {
                this.showToast(R.string.msg_select_contact_fail);
            }
        } catch (Exception e) {
            // Any query failure yields an empty string, which onActivityResult reports as a failed
            // pick.
            phoneNum = "";
            Log.w("MemberActivity", "", e);
        } finally {
            try {
                if (contract != null && !contract.isClosed()) {
                    contract.close();
                }
                if (phones != null && !phones.isClosed()) {
                    phones.close();
                }
            } catch (Throwable e) {
                Log.w("MemberActivity", "", e);
            }
        }
        return phoneNum;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_member;
    }

    @Override
    protected void onSuccess(TaskResult result, int requestId) {

    }


    @Override
    protected int[] getClickIds() {
        return new int[]{R.id.next, R.id.plus};
    }

    @Override
    protected String getReferPage() {
        return "member";
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    if (data != null) {
                        Uri uri = data.getData();
                        // The picked contact URI ends with the contact id that readContactPhone
                        // queries.
                        String contactId = uri.getLastPathSegment();
                        String phone = PhoneUtils.normalizePhone(this.readContactPhone(contactId));
                        // An empty number after normalization shows the failure toast and keeps
                        // the previous input.
                        if (TextUtils.isEmpty(phone)) {
                            this.showToast(R.string.msg_select_contact_fail);
                        } else {
                            phoneInput.setText(phone);
                            this.reportEvent(getCurrentAccount(), "pick_contacts", new String[0]);
                        }
                    }
                    break;
            }
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                if (this.checkNetworkOrPrompt()) {
                    String appellation = appellationInput.getText().toString();
                    if (TextUtils.isEmpty(appellation)) {
                        this.showToast(R.string.msg_input_appellation);
                    } else {
                        String phone = phoneInput.getText().toString();
                        // Both checks run on the raw input text.
                        if (TextUtils.isEmpty(phone) || !PhoneUtils.isValidPhone(phoneInput.getText().toString())) {
                            this.showToast(R.string.msg_input_correct_phone_num);
                        } else {
                            Intent intent = new Intent();
                            // In add mode member is null, so a new one is created with id and role
                            // left at 0; in edit mode the parceled member keeps its id and role.
                            if (member == null) {
                                member = new Member();
                            }
                            member.setAppellation(appellationInput.getText().toString());
                            member.setPhone(phoneInput.getText().toString());
                            intent.putExtra("extra_member", member);
                            // extra_need_invite is true only when the phone is non-empty and
                            // differs from originalPhone; editing a member without changing the
                            // number gives false, while adding a member with any number gives
                            // true.
                            if (!TextUtils.isEmpty(member.getPhone())
                                    && !TextUtils.equals(originalPhone, member.getPhone())) {
                                intent.putExtra("extra_need_invite", true);
                            } else {
                                intent.putExtra("extra_need_invite", false);
                            }
                            this.setResult(RESULT_OK, intent);
                            this.finish();
                        }
                    }
                }
                break;
            case R.id.plus:
                Intent contract = new Intent();
                contract.setAction(Intent.ACTION_PICK);
                contract.setData(ContactsContract.Contacts.CONTENT_URI);
                this.startActivityForResult(contract, 1001);
                this.reportEvent(getCurrentAccount(), "click_pick_contacts", new String[0]);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appellationInput = (EditText) this.findViewById(R.id.appellation);
        phoneInput = (EditText) this.findViewById(R.id.phone);
        phoneInput.addTextChangedListener(new PhoneTextWatcher(phoneInput));
        this.editMode = this.getIntent().getBooleanExtra("extra_is_edit", false);
        if (editMode) {
            member = this.getIntent().getParcelableExtra("extra_member");
            // Edit mode without a member closes the screen at once, before the title is set.
            if (member == null) {
                this.finish();
                return;
            }
            originalPhone = member.getPhone();
            phoneInput.setText(originalPhone);
            if (!TextUtils.isEmpty(originalPhone)) {
                phoneInput.setSelection(originalPhone.length());
            }
            String appellation = member.getAppellation();
            appellationInput.setText(appellation);
            if (!TextUtils.isEmpty(appellation)) {
                appellationInput.setSelection(appellation.length());
            }
        }
        this.setTitle(R.string.add_new_member);
    }


}

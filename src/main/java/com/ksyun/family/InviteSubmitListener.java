/*
 * Validates member phone numbers before invitations go out. A non-empty invalid number stops with
 * a toast, and no non-empty numbers gives another toast; otherwise submitMembers runs.
 */
package com.ksyun.family;

import android.text.TextUtils;
import android.view.View;

import com.ksyun.family.util.PhoneUtils;


class InviteSubmitListener implements View.OnClickListener {
    final InviteMemberActivity activity;

    InviteSubmitListener(InviteMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showProgressDialog();
        // Becomes true once any member has a non-empty phone.
        boolean submit = false;
        for (Member member : this.activity.members) {
            submit |= !TextUtils.isEmpty(member.getPhone());
            // Empty phones are skipped; the first invalid one returns at once, so later members
            // are not checked.
            if (!TextUtils.isEmpty(member.getPhone()) && !PhoneUtils.isValidPhone(member.getPhone())) {
                activity.dismissProgressDialog();
                activity.showToast(R.string.msg_input_correct_phone_num);
                return;
            }
        }
        if (!submit) {
            activity.dismissProgressDialog();
            this.activity.showToast(R.string.msg_no_send_member);
        } else {
            // The progress dialog stays up on this path; only the failure branches dismiss it
            // here.
            activity.submitMembers();
        }
    }
}

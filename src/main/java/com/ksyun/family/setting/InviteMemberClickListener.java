/*
 * Invite action in the member popup: closes it, shows a toast instead of inviting the user's own
 * number, else sends an invitation and reports send_invite.
 */
package com.ksyun.family.setting;

import android.text.TextUtils;
import android.view.View;

import com.ksyun.family.Member;
import com.ksyun.family.R;

import java.util.ArrayList;
import java.util.List;

class InviteMemberClickListener implements View.OnClickListener {
    final FamilyMembersActivity activity;

    InviteMemberClickListener(FamilyMembersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.popupWindow.dismiss();
        // TextUtils.equals treats two nulls as equal, so a member with no phone is refused while
        // myMobile is null.
        if (TextUtils.equals(activity.myMobile, activity.member.getPhone())) {
            activity.showToast(R.string.msg_can_not_invite_self);
        }
        else {
            // sendInvitation takes a list, so the single member is wrapped.
            List<Member> list_members = new ArrayList<Member>();
            list_members.add(activity.member);
            activity.sendInvitation(list_members);
            activity.reportEvent(activity.app.getStoredMobile(),
                    "send_invite");
        }
    }

}

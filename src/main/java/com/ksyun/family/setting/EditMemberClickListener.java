/*
 * Edit action in the member popup: closes the popup and, after the network check passes, opens
 * MemberActivity in edit mode for the selected member and reports click_edit_member.
 */
package com.ksyun.family.setting;

import android.content.Intent;
import android.view.View;

import com.ksyun.family.MemberActivity;

class EditMemberClickListener implements View.OnClickListener {
    final FamilyMembersActivity activity;

    EditMemberClickListener(FamilyMembersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        activity.popupWindow.dismiss();

        // The popup is dismissed before this check, so it closes even when the network check
        // fails.
        if (activity.checkNetwork(true)) {

            Intent intent = new Intent(activity.getApplicationContext(), MemberActivity.class);
            intent.putExtra("extra_is_edit", true);
            intent.putExtra("extra_member", activity.member);
            activity.startActivityForResult(intent, 3002);
            activity.reportEvent(activity.app.getStoredMobile(), "click_edit_member");

        }

    }

}

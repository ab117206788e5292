package com.ksyun.family.setting;

import android.text.TextUtils;
import android.view.View;

class DeleteMemberClickListener implements View.OnClickListener {
    final FamilyMembersActivity activity;

    DeleteMemberClickListener(FamilyMembersActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {

        // The popup closes even when offline.
        activity.popupWindow.dismiss();

        if (activity.checkNetwork(true)) {

            // The user's own entry (phone equal to myMobile) goes to showDeleteSelfDialog; any
            // other entry is deleted.
            if (TextUtils.equals(activity.myMobile, activity.member.getPhone()))
                activity.showDeleteSelfDialog();
            else
                activity.deleteMember();

        }

    }

}

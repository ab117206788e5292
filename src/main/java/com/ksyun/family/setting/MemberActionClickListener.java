package com.ksyun.family.setting;

import android.text.TextUtils;
import android.view.View;

class MemberActionClickListener implements View.OnClickListener {
    final FamilyMembersActivity activity;

    MemberActionClickListener(FamilyMembersActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {

        // The popup closes even when offline.
        activity.popupWindow.dismiss();

        if (activity.checkNetwork(true)) {

            // The user's own entry (phone equal to familyKey) goes to pageDurationParams; any
            // other entry is deleted.
            if (TextUtils.equals(activity.familyKey, activity.member.getPhone()))
                activity.pageDurationParams();
            else
                activity.deleteMember();

        }

    }

}

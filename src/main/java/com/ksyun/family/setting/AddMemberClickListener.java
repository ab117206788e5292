/*
 * On a tap, hides the activity's mask view, starts MemberActivity for a result and reports a
 * click_add_member event.
 */
package com.ksyun.family.setting;

import android.content.Intent;
import android.view.View;

import com.ksyun.family.MemberActivity;

class AddMemberClickListener implements View.OnClickListener {
    final FamilyMembersActivity activity;

    AddMemberClickListener(FamilyMembersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        activity.maskView.setVisibility(View.GONE);

        Intent intent = new Intent(activity, MemberActivity.class);
        // Request code 3001 separates this result from the edit (3002) and my-info (3003)
        // launches.
        activity.startActivityForResult(intent, 3001);
        activity.reportEvent(activity.app.getStoredMobile(), "click_add_member");

    }

}

/*
 * Selection callback that stores the tapped member in the activity's member field, which the later
 * popup actions read.
 */
package com.ksyun.family.setting;

import com.ksyun.family.Member;

class SelectedMemberListener implements MemberSelectionCallback {
    final FamilyMembersActivity activity;

    SelectedMemberListener(FamilyMembersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMemberSelected(Member member) {
        activity.member = member;
    }

}

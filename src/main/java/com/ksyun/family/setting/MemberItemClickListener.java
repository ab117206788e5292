/*
 * Row tap listener made per row by MemberListAdapter: drops the adapter's shared popup just under
 * the row, then passes the row's member to the adapter's selection callback when one is set.
 */
package com.ksyun.family.setting;

import android.view.View;

import com.ksyun.family.Member;

class MemberItemClickListener implements View.OnClickListener {
    final MemberListAdapter adapter;
    final Member member;

    MemberItemClickListener(MemberListAdapter adapter, Member member) {
        this.adapter = adapter;
        this.member = member;

    }

    @Override
    public void onClick(View view) {
        adapter.popupWindow.showAsDropDown(view, 0, -10);
        if (adapter.listener != null) {
            adapter.listener.onMemberSelected(this.member);
        }
    }
}

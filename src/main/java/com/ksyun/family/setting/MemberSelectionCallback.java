/*
 * Receives the member whose row was tapped in MemberListAdapter.
 */
package com.ksyun.family.setting;

import com.ksyun.family.Member;

public interface MemberSelectionCallback {
    void onMemberSelected(Member member);
}

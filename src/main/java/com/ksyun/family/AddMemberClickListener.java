/*
 * Click handler that shows the progress dialog, opens MemberActivity for a result and reports a
 * click_add_member event for the stored mobile number.
 */
package com.ksyun.family;

import android.content.Intent;
import android.view.View;

class AddMemberClickListener implements View.OnClickListener {
    final InviteMemberActivity activity;

    AddMemberClickListener(InviteMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.showProgressDialog();
        Intent intent = new Intent(this.activity.getApplicationContext(), MemberActivity.class);
        // The picked result comes back to the activity's onActivityResult with requestCode 1002.
        this.activity.startActivityForResult(intent, 1002);
        this.activity.reportEvent(this.activity.app.getStoredMobile(), "click_add_member");
    }
}

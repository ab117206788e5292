package com.ksyun.family.setting;

import android.content.DialogInterface;

class ConfirmRefreshClickListener implements DialogInterface.OnClickListener {
    final FamilyMembersActivity activity;

    ConfirmRefreshClickListener(FamilyMembersActivity activity) {
        this.activity = activity;
    }

    /**
     * Confirm button: dismisses, then deletes activity.member with no network check here.
     */
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.deleteMember();
    }

}

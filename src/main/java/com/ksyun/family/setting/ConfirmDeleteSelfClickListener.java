/*
 * Confirm button of the delete-self dialog: closes the dialog, then calls the activity's
 * deleteMember, the same call made directly for other members.
 */
package com.ksyun.family.setting;

import android.content.DialogInterface;

class ConfirmDeleteSelfClickListener implements DialogInterface.OnClickListener {
    final FamilyMembersActivity activity;

    ConfirmDeleteSelfClickListener(FamilyMembersActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.deleteMember();
    }

}

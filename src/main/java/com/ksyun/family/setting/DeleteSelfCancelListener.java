/*
 * Dialog button listener whose only action is to dismiss the dialog, leaving the activity state
 * unchanged.
 */
package com.ksyun.family.setting;

import android.content.DialogInterface;

class DeleteSelfCancelListener implements DialogInterface.OnClickListener {
    final FamilyMembersActivity activity;

    DeleteSelfCancelListener(FamilyMembersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}

/*
 * Dialog button listener for the members screen that only dismisses the dialog and changes no
 * activity state.
 */
package com.ksyun.family.setting;

import android.content.DialogInterface;

class MembersDialogCloseListener implements DialogInterface.OnClickListener {
    final FamilyMembersActivity activity;

    MembersDialogCloseListener(FamilyMembersActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}

/*
 * Dialog button listener whose onClick only dismisses the dialog it was clicked in, with no other
 * effect.
 */
package com.ksyun.family.setting;

import android.content.DialogInterface;

class MembersDialogDismissListener implements DialogInterface.OnClickListener {
    final FamilyMembersActivity activity;

    MembersDialogDismissListener(FamilyMembersActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}

/*
 * Dialog button handler for declining an update: it dismisses the dialog and reports a
 * click_update event with cancel for the stored mobile number.
 */
package com.ksyun.family;

import android.content.DialogInterface;

class UpdateCancelListener implements DialogInterface.OnClickListener {
    final BasicActivity activity;

    UpdateCancelListener(BasicActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.activity.reportEvent(this.activity.app.getStoredMobile(), "click_update", "cancel");
    }
}

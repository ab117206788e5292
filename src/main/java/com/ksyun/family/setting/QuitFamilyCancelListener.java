/*
 * Cancel button for quitting the family from settings: it just dismisses the dialog, so nothing is
 * quit.
 */
package com.ksyun.family.setting;

import android.content.DialogInterface;

class QuitFamilyCancelListener implements DialogInterface.OnClickListener {
    final SettingActivity activity;

    QuitFamilyCancelListener(SettingActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}

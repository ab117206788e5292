package com.ksyun.family.setting;

import android.content.DialogInterface;

/**
 * Dialog button that only dismisses and changes no activity state.
 */
class SettingDialogOkListener implements DialogInterface.OnClickListener {
    final SettingActivity activity;

    SettingDialogOkListener(SettingActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}

/*
 * Confirm button of the logout dialog: clears the stored account, returns RESULT_OK with
 * extra_is_logout set, sends an exit report and closes the settings screen.
 */
package com.ksyun.family.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.ksyun.family.data.AppInfoReport;

class LogoutClickListener implements DialogInterface.OnClickListener {
    final SettingActivity activity;

    LogoutClickListener(SettingActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
        Intent i = new Intent();
        i.putExtra("extra_is_logout", true);
        this.activity.clearAccount(activity.app.getStoredMobile());
        // The result is set before finish so the caller receives the logout flag in its
        // onActivityResult.
        activity.setResult(Activity.RESULT_OK, i);
        this.activity.sendReport(new AppInfoReport(this.activity.getApplicationContext(),
                this.activity.getCurrentAccount(), AppInfoReport.NAME_EXIT));
        this.activity.finish();

    }

}

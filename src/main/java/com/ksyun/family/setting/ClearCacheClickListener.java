/*
 * Confirm button of the clear-cache dialog: dismisses the dialog, shows a clear_caching progress
 * dialog and starts ClearCacheTask, which dismisses that progress dialog when it finishes.
 */
package com.ksyun.family.setting;

import android.content.DialogInterface;

import com.ksyun.family.R;

class ClearCacheClickListener implements DialogInterface.OnClickListener {
    final SettingActivity activity;

    ClearCacheClickListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        activity.showProgressDialog(R.string.clear_caching);
        new ClearCacheTask(activity).execute(new Void[0]);
    }

}

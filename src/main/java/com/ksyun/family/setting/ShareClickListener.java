package com.ksyun.family.setting;

import android.content.DialogInterface;

class ShareClickListener implements DialogInterface.OnClickListener {
    final SettingActivity activity;

    ShareClickListener(SettingActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs a version check for the current account, and does nothing when checkNetwork fails.
     */
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();

        if (this.activity.checkNetwork(true)) {

            String account = activity.getCurrentAccount();
            // Value and setting are both looked up for the same current account.
            String accountValue = activity.getToken(account);
            String accountSetting = activity.getFamilyId(account);

            activity.familyApi.checkVersion(activity.getApplicationContext(), activity.getHandler(), accountValue,
                    accountSetting);

        }

    }

}

package com.ksyun.family.setting;

import android.content.DialogInterface;

class QuitFamilyClickListener implements DialogInterface.OnClickListener {
    final SettingActivity activity;

    QuitFamilyClickListener(SettingActivity activity) {
        this.activity = activity;
    }

    /**
     * Quits the family for the current account, and does nothing when checkNetwork fails.
     */
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();

        if (this.activity.checkNetwork(true)) {

            String account = activity.getCurrentAccount();
            // Token and family id are both looked up for the same current account.
            String token = activity.getToken(account);
            String familyId = activity.getFamilyId(account);

            activity.familyApi.quitFamily(activity.getApplicationContext(), activity.getHandler(), token,
                    familyId);

        }

    }

}

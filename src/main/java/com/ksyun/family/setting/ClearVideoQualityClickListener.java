/*
 * Dialog button that removes the current account's saved video_quality preference, then asks the
 * settings handler to refresh.
 */
package com.ksyun.family.setting;

import android.content.DialogInterface;

import cn.sybedor.android.utils.PreferenceStore;

class ClearVideoQualityClickListener implements DialogInterface.OnClickListener {
    final SettingActivity activity;

    ClearVideoQualityClickListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        PreferenceStore.getInstance(activity.getApplicationContext(), activity.getCurrentAccount()).edit()
                .remove("video_quality")
                .commit();
        // Sent only after commit returns, so the key is already removed when the handler
        // refreshes.
        activity.handler.sendEmptyMessage(2001);

    }

}

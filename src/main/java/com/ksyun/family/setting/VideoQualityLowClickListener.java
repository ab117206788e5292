/*
 * Dialog button that dismisses the dialog, saves video quality value 0 with the flag false, and
 * then sends message 2001 so the settings screen refreshes.
 */
package com.ksyun.family.setting;

import android.content.DialogInterface;

class VideoQualityLowClickListener implements DialogInterface.OnClickListener {
    final SettingActivity activity;

    VideoQualityLowClickListener(SettingActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.activity.saveVideoQuality(0, false);
        // Message 2001 runs showVersion and showVideoQuality on the handler.
        activity.handler.sendEmptyMessage(2001);
    }

}

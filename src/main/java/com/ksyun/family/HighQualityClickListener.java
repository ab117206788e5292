/*
 * Handles the high-quality button of the video quality dialog. It starts a capture at quality 1
 * and stores 1 as the account default only when the remember checkbox is ticked.
 */
package com.ksyun.family;

import android.content.DialogInterface;
import android.widget.CheckBox;

class HighQualityClickListener implements DialogInterface.OnClickListener {
    final BasicActivity activity;
    final int requestCode;
    final CheckBox checkBox;
    HighQualityClickListener(BasicActivity activity,int requestCode,CheckBox checkBox){
        this.activity = activity;
        this.requestCode = requestCode;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        activity.startVideoCapture(requestCode, 1);
        // Read after the capture has started. Saving also shows a toast saying the choice can be
        // reset in settings.
        if (checkBox.isChecked()) {
            activity.saveVideoQuality(1,true);
        }
    }
}

/*
 * Handles the low-quality button of the video quality dialog. It starts a capture at quality 0 and
 * always stores 0 as the account default, with a toast about resetting it in settings.
 */
package com.ksyun.family;

import android.content.DialogInterface;

class LowQualityClickListener implements DialogInterface.OnClickListener {
    final BasicActivity activity;
    final int requestCode;

    LowQualityClickListener(BasicActivity activity, int requestCode){
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        activity.startVideoCapture(requestCode, 0);
        activity.saveVideoQuality(0,true);
    }
}

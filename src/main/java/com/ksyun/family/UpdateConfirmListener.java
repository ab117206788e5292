/*
 * Dialog button handler for accepting an update. It dismisses the dialog, starts UpdateService
 * with the given VersionInfo, reports a click_update confirm event and closes the activity's
 * progress dialog.
 */
package com.ksyun.family;

import android.content.DialogInterface;
import android.content.Intent;

import com.ksyun.family.update.UpdateService;
import com.ksyun.family.update.VersionInfo;

class UpdateConfirmListener implements DialogInterface.OnClickListener {
    final BasicActivity activity;
    final VersionInfo versionInfo;

    UpdateConfirmListener(BasicActivity activity, VersionInfo versionInfo) {
        this.activity = activity;
        this.versionInfo = versionInfo;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        final Intent updateIntent = new Intent(activity.getApplicationContext(),
                UpdateService.class);
        // Putting VersionInfo in an intent requires it to be Parcelable or Serializable; the
        // service reads it under extra_version.
        updateIntent.putExtra("extra_version", versionInfo);
        this.activity.startService(updateIntent);
        this.activity.reportEvent(this.activity.app.getStoredMobile(), "click_update", "confirm");
        activity.dismissProgressDialog();
    }
}

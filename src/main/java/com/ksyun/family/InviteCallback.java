/*
 * SMS send callback for InviteMemberActivity: both outcomes first dismiss the progress dialog,
 * then show the sent dialog or the failure dialog.
 */
package com.ksyun.family;

import com.ksyun.family.sms.SmsSendCallback;

class InviteCallback implements SmsSendCallback {
    final InviteMemberActivity activity;

    InviteCallback(InviteMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        activity.dismissProgressDialog();
        activity.showSendSmsDialog();
    }

    @Override
    public void onFailure(int reason) {
        activity.dismissProgressDialog();
        this.activity.showSendSmsFailDialog();
    }
}

package com.ksyun.family.setting;

import com.ksyun.family.sms.SmsSendCallback;

/**
 * SMS send result: success calls showSendSmsSuccessDialog, and every failure code shows the same dialog.
 */
class MembersCallback implements SmsSendCallback {
    final FamilyMembersActivity activity;

    MembersCallback(FamilyMembersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        this.activity.showSendSmsSuccessDialog();
    }

    @Override
    public void onFailure(int code) {
        this.activity.showSendSmsFailDialog();
    }

}

/*
 * Push callback for FamilyApplication. The registration result becomes the push id, and the
 * override taking a title, description and payload posts a notification through the application's
 * pushHelper; the remaining overrides do nothing.
 */
package com.ksyun.family;

import com.xiaomi.mipush.sdk.c;

import java.util.List;

class PushReceiver extends c {
    final FamilyApplication application;

    PushReceiver(FamilyApplication app) {
        this.application = app;
    }

    /**
     * Stores the registration id as the push id; the result code and info are not checked.
     */
    @Override
    public void a(long resultCode, String resultInfo, String regId) {
        this.application.setPushId(regId);
    }

    @Override
    public void a(String resultInfo,long msgCode,String message,List list) {
    }

    @Override
    public void b(long resultCode, String resultInfo, String response) {
    }

    @Override
    public void c(long resultCode, String resultInfo, String response) {
    }

    @Override
    public void a(String title, String description, String payload, boolean flag) {
        // Argument order differs: payload is passed before description.
        this.application.pushHelper.showNotification(this.application, title, payload, description, flag);
    }
}

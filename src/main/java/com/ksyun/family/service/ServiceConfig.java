package com.ksyun.family.service;

import android.app.Notification;
import android.content.Context;

import cn.sybedor.android.utils.StorageUtils;

/**
 * Base for the class named by the KSC_MID_CONFIG meta-data. Defaults: no notification, no sub
 * services, report log keep time 0, reports sent on any network.
 */
public abstract class ServiceConfig {
    protected final Context context;

    public ServiceConfig(Context context) {
        this.context = context;
    }

    /**
     * Passed on unchanged by KscService when switching to foreground.
     */
    public Notification createNotification(KscService service) {
        return null;
    }

    public String getStoragePath() {
        return StorageUtils.getAppDir(context, false).toString();
    }

    public String[] getSubServiceNames() {
        return null;
    }

    public long getReportLogKeepTime() {
        return 0;
    }

    public boolean isReportSentOnlyOnWifi() {
        return false;
    }
}

package com.ksyun.family;

import android.content.Context;

import com.ksyun.family.service.ServiceConfig;
import com.ksyun.family.util.FamilyDirs;

/**
 * Config of KscService for this app, named by the KSC_MID_CONFIG meta-data.
 */
public class MidConfig extends ServiceConfig {

    /**
     * Sent report logs are archived this long under the storage path.
     */
    private static final long REPORT_LOG_KEEP_TIME = 7 * 24 * 60 * 60 * 1000L;

    public MidConfig(Context context) {
        super(context);
    }

    @Override
    public String[] getSubServiceNames() {
        return new String[] { "report", "schedule" };
    }

    @Override
    public String getStoragePath() {
        return FamilyDirs.getStorageDir();
    }

    /**
     * Read by ReportService as the keep time of archived report logs.
     */
    @Override
    public long getReportLogKeepTime() {
        return REPORT_LOG_KEEP_TIME;
    }
}

/*
 * Builds a crash report of type "CrashReport" for the shared FamilyAbsReport machinery. The
 * constructor stores the account and name through setBasicAttr and keeps the log text. getValue
 * later wraps that text under KEY_CRASH_INFO, and getSendFlag picks FLAG_TCP_PANDDING as the
 * sending mode.
 */
package com.ksyun.family.log;

import android.os.Environment;

import cn.sybedor.android.utils.SystemProperties;

import com.ksyun.family.data.FamilyAbsReport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report body is a JSON object holding only the crash log text; account and name are passed
 * to setBasicAttr.
 */
public class CrashReport extends FamilyAbsReport {

    private static final String TYPE = "CrashReport";

    private String logInfo;

    public static final String KEY_CRASH_INFO = "crash_info";
    public static final String CRASH_REPORT = "crash_report";
    /**
     * Resolved once when the class loads, from SystemProperties.get with the key and a hidden file
     * in external storage as the second argument.
     */
    public static String CRASH_TEMP_LOG = SystemProperties.get("ksc.app.log.crash.tmp",
            Environment.getExternalStorageDirectory() + "/.ksc_crash_log.tmp");

    public CrashReport(String account, String name, String logInfo) {
        super(TYPE);
        setBasicAttr(account, name);

        this.logInfo = logInfo;
    }

    @Override
    protected int getSendFlag() {
        return FLAG_TCP_PANDDING;
    }

    @Override
    protected JSONObject getValue() throws JSONException {
        JSONObject param = new JSONObject();
        param.put(KEY_CRASH_INFO, logInfo);
        return param;
    }
}

/*
 * Shared constants: a debug flag read from a system property, three date formats, and the DCIM and
 * DCIM/family paths on external storage, which the static block creates when the class first
 * loads.
 */
package com.ksyun.family;

import android.os.Environment;
import android.text.TextUtils;

import cn.sybedor.android.utils.SystemProperties;

import java.io.File;
import java.text.SimpleDateFormat;

public class FamilyPaths {

    public static final boolean debug = SystemProperties.getBoolean("ksc.sdk.debug", false);

    /**
     * SimpleDateFormat is not thread-safe, so these shared instances must not be used from several
     * threads at once.
     */
    public final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public final static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5");
    public final static SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    public final static String familyDir = Environment.getExternalStorageDirectory() + "/DCIM/family";
    public final static String dcimDir = Environment.getExternalStorageDirectory() + "/DCIM";

    static {
        // The parent DCIM directory is made before its family child.
        ensureDirectory(dcimDir);
        ensureDirectory(familyDir);
    }

    /**
     * mkdirs also creates missing parents, and its boolean result is ignored, so a failed create
     * is silent.
     */
    public static void ensureDirectory(String dir) {
        if (!TextUtils.isEmpty(dir) || !new File(dir).exists()
                || !new File(dir).isDirectory()) {
            new File(dir).mkdirs();
        }
    }
}

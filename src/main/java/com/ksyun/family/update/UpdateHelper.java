package com.ksyun.family.update;

import com.ksyun.family.transfer.AppInfo;

public class UpdateHelper {

    /**
     * True when the server's version code is newer than the installed one.
     */
    public static boolean shouldUpgrade(AppInfo installed, VersionInfo version) {
        return version.versionCode > installed.versionCode;
    }
}

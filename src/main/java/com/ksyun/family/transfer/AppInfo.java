/*
 * Holds the app's package version, the SDK level and the display size in pixels, read once from
 * the application context and shared through a lazily created singleton.
 */
package com.ksyun.family.transfer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * The app's version, the OS version and the screen size, read once.
 */
public class AppInfo {

    private static AppInfo instance;

    public int osVersion;
    public String versionName;
    public int versionCode;
    /** The distribution channel; nothing in this build sets one. */
    public String channel;
    public int screenWidth;
    public int imageWidth;
    public int imageHeight;

    private AppInfo(Context context) {
        osVersion = Build.VERSION.SDK_INT;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package leaves versionName empty and versionCode at 0.
            versionName = "";
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        // Image width and height are the display size when the instance is first created; later
        // rotations do not change them.
        imageWidth = metrics.widthPixels;
        imageHeight = metrics.heightPixels;
    }

    public static synchronized AppInfo getInstance(Context context) {
        if (instance == null) {
            // The application context is used, so the singleton does not keep an activity alive.
            instance = new AppInfo(context.getApplicationContext());
        }
        return instance;
    }
}

/*
 * Creates the process-wide ServiceConfig once and caches it. The class name comes from the
 * application's KSC_MID_CONFIG meta-data, falling back to a fixed class name. The class is built
 * through a public constructor that takes a Context, and DefaultServiceConfig is used if that
 * fails.
 */
package com.ksyun.family.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.sybedor.android.log.LogUtil;

import java.lang.reflect.Constructor;

public final class ServiceConfigFactory {

    private static volatile ServiceConfig instance;

    /**
     * Double-checked locking on the volatile field: only the first caller's context is used, and
     * later calls return the cached config whatever context they pass.
     */
    public static ServiceConfig getConfig(Context context) {
        ServiceConfig value = instance;
        if (value == null) {
            synchronized (ServiceConfigFactory.class) {
                value = instance;
                if (value == null) {
                    value = createConfig(context);
                    instance = value;
                }
            }
        }
        return value;
    }

    private static ServiceConfig createConfig(Context context) {
        String configClass = null;
        // A missing package entry or a null metaData bundle throws here and lands in the catch,
        // which leaves configClass null.
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            configClass = info.metaData.getString("KSC_MID_CONFIG");
        } catch (Exception e) {
            // Missing meta-data falls back to the default config class below.
        }
        if (TextUtils.isEmpty(configClass)) {
            LogUtil.error("ConfigFactory", "Not define KSC_MID_CONFIG meta-data in AndroidManifest.xml");
            configClass = "com.ksyun.family.MidConfig";
        }
        ServiceConfig config;
        try {
            Class<?> cls = Class.forName(configClass);
            Constructor<?> constructor = cls.getConstructor(Context.class);
            config = (ServiceConfig) constructor.newInstance(context);
        } catch (Throwable e) {
            LogUtil.debug("ConfigFactory", "Failed load cofig from " + configClass, e);
            config = new DefaultServiceConfig(context);
        }
        return config;
    }
}

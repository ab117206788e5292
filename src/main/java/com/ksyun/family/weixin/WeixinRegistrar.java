package com.ksyun.family.weixin;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * WeChat is not bundled (no SDK, no app id): sharing goes through the WeChat app's own share
 * screens with an ACTION_SEND intent, so there is nothing to register with it.
 */
public class WeixinRegistrar {

    static final String WEIXIN_PACKAGE = "com.tencent.mm";

    public static void register(Application application) {
    }

    /**
     * True when the WeChat app is installed.
     */
    public static boolean isWeixinInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WEIXIN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

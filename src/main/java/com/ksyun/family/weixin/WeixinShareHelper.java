package com.ksyun.family.weixin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Shares an image through the WeChat app: to the timeline (moments) or to a chat.
 */
public class WeixinShareHelper {

    private static final String TIMELINE_UI = "com.tencent.mm.ui.tools.ShareToTimeLineUI";

    private final Activity activity;

    public WeixinShareHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean isWeixinInstalled() {
        return WeixinRegistrar.isWeixinInstalled(activity);
    }

    public boolean isTimelineSupported() {
        return activity.getPackageManager().resolveActivity(createIntent(true, null), 0) != null;
    }

    /**
     * path is an image file; timeline picks the moments screen, otherwise WeChat asks where to.
     */
    public void shareImage(boolean timeline, String path) {
        activity.startActivity(createIntent(timeline, path));
    }

    private Intent createIntent(boolean timeline, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.setPackage(WeixinRegistrar.WEIXIN_PACKAGE);
        if (timeline) {
            intent.setClassName(WeixinRegistrar.WEIXIN_PACKAGE, TIMELINE_UI);
        }
        if (path != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        }
        return intent;
    }
}

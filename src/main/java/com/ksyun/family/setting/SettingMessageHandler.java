/*
 * On message 2001, calls the activity's showVersion then showVideoQuality; other message codes are
 * ignored.
 */
package com.ksyun.family.setting;

import android.os.Handler;
import android.os.Message;

class SettingMessageHandler extends Handler {
    final SettingActivity activity;

    SettingMessageHandler(SettingActivity activity) {
        // The no-argument Handler constructor binds to the Looper of the thread that constructs
        // it.
        super();
        this.activity = activity;
    }

    @Override  // android.os.Handler
    public void handleMessage(Message message) {
        switch(message.what) {
            case 2001: {
                activity.showVersion();
                activity.showVideoQuality();
                break;
            }
            default: {
                break;
            }
        }
    }
}

package com.ksyun.family.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the connectivity and media broadcasts of the manifest on to KscService, which takes them
 * as actions of its own (KscService.onReceiveAction).
 */
public class SystemEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, KscService.class));
    }
}

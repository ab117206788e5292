/*
 * Connectivity receiver for BasicActivity. On each connectivity broadcast it may show a
 * network-error toast, passes the new state to onConnectivityChanged and saves the disconnected
 * flag in a preference for the next broadcast.
 */
package com.ksyun.family;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.sybedor.android.utils.PreferenceStore;

class NetworkChangeReceiver extends BroadcastReceiver {
    final BasicActivity activity;

    NetworkChangeReceiver(BasicActivity activity) {
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // A broadcast without this extra counts as connected.
            boolean disconnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            PreferenceStore preferenceStore = PreferenceStore.getInstance(this.activity.getApplicationContext());
            // Holds the disconnected flag saved by the previous broadcast, false if none was
            // saved.
            boolean wasDisconnected = preferenceStore.getBoolean("network_available", false);
            if (!wasDisconnected) {
                // 只在连接中断时提示一次
                if (disconnected) {
                    this.activity.showToast(R.string.msg_network_error);
                }
            }
            this.activity.onConnectivityChanged(!disconnected);
            // commit writes synchronously. Example: the first drop shows the toast and stores
            // true, and a second drop while true is stored shows none.
            preferenceStore.edit().putBoolean("network_available", disconnected).commit();
        }
    }
}

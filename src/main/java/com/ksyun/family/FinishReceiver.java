/*
 * Receiver that finishes its activity on any intent delivered to it; filtering by action is left
 * to the IntentFilter that ActionReceiverActivity registers.
 */
package com.ksyun.family;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FinishReceiver extends BroadcastReceiver {
    final ActionReceiverActivity activity;

    FinishReceiver(ActionReceiverActivity activity) {
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}

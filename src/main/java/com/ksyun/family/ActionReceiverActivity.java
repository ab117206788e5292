/*
 * Subclasses name an action; onCreate registers the shared FinishReceiver for that action and
 * onDestroy removes it again, so the activity closes on a matching broadcast.
 */
package com.ksyun.family;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Finishes itself when a broadcast arrives whose action matches getExitAction(). A null result
 * registers no receiver.
 */
public abstract class ActionReceiverActivity extends BasicActivity {

    /**
     * Created with the activity and reused for registering and unregistering.
     */
    BroadcastReceiver receiver = new FinishReceiver(this);

    abstract String getExitAction();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExitAction is called twice here, so it must return the same value each time.
        if (getExitAction() != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(getExitAction());
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When no receiver was registered, unregisterReceiver throws IllegalArgumentException; the
        // empty catch absorbs it.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }
}

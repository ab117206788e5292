/*
 * Callbacks that every sub service implements; KscService implements them too and acts as the
 * fallback action receiver.
 */
package com.ksyun.family.service;

import android.content.Intent;

public interface SubService {
    long needKeepService();

    void onCreate();

    void onDestroy();

    void onEventSent(Intent event);

    void onReceiveAction(Intent action);

    void onReceiveEvent(SubService sender, Intent event);

    void onStart();
}

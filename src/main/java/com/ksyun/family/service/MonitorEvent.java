package com.ksyun.family.service;

import android.content.Intent;

/**
 * One watched action, event or handler message, logged by MnrLogHandler when it is not finished
 * within the monitor time.
 */
class MonitorEvent {
    final int type;
    final NamedHandler handler;
    /**
     * The watched intent, or null for a handler message.
     */
    final String name;
    /**
     * The receiver (class or class name) or the handler's message.
     */
    final Object target;

    MonitorEvent(int type, NamedHandler handler, Intent intent, Object extra) {
        this.type = type;
        this.handler = handler;
        this.name = intent == null ? null : intent.toString();
        this.target = extra;
    }
}

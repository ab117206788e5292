/*
 * Logs monitor events as warnings on the main thread: each message whose obj is a MonitorEvent
 * becomes one line naming the event, action or custom handler and what handled it.
 */
package com.ksyun.family.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.sybedor.android.log.LogUtil;

/**
 * 
 * 显示监测到的相关信息
 *
 */
class MnrLogHandler extends Handler {

    MnrLogHandler(){
        super(Looper.getMainLooper());
    }
    
    private void logMessage(MonitorEvent m) {
        if (m == null) {
            return;
        }

        StringBuilder str = new StringBuilder();
        // Types 1 and 2 print the name and the target. Type 3 prints the handler's tag and adds
        // the target only when it is set. Any other type logs an empty line.
        switch (m.type) {
            case 1:
                str.append("MNR on Event: ").append(m.name).append(", handle by ")
                        .append(m.target);
                break;
            case 2:
                str.append("MNR on Action: ").append(m.name).append(", handle by ")
                        .append(m.target);
                break;
            case 3:
                str.append("MNR on a custom handler: ").append(m.handler.tag);
                if (m.target != null)
                    str.append(", ext info: ").append(m.target);
                break;
        }

        LogUtil.warn("KscService", str.toString());
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.obj == null || !(msg.obj instanceof MonitorEvent)) {
            return;
        }
        logMessage((MonitorEvent) msg.obj);
    }

}

/*
 * Wraps each dispatch between KscService.startMonitor and finishMonitor, and logs any throwable
 * from handling under the public tag instead of passing it on.
 */
package com.ksyun.family.service;

import android.os.Handler;
import android.os.Message;

import cn.sybedor.android.log.LogUtil;

/**
 * 
 * 一个可命名的异步工具
 *
 */
public class NamedHandler extends  Handler {
	public String tag;

    @Override
    public final void dispatchMessage(Message msg) {
        // Type 3 is the kind MnrLogHandler prints by handler tag.
        final int monitorId = KscService.startMonitor(3,
                 this, null, msg);
        try {
            super.dispatchMessage(msg);
        } catch (Throwable e) {
            LogUtil.error("KscService", "Exception in handler:" + tag, e);
        } finally {
            KscService.finishMonitor(monitorId);
        }
    }
}

/*
 * Runs doCheckSendData on a background thread named Thread-send_report. Any Throwable is logged as
 * a warning and not rethrown. The finally block resets mSending while holding mLocker, whatever
 * the outcome.
 */
package com.ksyun.family.service.subservice;

import cn.sybedor.android.log.LogUtil;

class SendLogThread extends Thread {
    final ReportService service;

    SendLogThread(ReportService service) {
        super();
        this.service = service;
    }

    @Override
    public void run() {
        try {
            setName("Thread-send_report");
            service.doCheckSendData();
        } catch (Throwable e) {
            LogUtil.warn("ReportService", "Failed when send report.", e);
        } finally {
            synchronized (service.mLocker) {
                service.mSending = false;
            }
        }
    }
}

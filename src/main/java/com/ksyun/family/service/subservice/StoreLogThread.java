/*
 * Runs doCheckStoreData on a background thread named Thread-cover_report. Any Throwable is logged
 * as a warning and not rethrown. The finally block resets mConverting while holding mLocker,
 * whatever the outcome.
 */
package com.ksyun.family.service.subservice;

import cn.sybedor.android.log.LogUtil;

class StoreLogThread extends Thread {
    final ReportService service;

    StoreLogThread(ReportService service) {
        super();
        this.service = service;
    }

    @Override
    public void run() {
        try {
            setName("Thread-cover_report");
            service.doCheckStoreData();
        } catch (Throwable e) {
            LogUtil.warn("ReportService", "Failed when cover report.", e);
        } finally {
            synchronized (service.mLocker) {
                service.mConverting = false;
            }
        }
    }

}

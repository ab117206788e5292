/*
 * Runnable posted by scheduleStopCheck; when the delay expires it runs the service's stopIfIdle.
 */
package com.ksyun.family.service;

class StopCheckTask implements Runnable {
    final KscService service;

    StopCheckTask(KscService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.stopIfIdle();
    }
}

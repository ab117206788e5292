/*
 * Calls runDueTasks on a background thread and re-arms the alarm only when it returns true. It
 * then clears service.scheduleThread while holding the service's monitor, and does so even if
 * either call throws.
 */
package com.ksyun.family.service.subservice;

class ScheduleThread extends Thread {
    final ScheduleService service;

    ScheduleThread(ScheduleService service) {
        super();
        this.service = service;
    }

    @Override
    public void run() {
        try {
            if (service.runDueTasks()) {
                service.scheduleAlarm(false);
            }
        } finally {
            synchronized(service){
                service.scheduleThread = null;
            }
        }
    }
}

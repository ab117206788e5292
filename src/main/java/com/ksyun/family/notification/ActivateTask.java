package com.ksyun.family.notification;

import android.content.Intent;

import com.ksyun.family.service.KscService;
import com.ksyun.family.service.subservice.ScheduleTask;

/**
 * Listed in assets/schedule/tasks.ini: ScheduleService starts the evening reminder with it.
 * ActivateService itself checks the hour and the account.
 */
public class ActivateTask implements ScheduleTask {

    /**
     * Shorter than the reminder's 18:00 - 21:59 window, so that a run falls inside it each evening.
     */
    private static final long INTERVAL = 2 * 60 * 60 * 1000L;

    @Override
    public long getInterval() {
        return INTERVAL;
    }

    @Override
    public boolean execute(KscService service) {
        return service.startService(new Intent(service, ActivateService.class)) != null;
    }
}

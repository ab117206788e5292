/*
 * Tests ScheduleService, which runs the ActivateTask listed in tasks.ini when its EXECUTE alarm
 * fires. The first test goes through KscService and replays the alarm's intent. The second builds
 * its own ScheduleService over the service context, calls onCreate and onStart, and then drives
 * runDueTasks and scheduleAlarm directly. It sets the last-run times in the "ScheduleService"
 * preferences: one key for all tasks and one per task class.
 */
package com.ksyun.family.service.subservice;

import static com.ksyun.family.ServerRule.await;
import static com.ksyun.family.service.KscServiceTest.alarm;
import static com.ksyun.family.service.KscServiceTest.setOnline;
import static com.ksyun.family.service.KscServiceTest.startInServiceProcess;
import static com.ksyun.family.service.KscServiceTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.SystemClock;

import com.ksyun.family.notification.ActivateService;
import com.ksyun.family.notification.ActivateTask;
import com.ksyun.family.service.KscService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScheduleServiceTest {

    static final String EXECUTE = "IScheduleService.EXECUTE";
    static final long MINUTE = 60 * 1000L;

    /** The start sets the first alarm 1 minute ahead; its run starts ActivateService (tasks.ini) and sets the next at the task's 2 h. */
    @Test
    public void runsTheReminderTaskOfTasksIni() throws Exception {
        ServiceController<KscService> c = startInServiceProcess();
        await(() -> alarm(EXECUTE) != null);
        // The clock stands still unless advanced, so the alarm equals exactly one minute from now.
        assertEquals(SystemClock.elapsedRealtime() + MINUTE, alarm(EXECUTE).triggerAtTime);

        // Replaying the alarm's saved intent as a start command runs the due tasks.
        c.withIntent(shadowOf(alarm(EXECUTE).operation).getSavedIntent()).startCommand(0, 1);
        await(() -> started(ActivateService.class) != null);
        // The next alarm lies between 100 and 120 minutes ahead, within the task's 2 h interval.
        await(() -> alarm(EXECUTE) != null && alarm(EXECUTE).triggerAtTime > SystemClock.elapsedRealtime() + 100 * MINUTE);
        assertTrue(alarm(EXECUTE).triggerAtTime <= SystemClock.elapsedRealtime() + 120 * MINUTE);
        c.destroy();
    }

    /** Tasks run only online and 10 minutes or more after the last run; an alarm after a run is 10 minutes or more ahead. */
    @Test
    public void runsAtMostEveryTenMinutesAndOnlyOnline() throws Exception {
        ServiceController<KscService> c = startInServiceProcess();
        ScheduleService schedule = new ScheduleService(c.get());
        schedule.onCreate();
        schedule.onStart();
        SharedPreferences prefs = c.get().getSharedPreferences("ScheduleService", 0);
        String task = "LATEST_TIME." + ActivateTask.class.getName();
        long now = System.currentTimeMillis();

        // Nothing has run yet, so the task is due and ActivateService starts.
        assertTrue(schedule.runDueTasks());
        assertNotNull(started(ActivateService.class));
        prefs.edit().putLong(task, now - 180 * MINUTE).commit();
        // The task itself is overdue at 180 minutes, but the run just made set the shared last
        // time to now, inside the 10-minute gap, so nothing runs.
        assertFalse(schedule.runDueTasks());
        prefs.edit().putLong("IScheduleService.LATEST_TIME", now - 11 * MINUTE).commit();
        setOnline(false);
        // Eleven minutes clears the gap, but with no network nothing runs and no service starts.
        assertFalse(schedule.runDueTasks());
        assertNull(started(ActivateService.class));
        setOnline(true);
        assertTrue(schedule.runDueTasks());
        assertNotNull(started(ActivateService.class));

        prefs.edit().putLong(task, now - 180 * MINUTE).commit();
        schedule.scheduleAlarm(false);
        assertEquals(SystemClock.elapsedRealtime() + 10 * MINUTE, alarm(EXECUTE).triggerAtTime);
        c.destroy();
    }
}

/*
 * Runs the ScheduleTask classes listed in an asset file, using one AlarmManager PendingIntent as a
 * timer. onStart loads the tasks and arms the alarm for the earliest due time. The alarm comes
 * back as ACTION_EXECUTE, and that action, or a network coming back, starts a ScheduleThread if
 * none exists. runDueTasks runs the tasks that are due and stores the time of each successful run,
 * and scheduleAlarm reads those times. onCreate must run before onStart, because scheduleAlarm
 * uses the alarmManager that onCreate sets.
 */
package com.ksyun.family.service.subservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.sybedor.android.log.LogUtil;
import cn.sybedor.android.utils.NetworkUtils;

import com.ksyun.family.service.KscService;
import com.ksyun.family.service.SubService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * 
 * 为定时的服务规划出类似于一个Timer的功能，期作为定时和相关任务服务
 * 
 *
 */
public class ScheduleService implements SubService{
    private KscService service;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private ArrayList tasks;
    
    private SharedPreferences preferences;
    ScheduleThread scheduleThread;
    
    /**
     * The class name completes this key, so two tasks of the same class share one timestamp.
     */
    private static final String PREF_KEY_TASK_TIME = "LATEST_TIME.";
    /**执行定时任务**/
    private static final String ACTION_EXECUTE =
            "IScheduleService.EXECUTE";
    /**
     * Time of the latest run in which any task executed; it keeps whole runs apart.
     */
    private static final String PREF_KEY_LATEST_TIME = 
            "IScheduleService.LATEST_TIME";
    private static final long MIN_INTERVAL = 30 * 60 * 1000;
    private static final long MAX_INTERVAL = 720L * 60 * 60 * 1000;
    /**
     * The least delay before the alarm fires, ten times longer when isDev is false. It is also the
     * keep-alive reported while a ScheduleThread exists.
     */
    private static final long SERVICE_KEEPER_DURATION = 1 * 60 * 1000;
    private static final String PREF_NAME = "ScheduleService";

    public ScheduleService(KscService service) {
        this.service = service;
        this.tasks = new ArrayList();
        this.preferences = service.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Intent intent = new Intent(service, KscService.class);
        intent.setAction(ACTION_EXECUTE);
        this.alarmIntent = PendingIntent.getService(service, ACTION_EXECUTE.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    private String getTaskKey(ScheduleTask task) {
        return PREF_KEY_TASK_TIME + task.getClass().getName();
    }
    
    private void loadTasks() {
        AssetManager am = service.getAssets();
        BufferedReader br = null;
        try {
            // Reads one fully qualified class name per line, trims it and creates the task with
            // its no-argument constructor.
            br = new BufferedReader(new InputStreamReader(am.open("schedule/tasks.ini")));
            
            String line;
            while ((line = br.readLine()) != null) {
                try {
                    Class<?> clazz = Class.forName(line.trim());
                    ScheduleTask task = (ScheduleTask) clazz.newInstance();
                    if (task != null) {
                        // Tasks are appended, never replaced; only onDestroy clears the list.
                        tasks.add(task);
                    }
                } catch (Throwable e) {
                    LogUtil.error(
                    		"KscScheduleService",
                    		"Failed to load a ScheduleTask " + line, e);
                }
            }
        } catch (Exception e) {
            LogUtil.warn(
                    "KscScheduleService",
                    "Failed load \"assets/schedule/tasks.ini\" in asset for ScheduleService.", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
        }
    }

    void scheduleAlarm(boolean isDev) {
        long current = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        ScheduleTask task;
        for (Object obj : tasks) {
            task = (ScheduleTask) obj;
            if (task != null) {
                long interval = getInterval(task);
                // A task with no stored run time defaults to now minus its interval, which makes
                // it due now.
                long latest = preferences
                        .getLong(getTaskKey(task), current - interval);
                LogUtil.verbose("KscScheduleService", "Alarm latest:"+latest+", dur="+interval);
                // For example, a 2 h interval with the last run 1 h ago gives now + 1 h. A task
                // that has never run gives now, which is then raised to now + 1 minute when isDev
                // is true and now + 10 minutes otherwise.
                next = Math.min(next, latest + interval);
            }
        }
        
        long min = isDev ? SERVICE_KEEPER_DURATION : SERVICE_KEEPER_DURATION * 10;
        next = Math.max(next, current + min);
        // next stays at Long.MAX_VALUE only when there are no tasks, and then no alarm is set.
        if (next != Long.MAX_VALUE) {
            LogUtil.verbose("KscScheduleService","Alarm next:"+(next - current));
            long elapsedTime = SystemClock.elapsedRealtime();
            // Turns the wall-clock delay into an elapsed-realtime deadline, so later wall-clock
            // changes do not move it.
            long mTime = next - current + elapsedTime;
            alarmManager.cancel(alarmIntent);
            LogUtil.verbose("KscScheduleService","Alarm current:"+current+ isDev +"");
            LogUtil.verbose("KscScheduleService","Alarm set "+ (mTime - elapsedTime + current));
            //触发服务
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, mTime, alarmIntent);
        }
    }
    
    private long getInterval(ScheduleTask task) {
        long interval = task.getInterval();
        if (interval > MAX_INTERVAL || interval < MIN_INTERVAL) {
            LogUtil.warn("KscScheduleService",
                    "interval " + interval +" is out of range,"
                    + "it must be < " + MAX_INTERVAL + " and > "
                            + MIN_INTERVAL +"," + task);
            // Out-of-range values are clamped, not rejected: 10 minutes becomes 30 minutes and
            // 1000 hours becomes 720 hours.
            interval = Math.min(MAX_INTERVAL, Math.max(interval, MIN_INTERVAL));
        }
        return interval;
    }
    
    final boolean runDueTasks() {
        if (!NetworkUtils.isNetworkAvailable(service)) {
            return false;
        }
        long current = System.currentTimeMillis();
        
        // With no stored time, the default makes the first run pass, because exactly ten minutes
        // is not less than ten. A call within ten minutes of the last run that executed something
        // returns false.
        long latest = preferences.getLong(PREF_KEY_LATEST_TIME, current - 10 * 60 * 1000L);
        if (current - latest < 10 * 60 * 1000L) {
            return false;
        }
        
        ArrayList finalTasks = new ArrayList();
        for (Object obj : tasks) {
            ScheduleTask task = (ScheduleTask) obj;
            if (task != null) {
                long interval = getInterval(task);
                latest = preferences.getLong(getTaskKey(task), current - interval);
                // A task is due when its stored run time plus its clamped interval is at or before
                // now.
                if (latest + interval <= current) {
                    finalTasks.add(task);
                }
            }
        }
        
        SharedPreferences.Editor edit = preferences.edit();
        boolean executed = false;
        for (Object obj : finalTasks) {
            ScheduleTask task = (ScheduleTask) obj;
            try {
                // Only a true result records the run time. A false result or a throwable leaves
                // the task due for the next run.
                if (task.execute(service)) {
                    edit.putLong(getTaskKey(task),
                            System.currentTimeMillis());
                    executed = true;
                }
            } catch (Throwable e) {
                LogUtil.warn("KscScheduleService",
                        "failed to execute " + task, e);
            }
        }
        
        // The edits are committed only when some task executed, so a run where nothing succeeded
        // changes neither timestamp.
        if (executed) {
            edit.putLong(PREF_KEY_LATEST_TIME,
                    System.currentTimeMillis());
            edit.commit();
        }
        
        return executed;
    }
    
    private void startThread() {
        // The check and the start share the instance lock with needKeepService, so at most one
        // ScheduleThread is started while the field is set.
        synchronized (this) {
            if (scheduleThread == null) {
                scheduleThread = new ScheduleThread(this);
                scheduleThread.start();
            }
        }
    }
    
    @Override
    public synchronized long needKeepService() {
        return scheduleThread == null ? 0 : SERVICE_KEEPER_DURATION;
    }
    
    @Override
    public void onCreate() {
        alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        service.registerAction(ACTION_EXECUTE, this);
        service.registerEventReceiver("KscService.CONNECTIVITY_CHANGE", this);
    }

    @Override
    public void onDestroy() {
        tasks.clear();
        service.unregisterAction(ACTION_EXECUTE);
        service.unregisterEventReceiver("KscService.CONNECTIVITY_CHANGE", this);
    }

    @Override
    public void onEventSent(Intent intent) {
    }

    @Override
    public void onReceiveAction(Intent intent) {
        if (TextUtils.equals(ACTION_EXECUTE, intent.getAction())) {
            startThread();
        }
    }

    @Override
    public void onReceiveEvent(SubService sender, Intent intent) {
        if ("KscService.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            if (NetworkUtils.isNetworkAvailable(service)) {
                startThread();
            } else {
                // Losing the network cancels the pending alarm, and only scheduleAlarm arms it
                // again.
                alarmManager.cancel(alarmIntent);
            }
        }
    }

    @Override
    public void onStart() {
        loadTasks();
        scheduleAlarm(true);
    }
    
}

/*
 * Robolectric tests for KscService, with public static helpers that the other service tests
 * import. runIn sets the name of the current process, startInServiceProcess creates the service as
 * if it ran in its ":service" process, alarm finds a scheduled alarm by the action of its intent,
 * started takes the next start of one service class, and setOnline sets the network state. The sub
 * services set their alarms after create, so the tests await those alarms before sending any
 * command. The tests cover binding from the app process, forwarding of system broadcasts, and the
 * log line for a slow dispatch.
 */
package com.ksyun.family.service;

import static com.ksyun.family.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.ksyun.family.FamilyApplication;
import com.ksyun.family.notification.ActivateService;
import com.ksyun.family.service.subservice.IReportService;
import com.ksyun.family.service.subservice.IReportService$Stub;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class KscServiceTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The host's part: this process's name is the package name + suffix. */
    public static void runIn(String suffix) {
        // The running-process list becomes a single entry for this pid named package name plus
        // suffix, so code that compares its own process name sees the chosen one; "" makes it the
        // app's main process.
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(app().getPackageName() + suffix, Process.myPid(), null)));
    }

    /** KscService as Android creates it in its ":service" process. */
    public static ServiceController<KscService> startInServiceProcess() {
        runIn(":service");
        // Only create runs here; the tests deliver commands themselves with
        // withIntent(...).startCommand.
        return Robolectric.buildService(KscService.class).create();
    }

    /** The alarm whose PendingIntent has this action, or null. */
    public static ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm a : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Matches on the action of the intent saved in the alarm's PendingIntent; the first
            // match is returned.
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    /** The next start of this service class, or null; other starts are skipped. */
    public static Intent started(Class<?> cls) {
        Intent i;
        do {
            // getNextStartedService removes each intent it returns, so the starts of other classes
            // skipped here are gone for later calls.
            i = shadowOf(app()).getNextStartedService();
        } while (i != null && !cls.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    public static void setOnline(boolean online) {
        // Online sets a connected mobile network; offline sets a null active network, the value
        // ConnectivityManager gives when no network is up.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true) : null);
    }

    /** The app's client binds KscService, reaches the report switch it published, and the unbound service stops on TRY_STOP. */
    @Test
    public void servesTheAppFromItsOwnProcess() throws Exception {
        ServiceController<KscService> c = startInServiceProcess();
        // The bindServiceManager action selects the manager binder.
        Intent bind = new Intent(app(), KscService.class).setAction("bindServiceManager");
        IBinder manager = c.get().onBind(bind);
        // Both alarms being set shows that the report and schedule sub services have started.
        await(() -> alarm("ReportService.SEND_FILE") != null && alarm("IScheduleService.EXECUTE") != null);

        // The client is created as if in the app process.
        runIn("");
        // Any bindService with this intent now receives the manager binder returned above, so the
        // client talks to the same service object.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app(), KscService.class), manager);
        ServiceManagerClient client = new ServiceManagerClient(app(), (FamilyApplication) app());
        // Running the main looper delivers the connection callback to the client.
        shadowOf(Looper.getMainLooper()).idle();
        // The manager looks up the sub service by its interface name, and asInterface wraps the
        // returned binder.
        IReportService report = IReportService$Stub.asInterface(client.getManager().getService(IReportService.class.getName()));
        assertTrue(report.isEnabled());
        report.setEnable(false);
        assertFalse(report.isEnabled());

        assertEquals(-1, c.get().needKeepService());
        c.get().onUnbind(bind);
        // With no client bound, TRY_STOP lets the service stop itself.
        c.withIntent(new Intent().putExtra("KscService.TRY_STOP", true)).startCommand(0, 1);
        await(() -> {
            // Each poll moves the clock one second so that delayed work can run; the loop ends
            // once stopSelf has been called.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            return shadowOf(c.get()).isStoppedBySelf();
        });
        c.destroy();
    }

    /** Connectivity and media broadcasts reach KscService through the manifest's receiver, and on to its sub services. */
    @Test
    public void systemBroadcastsReachTheSubServices() throws Exception {
        ServiceController<KscService> c = startInServiceProcess();
        await(() -> alarm("ReportService.SEND_FILE") != null && alarm("IScheduleService.EXECUTE") != null);
        // Clearing the earlier starts means started() below sees only starts caused by the
        // broadcasts.
        shadowOf(app()).clearStartedServices();

        setOnline(false);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The manifest receiver passes the broadcast on as a start of KscService with the same
        // action; Robolectric does not run that start, so the test feeds it to startCommand.
        Intent forwarded = started(KscService.class);
        assertEquals(ConnectivityManager.CONNECTIVITY_ACTION, forwarded.getAction());
        c.withIntent(forwarded).startCommand(0, 1);
        // Going offline cancels both the send and the schedule alarms.
        await(() -> alarm("ReportService.SEND_FILE") == null && alarm("IScheduleService.EXECUTE") == null);

        setOnline(true);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        c.withIntent(started(KscService.class)).startCommand(0, 2);
        // Back online, the send alarm is set again and ActivateService is started.
        await(() -> alarm("ReportService.SEND_FILE") != null && started(ActivateService.class) != null);

        // Robolectric matches manifest receivers by action alone, so these come without the file: data
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED));
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        shadowOf(Looper.getMainLooper()).idle();
        forwarded = started(KscService.class);
        assertEquals(Intent.ACTION_MEDIA_MOUNTED, forwarded.getAction());
        // Only the mounted broadcast led to a start of KscService; the unmounted one led to none.
        assertNull(started(KscService.class));
        c.destroy();
    }

    /** A dispatch still running after 5 s is logged. */
    @Test
    public void watchesEachDispatchForFiveSeconds() throws Exception {
        ServiceController<KscService> c = startInServiceProcess();
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // An anonymous KscService subclass serves as a sub service; registerAction maps the action
        // to its onReceiveAction.
        c.get().registerAction("test.SLOW", new KscService() { // any SubService
            @Override
            public void onReceiveAction(Intent intent) {
                entered.countDown();
                try {
                    // Blocking here keeps the dispatch running until the test releases it.
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        c.withIntent(new Intent("test.SLOW")).startCommand(0, 1);
        // startCommand has already returned, so the dispatch runs on another thread; this wait
        // ensures it is inside onReceiveAction before the clock moves.
        entered.await();
        // Six seconds passes the five-second limit, and idling the main looper runs any check due
        // by then.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        shadowOf(Looper.getMainLooper()).idle();
        // The release comes before the log is read, so the blocked thread ends before destroy.
        release.countDown();
        String log = ShadowLog.getLogsForTag("KscService").toString();
        assertTrue(log, log.contains("MNR on Action: Intent { act=test.SLOW "));
        c.destroy();
    }
}

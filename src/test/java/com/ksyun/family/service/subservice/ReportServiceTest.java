/*
 * Tests ReportService through KscService started as in its service process. Log files are written
 * with write into ReportStore's log dir and into the archive dir, named by the day prefix from
 * ReportStoreTest.day and a user suffix. The tests then check which files are moved into pre_send,
 * posted to the report endpoint of ServerRule, archived, kept or deleted. The second test reaches
 * the sub service through the manager binder, as the app does, and calls its check methods
 * directly while it changes the switch, the network state and the report URL.
 */
package com.ksyun.family.service.subservice;

import static cn.sybedor.android.log.ReportStoreTest.day;
import static cn.sybedor.android.log.ReportStoreTest.storeContext;
import static com.ksyun.family.ServerRule.await;
import static com.ksyun.family.service.KscServiceTest.alarm;
import static com.ksyun.family.service.KscServiceTest.setOnline;
import static com.ksyun.family.service.KscServiceTest.startInServiceProcess;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;

import cn.sybedor.android.log.ReportStore;

import com.ksyun.family.ServerRule;
import com.ksyun.family.service.IServiceManager$Stub;
import com.ksyun.family.service.KscService;
import com.ksyun.family.util.FamilyDirs;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ReportServiceTest {

    @Rule
    public ServerRule server = new ServerRule();

    static File write(File dir, String name, String text, long age) throws Exception {
        File file = new File(dir, name);
        dir.mkdirs();
        // Creates the dir if needed, writes the text as UTF-8 and sets the modification time back
        // by age milliseconds; only the archive files are given an age.
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    /**
     * The start (as MAKE_FILE) gzips finished days into pre_send, leaves today's, drops one 15
     * days old; SEND_FILE posts them, archives a copy and drops copies past the 7-day keep time.
     */
    @Test
    public void makesAndSendsTheFilesOfFinishedDays() throws Exception {
        File logs = ReportStore.getLogDir(storeContext());
        File preSend = storeContext().getDir("pre_send", 0);
        File archive = new File(FamilyDirs.getStorageDir(), "log");
        File a = write(logs, day(-1) + "_13800000091.log", "{\"name\":\"a1\"}\n{\"name\":\"a2\"}\n", 0);
        File b = write(logs, day(-2) + "_no_user.log", "{\"name\":\"b1\"}\n", 0);
        File today = write(logs, day(0) + "_13800000091.log", "{\"name\":\"t1\"}\n", 0);
        File old = write(logs, day(-15) + "_13800000091.log", "{}\n", 0);
        // 86400000 ms is one day: the expired file is 8 days old and the kept one 1 day, on either
        // side of the 7-day keep time.
        File expired = write(archive, "expired.log", "x", 8 * 86400000L);
        File kept = write(archive, "kept.log", "x", 86400000L);

        ServiceController<KscService> c = startInServiceProcess();
        // The start runs the make step; the wait ends once both finished days have left the log
        // dir and b's file stands in pre_send under the same name.
        await(() -> !a.exists() && !b.exists() && new File(preSend, b.getName()).exists());
        assertTrue(today.exists());
        assertFalse(old.exists());

        // The send step is run as a command instead of waiting for its alarm.
        c.withIntent(new Intent("ReportService.SEND_FILE")).startCommand(0, 1);
        await(() -> !new File(preSend, a.getName()).exists() && !new File(preSend, b.getName()).exists());
        String console = server.console();
        // The console holds what the server received; finding a2 shows that the second line of a
        // file is sent, not only the first.
        assertTrue(console, console.contains("report: {\"name\":\"a2\"}") && console.contains("report: {\"name\":\"b1\"}"));
        assertFalse(console.contains("t1"));
        assertTrue(new File(archive, a.getName()).exists() && new File(archive, b.getName()).exists());
        assertFalse(expired.exists());
        assertTrue(kept.exists());
        c.destroy();
    }

    /**
     * Switched off (app's binder): the next start cancels both alarms, nothing is made or sent.
     * Offline or refused: the file stays. Online it goes on any network (MidConfig: not Wi-Fi only).
     */
    @Test
    public void keepsFilesWhileSwitchedOffOfflineOrRefused() throws Exception {
        ServiceController<KscService> c = startInServiceProcess();
        await(() -> alarm("ReportService.MAKE_FILE") != null);
        // The switch is turned off through the binder and the service recreated, so the next
        // create reads the saved switch.
        new ReportServiceProxy(binder(c)).setEnable(false);
        c.destroy();
        ServiceController<KscService> c2 = startInServiceProcess();
        await(() -> alarm("ReportService.MAKE_FILE") == null && alarm("ReportService.SEND_FILE") == null);
        // The binder is the ReportService object itself in this process, so it can be cast and
        // called directly.
        ReportService report = (ReportService) binder(c2);

        File log = write(ReportStore.getLogDir(storeContext()), day(-1) + "_13800000092.log", "{\"name\":\"r1\"}\n", 0);
        report.doCheckStoreData();
        assertTrue(log.exists());
        ReportStore store = ReportStore.getInstance(c2.get());
        // The file is moved into pre_send by hand, because the make step does nothing while
        // switched off.
        assertTrue(store.moveToSendFile(log, store.getLogName(log)) && log.delete());
        File pre = new File(storeContext().getDir("pre_send", 0), log.getName());
        report.doCheckSendData();

        report.setEnable(true);
        setOnline(false);
        report.doCheckSendData();
        setOnline(true);
        // Port 1 on the loopback address refuses the connection, so the send check throws and the
        // file stays.
        ShadowSystemProperties.override("ksc.report.url", "http://127.0.0.1:1/report");
        assertThrows(Exception.class, () -> report.doCheckSendData());
        assertTrue(pre.exists());
        assertFalse(server.console().contains("r1"));

        // Pointed at the test server, the send succeeds and removes the pre_send file.
        ShadowSystemProperties.override("ksc.report.url", server.url("/report"));
        report.doCheckSendData();
        assertFalse(pre.exists());
        assertTrue(server.console().contains("report: {\"name\":\"r1\"}"));
        c2.destroy();
    }

    private static IBinder binder(ServiceController<KscService> c) throws Exception {
        // Obtains the report binder through the IServiceManager interface, by the interface name
        // of the sub service.
        return IServiceManager$Stub.asInterface(c.get().onBind(new Intent("bindServiceManager")))
                .getService(IReportService.class.getName());
    }
}

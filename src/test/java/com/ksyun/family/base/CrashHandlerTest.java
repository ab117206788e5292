/*
 * Checks the app's crash handling under Robolectric: an uncaught exception on a worker thread is
 * recorded for the next start, and a start that finds such a record turns it into a stored crash
 * report. The first test changes static fields of BaseApplication and puts them back in a finally
 * block, so later tests in the same JVM see the defaults again.
 */
package com.ksyun.family.base;

import static cn.sybedor.android.log.ReportStoreTest.read;
import static cn.sybedor.android.log.ReportStoreTest.stored;
import static com.ksyun.family.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ksyun.family.log.CrashReport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /**
     * An uncaught exception is written over the temp crash log, appended to the debug log while
     * ksc.app.debug is on (read at process start), and the app broadcasts its exit.
     */
    @Test
    public void writesTheCrashForTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File tmp = new File(CrashReport.CRASH_TEMP_LOG);
        tmp.getParentFile().mkdirs();
        // Seeds earlier text so the later assertFalse can prove the handler replaces the file
        // rather than appending to it.
        Files.write(tmp.toPath(), "an older crash\n".getBytes());
        File debugLog = new File(app.getCacheDir(), "ksc_crash.log");
        // Keeps the current static path so the finally block can restore it; otherwise later tests
        // would keep writing into this test's cache file.
        String crashLogPath = BaseApplication.crashLogPath;
        BaseApplication.debug = true;
        BaseApplication.crashLogPath = debugLog.getPath();
        try {
            // Throwing on a separate thread sends the exception to the default uncaught-exception
            // handler instead of failing the test itself.
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom", new IOException("disk full"));
            }, "worker");
            worker.start();
            // Joining waits until the handler has finished, so the files and the broadcast exist
            // before they are read.
            worker.join();
        } finally {
            BaseApplication.debug = false;
            BaseApplication.crashLogPath = crashLogPath;
        }
        String log = read(tmp);
        assertTrue(log, log.contains("UncaughtException:worker(") && log.contains("IllegalStateException: boom")
                && log.contains("Case trace:") && log.contains("IOException: disk full"));
        assertFalse(log.contains("an older crash"));
        assertTrue(read(debugLog).contains("IllegalStateException: boom"));
        // Only the last broadcast is checked, so any sent earlier during startup do not matter.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("action_exit", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    /** The next start stores the crash log the last run left as a crash report and deletes it. */
    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void nextStartReportsTheCrashLog() throws Exception {
        File tmp = new File(CrashReport.CRASH_TEMP_LOG);
        tmp.getParentFile().mkdirs();
        // The text follows the handler's own layout: a first line
        // "UncaughtException:<thread>(...)" and then the exception.
        Files.write(tmp.toPath(), "UncaughtException:main(1)\njava.lang.IllegalStateException: boom-at-start\n".getBytes());
        // With lazy loading the application is created only here, after the file exists, so its
        // startup finds the leftover log.
        RuntimeEnvironment.getApplication();
        // Deletion is checked right away, but storing the report is checked through await, as it
        // completes later.
        assertFalse(tmp.exists());
        await(() -> stored("").contains("boom-at-start"));
        assertTrue(stored(""), stored("").contains("\"type\":\"CrashReport\""));
    }
}

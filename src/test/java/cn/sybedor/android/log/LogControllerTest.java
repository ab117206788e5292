/*
 * Runs under Robolectric against the process's single LogController, reading its private logFile
 * field by reflection to find where LogUtil output lands. The test logs at three levels and polls
 * with ServerRule.await until the lines appear. It then pads the file past 1 MiB by hand and logs
 * once more, so the file is trimmed.
 */
package cn.sybedor.android.log;

import static cn.sybedor.android.log.ReportStoreTest.read;
import static com.ksyun.family.ServerRule.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogControllerTest {

    /** The log file LogController (one per process) writes. */
    static File logFile() throws Exception {
        // Reflection ties this helper to the private field name "logFile" in LogController.
        Field logFile = LogController.class.getDeclaredField("logFile");
        logFile.setAccessible(true);
        return (File) logFile.get(LogController.getInstance(RuntimeEnvironment.getApplication()));
    }

    /**
     * Warnings and errors (with their trace) are appended to the process's log file on mounted
     * storage, lower levels are not; past 1 MiB the file keeps whole lines of its last 512 KiB.
     */
    @Test
    public void appendsWarningsAndTrimsPastOneMiB() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String id = Long.toString(System.nanoTime());
        LogUtil.info("LogTest", "info-" + id);
        LogUtil.warn("LogTest", "warn-" + id);
        LogUtil.error("LogTest", "error-" + id, new IllegalStateException("cause-" + id));
        // The null check lets the poll retry while no log file is known yet.
        await(() -> logFile() != null && read(logFile()).contains("cause-" + id));
        String log = read(logFile());
        assertTrue(log, log.contains("\tW\tLogTest\twarn-" + id) && log.contains("\tE\tLogTest\terror-" + id));
        assertFalse(log.contains("info-" + id));

        // Each line is 5 digits, a space, 94 x's and \r\n, so 102 bytes; 12000 lines add 1,224,000
        // bytes, past 1 MiB (1,048,576).
        String pad = new String(new char[94]).replace('\0', 'x');
        try (Writer out = new FileWriter(logFile(), true)) {
            for (int i = 0; i < 12000; i++) {
                out.write(String.format("%05d %s\r\n", i, pad));
            }
        }
        LogUtil.warn("LogTest", "after-" + id);
        await(() -> read(logFile()).contains("after-" + id));
        log = read(logFile());
        // The ±200 slack allows for the cut falling on a line boundary and for the appended
        // warning line.
        assertTrue(log.length() + "", log.length() > 512 * 1024 - 200 && log.length() < 512 * 1024 + 200);
        assertTrue(log.matches("(?s)\\d{5} x{94}\r\n.*11999 x{94}\r\n.*after-" + id + ".*"));
        assertFalse(log.contains("warn-" + id));
    }
}

package cn.sybedor.android.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.ksyun.family.ServerRule;
import com.ksyun.family.data.AppInfoReport;
import com.ksyun.family.data.EventReport;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ReportStoreTest {

    @Rule
    public ServerRule server = new ServerRule();

    /** The context ReportStore was first made with: it keeps its files there for the whole run. */
    public static Context storeContext() throws Exception {
        Field context = ReportStore.class.getDeclaredField("context");
        context.setAccessible(true);
        return (Context) context.get(ReportStore.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** Today's stored reports of this account. */
    public static String stored(String account) throws Exception {
        return read(ReportStore.getLogFile(storeContext(), new Date(), account));
    }

    /** The name of the day that is offset days from today, as the store names its files. */
    public static String day(int offset) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    public static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** A "start" report (flag 5) is stored as a line of the day's file and POSTed to ksc.report.url. */
    @Test
    public void storesAndPostsReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReportStore.getInstance(app).send(new AppInfoReport(app, "13800000001", AppInfoReport.NAME_START));
        ServerRule.await(() -> server.console().contains("report: {") && server.console().contains("\"name\":\"start\"")
                && stored("13800000001").contains("\"name\":\"start\""));
        String[] lines = stored("13800000001").split("\n");
        assertTrue(lines[0], lines[0].contains("\"type\":\"env\""));
        assertTrue(lines[lines.length - 1], lines[lines.length - 1].contains("\"type\":\"appinfo\""));
    }

    /** Over 20 MiB in log_store only the exempt types (env, appinfo, ...) are stored. */
    @Test
    public void fullStoreKeepsOnlyExemptTypes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File logs = ReportStore.getLogDir(storeContext());
        restartWriter(app, logs);
        File filler = new File(logs, "filler.bin");
        try (RandomAccessFile f = new RandomAccessFile(filler, "rw")) {
            f.setLength(21L << 20);
        }
        try {
            ReportStore.getInstance(app).send(new EventReport(app, "13800000082", "dropped"));
            ReportStore.getInstance(app).send(new AppInfoReport(app, "13800000082", AppInfoReport.NAME_SHOW));
            ServerRule.await(() -> stored("13800000082").contains("\"name\":\"show\""));
            assertTrue(stored("13800000082").contains("\"type\":\"env\""));
            assertFalse(stored("13800000082").contains("dropped"));
        } finally {
            filler.delete();
            restartWriter(app, logs);
        }
    }

    /**
     * Lets the report writer quit after 10 idle minutes (Robolectric's clock), so that the next
     * report starts one that measures log_store afresh. On quitting it lists the files, which
     * deletes those named more than 14 days back.
     */
    private static void restartWriter(Application app, File logs) throws Exception {
        File old = new File(logs, day(-15) + "_13800000080.log");
        Files.write(old.toPath(), "{}\n".getBytes());
        ReportStore.getInstance(app).send(new AppInfoReport(app, "13800000080", AppInfoReport.NAME_SHOW));
        ServerRule.await(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
            return !old.exists();
        });
    }
}

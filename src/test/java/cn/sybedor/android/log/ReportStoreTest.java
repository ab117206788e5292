package cn.sybedor.android.log;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.TextUtils;

import com.ksyun.family.data.AppInfoReport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import server.FamilyServer;

@RunWith(RobolectricTestRunner.class)
public class ReportStoreTest {

    /** A "start" report (flag 5) is stored as a line of the day's file and POSTed to ksc.report.url. */
    @Test
    public void storesAndPostsReport() throws Exception {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        FamilyServer server = new FamilyServer(0).setOut(new PrintStream(console, true, "UTF-8")).start();
        try {
            ShadowSystemProperties.override("ksc.report.url", "http://127.0.0.1:" + server.getPort() + "/report");
            Application app = RuntimeEnvironment.getApplication();
            ReportStore.getInstance(app).send(new AppInfoReport(app, "13800000001", AppInfoReport.NAME_START));

            File day = ReportStore.getLogFile(app, new Date(), "13800000001");
            long end = System.currentTimeMillis() + 10000;
            String posted = "", stored = "";
            while (System.currentTimeMillis() < end && (!posted.contains("\"name\":\"start\"") || !stored.contains("\"name\":\"start\""))) {
                Thread.sleep(50);
                posted = console.toString("UTF-8");
                stored = day.exists() ? new String(Files.readAllBytes(day.toPath()), StandardCharsets.UTF_8) : "";
            }
            assertTrue(posted, posted.contains("report: ") && posted.contains("\"name\":\"start\""));
            String[] lines = stored.split("\n");
            assertTrue(stored, lines.length >= 2 && lines[0].contains("\"type\":\"env\""));
            assertTrue(stored, TextUtils.join("\n", lines).contains("\"type\":\"appinfo\""));
        } finally {
            server.stop();
        }
    }
}

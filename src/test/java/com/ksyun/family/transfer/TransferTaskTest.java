package com.ksyun.family.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.FamilyServer;

@RunWith(RobolectricTestRunner.class)
public class TransferTaskTest {

    private final List<Message> messages = new ArrayList<Message>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message copy = Message.obtain(msg);
            copy.setData(msg.getData());
            messages.add(copy);
        }
    };
    private Application app;
    private FamilyServer server;
    private File apk;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        apk = File.createTempFile("latest", ".apk");
        Files.write(apk.toPath(), "fake apk bytes".getBytes("UTF-8"));
        server = new FamilyServer(0, "--apk", apk.getPath(), "--version-code", "7").start();
    }

    @After
    public void tearDown() {
        server.stop();
        apk.delete();
    }

    private Message await() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (messages.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, messages.size());
        return messages.get(0);
    }

    @Test
    public void httpTaskHandsBodyAs10001() throws Exception {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(Pair.create("deviceId", "d1"));
        new HttpTask(app, "http://127.0.0.1:" + server.getPort() + "/app/version", params, handler, 90230).execute();
        Message msg = await();
        assertEquals(10001, msg.what);
        assertEquals(90230, msg.getData().getInt("request_code"));
        TaskResult result = (TaskResult) msg.obj;
        assertEquals(200, result.getCode());
        JSONObject json = new JSONObject((String) result.getData());
        assertEquals("ok", json.getString("result"));
        assertEquals(7, json.getJSONObject("data").getInt("versionCode"));
    }

    @Test
    public void httpTaskReportsUnreachableAs10000() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        new HttpTask(app, "http://127.0.0.1:" + closedPort + "/app/version", new ArrayList(), handler, 90230).execute();
        Message msg = await();
        assertEquals(10000, msg.what);
        TaskResult result = (TaskResult) msg.obj;
        assertEquals(ErrorType.APP_ERROR, result.getErrorType());
        assertTrue(result.getError() != null);
    }

    @Test
    public void downloadTaskSavesFileAndCallsBack() throws Exception {
        final String[] saved = new String[1];
        File dir = new File(app.getCacheDir(), "downloads");
        new DownloadTask(app, handler, 90240, "token", "copy.apk", dir.getPath(),
                "http://127.0.0.1:" + server.getPort() + "/app/latest.apk", new DownloadListener() {
                    @Override
                    public void onDownloadSuccess(String path) {
                        saved[0] = path;
                    }

                    @Override
                    public void onDownloadFailure(String url) {
                    }
                }, true).execute();
        long end = System.currentTimeMillis() + 10000;
        while (saved[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(new File(dir, "copy.apk").getAbsolutePath(), saved[0]);
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(saved[0]).toPath()));
    }
}

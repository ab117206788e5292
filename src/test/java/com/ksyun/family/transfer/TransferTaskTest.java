/*
 * Robolectric tests that the app's transfer tasks report a failure when nothing listens at their
 * host. A handler on the main looper records each message it gets, and a download listener records
 * the keys it fails on. The tests wait with ServerRule.await until one of these arrives, then
 * check its what code, request code and result.
 */
package com.ksyun.family.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ksyun.family.ServerRule;
import com.ksyun.family.babymsg.BabyMessage;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransferTaskTest {

    private final List<Message> messages = new ArrayList<Message>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message.obtain(msg) takes a copy because the looper recycles the original once
            // handleMessage returns, which would clear its fields before the test reads them.
            messages.add(Message.obtain(msg));
        }
    };

    @Test
    public void httpTaskReportsUnreachableAs10000() throws Exception {
        // Binding port 0 takes a free port. Closing it again leaves a port with nothing listening,
        // so the task's connection is refused.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        // 90230 is the request code. The failure is expected as what 10000, carrying a TaskResult
        // of type APP_ERROR with an error set.
        new HttpTask(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + closedPort + "/app/version", new ArrayList(), handler, 90230).execute();
        ServerRule.await(() -> !messages.isEmpty());
        assertEquals(10000, messages.get(0).what);
        TaskResult result = (TaskResult) messages.get(0).obj;
        assertEquals(ErrorType.APP_ERROR, result.getErrorType());
        assertTrue(result.getError() != null);
    }

    /** A download that cannot reach its host tells its listener, or its handler, that it failed. */
    @Test
    public void downloadsReportUnreachable() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        String host = "127.0.0.1:" + socket.getLocalPort();
        socket.close();
        String dir = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        List<String> failed = new ArrayList<String>();
        // On failure, the listener's failure callback is expected to get the download URL as its
        // key.
        new DownloadTask(RuntimeEnvironment.getApplication(), handler, 90080, "token", "a.jpeg", dir, "http://" + host + "/a.jpeg",
                new DownloadListener() {
                    public void onDownloadSuccess(String key) {}
                    public void onDownloadFailure(String key) { failed.add(key); }
                }, false).execute();
        ServerRule.await(() -> !failed.isEmpty());
        assertEquals("http://" + host + "/a.jpeg", failed.get(0));

        BabyMessage message = new BabyMessage();
        // The video parameter has the host and objectName fields that the fake server puts in its
        // own videoParam, here pointing at the closed port.
        message.setVideoParam("{\"host\":\"" + host + "\",\"objectName\":\"/v.mp4\"}");
        new MediaDownloadTask(RuntimeEnvironment.getApplication(), handler, 90090, message, dir, "v.mp4", "video/mpeg", null).execute();
        ServerRule.await(() -> !messages.isEmpty());
        assertEquals(10000, messages.get(0).what);
        // The failure reaches the handler as what 10000. The request code 90090 arrives in the
        // message's data bundle under request_code.
        assertEquals(90090, messages.get(0).getData().getInt("request_code"));
    }
}

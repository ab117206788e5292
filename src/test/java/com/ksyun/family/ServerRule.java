package com.ksyun.family;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import cn.sybedor.android.utils.EnvInfo;
import cn.sybedor.android.utils.EnvKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import server.FamilyServer;

/**
 * The stand-in server on a free loopback port for one test, with the app's ksc.* settings pointed
 * at it and its console captured.
 */
public class ServerRule extends ExternalResource {

    private final String[] options;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    public FamilyServer server;

    public ServerRule(String... options) {
        this.options = options;
    }

    @Override
    protected void before() throws Exception {
        // The host's part: a device has an ANDROID_ID, Robolectric's has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        server = new FamilyServer(0, options).setOut(new PrintStream(console, true, "UTF-8")).start();
        ShadowSystemProperties.override("ksc.api.url", url("/"));
        ShadowSystemProperties.override("ksc.report.url", url("/report"));
        ShadowSystemProperties.override("ksc.log.upload.url", url("/checkup.do?type=android"));
        ShadowSystemProperties.override("ksc.img.url", url("/family-private/"));
    }

    @Override
    protected void after() {
        server.stop();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    public String console() {
        try {
            return console.toString("UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last code the server texted to this mobile. */
    public String code(String mobile) {
        Matcher m = Pattern.compile("SMS to " + mobile + ": (\\d+)").matcher(console());
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** A call as this device makes it, outside the app: for setting up a test's world. */
    public JSONObject post(String path, String... namesAndValues) throws Exception {
        StringBuilder body = new StringBuilder("deviceId=" + URLEncoder.encode(deviceId(), "UTF-8"));
        for (int i = 0; i < namesAndValues.length; i += 2) {
            body.append('&').append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url("/" + path)).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    public static String deviceId() {
        return EnvInfo.get(RuntimeEnvironment.getApplication(), EnvKey.DEVICE_ID);
    }

    /**
     * Registers the mobile on this device and, with a child's name, initialises its family; stores
     * the account as the app's current one, as a login does. Returns the login data.
     */
    public JSONObject signUp(String mobile, String childName) throws Exception {
        post("sms/verifyCode", "mobile", mobile);
        JSONObject data = post("user/register", "mobile", mobile, "code", code(mobile)).getJSONObject("data");
        if (childName != null) {
            post("family/init", "token", data.getString("token"), "familyId", data.getJSONArray("familyIds").getString(0),
                    "childName", childName, "gender", "1", "appellation", "Mum");
        }
        new AccountStore(RuntimeEnvironment.getApplication()).saveAccount(mobile, data.getJSONArray("familyIds").getString(0),
                data.getString("token"), "Mum", childName, data.getLong("memberId"));
        return data;
    }

    /** The text of the last toast shown (the app's toasts carry their own view), or null. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
    }

    /**
     * Runs the main looper, its clock going on (animations, delayed messages), until the app has
     * started an activity, for at most 10 s; returns that intent, consumed.
     */
    public static Intent started() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return app.peekNextStartedActivity() != null;
        });
        return app.getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}

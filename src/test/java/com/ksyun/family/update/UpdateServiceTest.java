/*
 * Robolectric test of the update check that runs when the login select screen opens. It runs
 * against a fake server that reports version 2 with a log text and serves the APK file below.
 * offer() opens the screen and returns the upgrade dialog. The test declines once and checks
 * through last_check_version_time that a second opening the same day changes nothing. It then
 * moves that time back a day and accepts. Finally it runs UpdateService by hand with the intent
 * the dialog started, and checks the installer intent and the downloaded bytes.
 */
package com.ksyun.family.update;

import static com.ksyun.family.ServerRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.sybedor.android.utils.PreferenceStore;

import com.ksyun.family.LoginSelectActivity;
import com.ksyun.family.R;
import com.ksyun.family.ServerRule;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    /**
     * The path is relative to the working directory. The rule's server serves this file for
     * /app/latest.apk, so the test writes it before the offer.
     */
    private static final File APK = new File("target/update-test.apk");

    @Rule
    public ServerRule server = new ServerRule("--version-code", "2", "--version-name", "2.0",
            "--log", "Faster uploads", "--apk", APK.getPath());

    /**
     * A newer version on the server is offered at most once a day; "later" does nothing,
     * "update" downloads the APK and opens the installer on it.
     */
    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Files.write(APK.toPath(), "PK version 2".getBytes());
        AlertDialog offer = offer();
        assertEquals(app.getString(R.string.upgrade_to) + "2.0", shadowOf(offer).getTitle());
        assertEquals("Faster uploads", shadowOf(offer).getMessage());
        // "Later" must start no service.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        PreferenceStore prefs = PreferenceStore.getInstance(app);
        long checked = prefs.getLong("last_check_version_time", 0);
        // Opening the screen again within the same day must leave the stored check time unchanged.
        Robolectric.buildActivity(LoginSelectActivity.class).setup();
        assertEquals(checked, prefs.getLong("last_check_version_time", 0));

        // Moving the check time back 86400000 ms, one day, makes the next opening check again.
        prefs.edit().putLong("last_check_version_time", checked - 86400000).commit();
        offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = shadowOf(app).getNextStartedService();
        // Robolectric does not run started services itself, so the service is built from the
        // captured intent and given one start command (flags 0, start id 1).
        Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
        Intent install = ServerRule.started();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file that the install intent points to must hold exactly the bytes the server
        // served.
        assertArrayEquals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    private static AlertDialog offer() throws Exception {
        // Reset so that a dialog from an earlier call cannot satisfy the wait below.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(LoginSelectActivity.class).setup();
        // The version check finishes asynchronously, hence the wait for the dialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Clears any services started while the screen came up, so the caller's
        // getNextStartedService sees only what the button press started.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}

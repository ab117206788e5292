/*
 * Checks the evening reminder that ActivateService posts. Each run shifts the default time zone so
 * that the local clock shows a chosen hour, starts the service, waits until it stops itself and
 * reads notification 1000. The account's saved preferences (cached messages, members and token)
 * decide which reminder appears, if any. The original zone is put back after each test.
 */
package com.ksyun.family.notification;

import static com.ksyun.family.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.sybedor.android.utils.PreferenceStore;

import com.ksyun.family.AccountStore;
import com.ksyun.family.LogoActivity;
import com.ksyun.family.R;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ActivateServiceTest {

    private static final String MOBILE = "13800000061";
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** The device's time zone is set so that its clock shows this hour now. */
    private static void atHour(int hour) {
        // Java's % can be negative, so the sum is taken mod 24 twice to land in 0..23; e.g. at 22
        // UTC, wanting 2: (2-22)%24 = -20, +24 = 4, so UTC+4.
        int offset = ((hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24 + 24) % 24;
        // Offsets above 12 become negative (20 gives -4), which keeps the zone within -11..+12
        // hours while showing the same hour.
        TimeZone.setDefault(new SimpleTimeZone((offset > 12 ? offset - 24 : offset) * 3600000, "at" + hour));
    }

    /** Starts ActivateService as Android does; returns the reminder it showed, or null. */
    private static Notification remind(Intent intent) throws Exception {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Clearing first means a null from getNotification reflects only this run.
        nm.cancelAll();
        ServiceController<ActivateService> c = Robolectric.buildService(ActivateService.class, intent).create().startCommand(0, 1);
        // The service stops itself once it has decided, so waiting for that ensures any
        // notification has already been posted.
        await(() -> shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
        return shadowOf(nm).getNotification(1000);
    }

    /**
     * 18:00-21:59: no cached messages (or unreadable ones) gives info_no_msg, no other member
     * info_no_member, both nothing; a tap opens the launcher. Later, or signed out: nothing.
     */
    @Test
    public void remindsInTheEveningOfWhatIsMissing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ActivateService.class);
        new AccountStore(app).saveAccount(MOBILE, "1", "token61", "Mum", "Bao", 1L);
        SharedPreferences account = PreferenceStore.getInstance(app, MOBILE);
        // Unreadable JSON counts the same as having no cached messages.
        account.edit().putString("msgs_json", "{broken").commit();
        atHour(19);
        Notification n = remind(intent);
        assertEquals(app.getString(R.string.info_no_msg), n.tickerText.toString());
        assertEquals(LogoActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        account.edit().putString("msgs_json", "{\"data\":[{\"id\":1}]}")
                .putString("members_json", "{\"data\":[{\"mobile\":\"" + MOBILE + "\"}]}").commit();
        assertEquals(app.getString(R.string.info_no_member), remind(intent).tickerText.toString());
        account.edit().putString("members_json", "{\"data\":[{\"mobile\":\"" + MOBILE + "\"},{\"mobile\":\"13800000062\"}]}").commit();
        // With messages present and a second member, nothing is missing and no reminder appears.
        assertNull(remind(intent));

        account.edit().remove("msgs_json").commit();
        // Messages are missing again, so an empty result here comes from the hour (22 is outside
        // the window).
        atHour(22);
        assertNull(remind(intent));
        atHour(20);
        // Removing the token signs the account out; the hour of 20 is inside the window, so the
        // empty result comes from being signed out.
        account.edit().remove("token").commit();
        assertNull(remind(intent));
    }
}

/*
 * Exercises the splash screen's routing under Robolectric: the first-run guide, taps on push
 * notifications, and the fallbacks for a stale token, no network and no storage card.
 * AppStart.launch starts the app as a launcher would. The route helper builds LogoActivity
 * directly and returns the intent it started. HostProviders answers launcher and contacts queries
 * so that shortcut and contact lookups have a host to talk to.
 */
package com.ksyun.family;

import static com.ksyun.family.ServerRule.started;
import static com.ksyun.family.ServerRule.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.sybedor.android.utils.PreferenceStore;

import com.ksyun.family.babymsg.BabyMessageListActivity;
import com.ksyun.family.transfer.ErrorMessages;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        // Each test starts with the card mounted; only the last step of routesWithoutLogin removes
        // it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * A fresh install shows the guide once (and adds one shortcut, reports init once and start per
     * launch): swipes move the dots, back goes one page back, OK leaves for login select.
     */
    @Test
    public void freshInstallShowsGuideOnce() throws Exception {
        // The launcher settings provider returns no favorites rows, so the app sees no existing
        // shortcut.
        Robolectric.setupContentProvider(HostProviders.class, "com.android.launcher2.settings");
        UserGuideActivity guide = (UserGuideActivity) AppStart.launch();
        assertEquals(0, guide.currentPage);
        View pages = guide.findViewById(R.id.paged_view);
        // Two left flings move from page 0 to page 2.
        swipe(pages);
        swipe(pages);
        assertEquals(2, guide.currentPage);
        assertEquals(R.drawable.tour_index_current, dot(guide, 2));
        assertEquals(R.drawable.tour_index_normal, dot(guide, 0));
        // Back moves one page back, to page 1, instead of leaving the guide.
        guide.onBackPressed();
        assertEquals(R.drawable.tour_index_current, dot(guide, 1));
        guide.findViewById(R.id.ok).performClick();
        assertEquals(LoginSelectActivity.class.getName(), started().getComponent().getClassName());

        // The second launch skips the guide and goes straight to login select.
        assertTrue(AppStart.launch() instanceof LoginSelectActivity);
        // Only one shortcut broadcast is sent across both launches.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count());
        // Splitting the console on an event name gives one more part than there are occurrences,
        // so 3 parts means two starts, one per launch, and 2 parts below means a single init.
        ServerRule.await(() -> server.console().split("\"name\":\"start\"").length == 3);
        assertEquals(2, server.console().split("\"name\":\"init\"").length);
    }

    /**
     * A pushed message shows a notification (not while in the family's own chat); tapping it
     * starts the splash, which logs in and hands msgType and the sender to the message list.
     */
    @Test
    public void pushedMessageOpensMessageList() throws Exception {
        server.signUp("13900000042", "Bao");
        // Marks the guide as seen so the splash does not route to it.
        PreferenceStore.getInstance(app).edit().putBoolean("first_time_guide", false).commit();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        FamilyApplication family = (FamilyApplication) app;
        family.pushCallback.a("In the family's own chat", null, "family", true);
        assertEquals(0, notifications.size());
        // The JSON's content becomes the ticker and its count the notification number, posted
        // under id 1001.
        family.pushCallback.a("{\"msgType\":\"new_msg\",\"content\":\"Dad added a photo\",\"count\":2}", "13900000043", null, false);
        Notification shown = notifications.getNotification(1001);
        assertEquals("Dad added a photo", shown.tickerText.toString());
        assertEquals(2, shown.number);
        // The pending intent's saved intent is fed to the splash, which logs the signed-up account
        // in and passes msgType and from on to the list.
        Intent list = route(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals(BabyMessageListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("new_msg", list.getStringExtra("msgType"));
        assertEquals("13900000043", list.getStringExtra("from"));
        // A second message is posted under the same id 1001; this time the intent's from is
        // family.
        family.pushCallback.a("Plain words", null, "family", false);
        assertEquals("family", shadowOf(notifications.getNotification(1001).contentIntent).getSavedIntent().getStringExtra("from"));
    }

    /** A stale token, offline with and without a token, no storage card. */
    @Test
    public void routesWithoutLogin() throws Exception {
        server.signUp("13900000041", "Bao");
        PreferenceStore.getInstance(app).edit().putBoolean("first_time_guide", false).commit();
        // A fresh server login makes the token stored on the device stale, so the splash shows
        // error 550 and falls back to login select.
        server.post("user/login", "mobile", "13900000041");
        assertEquals(LoginSelectActivity.class.getName(), route().getComponent().getClassName());
        assertEquals(ErrorMessages.getErrorMessage(app, 550), toast());

        // Signing up again stores a fresh token for the offline checks.
        server.signUp("13900000041", "Bao");
        // With no active network, a stored token still lets the splash open the list.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(BabyMessageListActivity.class.getName(), route().getComponent().getClassName());
        assertEquals(app.getString(R.string.msg_login_offline), toast());
        // Once the account's data is cleared, offline routing falls back to login select.
        new AccountStore(app).clearAccount("13900000041");
        assertEquals(LoginSelectActivity.class.getName(), route().getComponent().getClassName());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Even with an account stored, a removed card routes to login select with a toast.
        assertEquals(LoginSelectActivity.class.getName(), route().getComponent().getClassName());
        assertEquals(app.getString(R.string.msg_sdcard_is_not_ready), toast());
    }

    /** Starts the splash (as the launcher, or with a notification's intent); returns where it routed. */
    static Intent route(Intent... intent) throws Exception {
        // Clears earlier starts so the intent read afterwards is the one this splash started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // With no argument the splash gets a null intent; otherwise the first intent is used and
        // any others are ignored.
        Robolectric.buildActivity(LogoActivity.class, intent.length > 0 ? intent[0] : null).setup();
        return started();
    }

    /** A fling to the left. */
    private static void swipe(View view) {
        // Event times start at the current uptime and step 10 ms, so the gesture lasts 60 ms.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 6; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // x goes 300, 250, …, 50 over the down and five moves, and min caps i at 5 so the up
            // stays at 50: a 250 px drag left in 60 ms, which the guide takes as a page turn.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, 300 - 50 * Math.min(i, 5), 100, 0));
        }
    }

    private static int dot(UserGuideActivity guide, int i) {
        LinearLayout dots = guide.findViewById(R.id.activity_tour_page_icon_container);
        // Reads which drawable resource the dot's image was created from, which tells the current
        // dot from a normal one.
        return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    /** The host's providers: a launcher without this app's shortcut; contact N with number 1390000 00N. */
    public static class HostProviders extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One provider serves both authorities: paths under /contacts get an _id and
            // has_phone_number row, and any other path gets a data1 phone row.
            boolean contact = uri.getPath().startsWith("/contacts");
            // The id comes from the first selection arg, or else from the digits of the selection
            // string; for example "_id=72" gives 72.
            String id = args != null ? args[0] : selection.replaceAll("\\D", "");
            MatrixCursor c = new MatrixCursor(contact ? new String[] { "_id", "has_phone_number" } : new String[] { "data1" });
            // Favorites queries get no rows, which is how the launcher shows it has no shortcut
            // for this app.
            if (!uri.getPath().startsWith("/favorites")) {
                // Phone rows are "+86 139 0000 00" plus the id, so contact 72 gives "+86 139 0000
                // 0072".
                c.addRow(contact ? new Object[] { id, 1 } : new Object[] { "+86 139 0000 00" + id });
            }
            return c;
        }

        /**
         * The remaining overrides do nothing, because the tests only query.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

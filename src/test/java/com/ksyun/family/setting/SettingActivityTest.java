/*
 * Robolectric tests of the settings and about screens against the fake server. The class also
 * holds the small helpers (open, press, click, text) that the other setting tests import. Each
 * test signs up an account first, then opens a fully set-up screen and drives it through view
 * clicks and dialog buttons. It then checks the label text, the intents started, the result the
 * screen returns, the account store, the storage folder or the server's console output. Work the
 * app does in the background is waited for with ServerRule.await rather than assumed done when a
 * click returns.
 */
package com.ksyun.family.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.widget.TextView;

import com.ksyun.family.AccountStore;
import com.ksyun.family.LoginSelectActivity;
import com.ksyun.family.R;
import com.ksyun.family.ServerRule;
import com.ksyun.family.babymsg.BabyMessageListActivity;
import com.ksyun.family.util.FamilyDirs;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import server.FamilyServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Rule
    public ServerRule server = new ServerRule();

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * views and listeners are ready for clicks when this returns.
     */
    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Taps a button of the dialog on top. */
    static void press(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        // Runs whatever the button click posted to the main looper, such as the dialog closing and
        // the screen updating, before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * The cast works for edit fields too, since EditText is a TextView; any other view type throws
     * ClassCastException.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Low, then high (the recorder takes it), then ask again; per account; the items open their screens. */
    @Test
    public void showsVersionSavesVideoQualityAndOpensScreens() throws Exception {
        server.signUp("13800000001", "Tom");
        Robolectric.setupContentProvider(FamilyMembersActivityTest.Phone.class, "media");
        SettingActivity s = open(SettingActivity.class);
        assertEquals("v1.0", text(s, R.id.version));
        // With no quality saved, the label shows the prompt to choose before recording.
        assertEquals(s.getString(R.string.info_select_before_record), text(s, R.id.quality));
        click(s, R.id.video_quality);
        // In the quality dialog, the positive button picks low and the neutral button picks high,
        // as the label text after each press shows.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(s.getString(R.string.low), text(s, R.id.quality));
        click(s, R.id.video_quality);
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(s.getString(R.string.high), text(s, R.id.quality));
        // With high chosen, captureVideo must start the system video capture action with
        // EXTRA_VIDEO_QUALITY 1, MediaStore's value for high quality.
        s.captureVideo(7);
        Intent record = shadowOf(s).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        assertEquals(1, record.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1));
        click(s, R.id.video_quality);
        // The negative button clears the choice. The label goes back to the prompt, and
        // captureVideo then starts nothing, so the user is asked again.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(s.getString(R.string.info_select_before_record), text(s, R.id.quality));
        s.captureVideo(7);
        assertNull(shadowOf(s).getNextStartedActivity());

        // Parallel arrays: each item id is clicked in turn and must start the screen at the same
        // index.
        int[] items = {R.id.family_member, R.id.my_info, R.id.check_version};
        Class<?>[] screens = {FamilyMembersActivity.class, MyInfoActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            s.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        }
        // A high choice is saved for the first account. After a second account signs up, a newly
        // opened settings screen shows the prompt again, so the saved choice belongs to the
        // account.
        click(s, R.id.video_quality);
        press(DialogInterface.BUTTON_NEUTRAL);
        server.signUp("13800000002", "Ann");
        assertEquals(s.getString(R.string.info_select_before_record), text(open(SettingActivity.class), R.id.quality));
    }

    /** The settings of the message list: logout clears the account, reports the exit, login select opens. */
    @Test
    public void logoutFromMessageListOpensLoginSelect() throws Exception {
        server.signUp("13800000001", "Tom");
        BabyMessageListActivity list = open(BabyMessageListActivity.class);
        click(list, R.id.setting);
        // The message list opens settings for a result; the test keeps that start request so the
        // result can be handed back later.
        ShadowActivity.IntentForResult go = shadowOf(list).getNextStartedActivityForResult();
        // Built with the list's own intent, so the settings screen runs exactly as the list
        // started it.
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, go.intent).setup().get();
        click(s, R.id.logout);
        // Negative on the logout confirmation keeps the screen open; positive finishes it.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(s.isFinishing());
        click(s, R.id.logout);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(s.isFinishing());
        // Both the token and the family id for the logged-out mobile are expected to be gone from
        // the account store.
        AccountStore store = new AccountStore(s);
        assertNull(store.getToken("13800000001"));
        assertNull(store.getFamilyId("13800000001"));
        // Robolectric does not pass results between activities by itself, so the settings screen's
        // result code and intent are fed to the list by hand. The list must then start login
        // select.
        shadowOf(list).receiveResult(go.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals(LoginSelectActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // The exit report reaches the server in the background, so the test waits until the
        // server's console shows the appinfo exit line.
        ServerRule.await(() -> server.console().contains("\"type\":\"appinfo\",\"name\":\"exit\""));
    }

    /** Offline: a toast and no dialog; online: the server lets the account go, the account is cleared. */
    @Test
    public void quitFamily() throws Exception {
        // The token is kept so the server can be called directly with it after the quit.
        String token = server.signUp("13800000001", "Tom").getString("token");
        SettingActivity s = open(SettingActivity.class);
        ConnectivityManager cm = s.getSystemService(ConnectivityManager.class);
        // The current network info is kept so it can be put back after going offline by setting
        // null.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // While offline, quit must only toast the network message; no confirm dialog may open.
        click(s, R.id.quit_family);
        assertEquals(s.getString(R.string.msg_network_unavailable), ServerRule.toast());
        assertNull(ShadowAlertDialog.getLatestDialog());
        shadowOf(cm).setActiveNetworkInfo(online);
        click(s, R.id.quit_family);
        press(DialogInterface.BUTTON_POSITIVE);
        // Quitting waits on the server, so the test awaits the screen finishing. Its result must
        // carry extra_is_logout=true.
        ServerRule.await(s::isFinishing);
        assertTrue(shadowOf(s).getResultIntent().getBooleanExtra("extra_is_logout", false));
        assertNull(new AccountStore(s).getToken("13800000001"));
        // After the quit, the old token is expected to be refused with 550, the fake server's
        // bad-token code.
        assertEquals(550, server.post("family/members", "token", token).getJSONObject("data").getInt("errorCode"));
    }

    /** The storage folder is emptied behind a progress dialog and stays for later writes. */
    @Test
    public void clearCacheEmptiesStorageFolder() throws Exception {
        server.signUp("13800000001", "Tom");
        File dir = new File(FamilyDirs.getStorageDir());
        // Two entries go into the storage folder: a nested folder (only cache counts at the top
        // level) and a file.
        new File(dir, "cache/thumbs").mkdirs();
        new File(dir, "su27.mp4").createNewFile();
        SettingActivity s = open(SettingActivity.class);
        click(s, R.id.clear_cache);
        press(DialogInterface.BUTTON_NEGATIVE);
        // Cancel must leave both entries, so the count stays at 2.
        assertEquals(2, dir.list().length);
        click(s, R.id.clear_cache);
        press(DialogInterface.BUTTON_POSITIVE);
        // After confirming, the latest dialog is the progress dialog, and its closing marks the
        // end of the clear.
        Dialog progress = ShadowDialog.getLatestDialog();
        ServerRule.await(() -> !progress.isShowing());
        // The folder is emptied, not removed: it still exists with 0 entries.
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);
    }

    /** Check update: nothing while the server has this version, the upgrade dialog when it has a higher one. */
    @Test
    public void aboutOffersUpgradeOnlyForHigherVersion() throws Exception {
        server.signUp("13800000001", "Tom");
        AboutActivity a = open(AboutActivity.class);
        // The about screen shows "V1.0" with a capital V, unlike the settings screen's "v1.0".
        assertEquals("V1.0", text(a, R.id.version));
        click(a, R.id.check_update);
        // The check shows a progress dialog. With the rule's server at the same version, no other
        // alert opens, so once the progress dialog closes it is still the latest alert.
        Dialog progress = ShadowDialog.getLatestDialog();
        ServerRule.await(() -> !progress.isShowing());
        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
        // A second server on a free port reports version code 2, named "2.0".
        FamilyServer newer = new FamilyServer(0, "--version-code", "2", "--version-name", "2.0").start();
        try {
            // Overriding the ksc.api.url system property points the app's next check at that
            // second server.
            ShadowSystemProperties.override("ksc.api.url", "http://127.0.0.1:" + newer.getPort() + "/");
            click(a, R.id.check_update);
            // The upgrade dialog is the first alert that differs from the progress dialog. Its
            // title joins the upgrade_to text with the version name.
            ServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
            assertEquals(a.getString(R.string.upgrade_to) + "2.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        } finally {
            // Stopped in finally so a failed assert does not leave the second server running.
            newer.stop();
        }
    }
}

/*
 * Drives the message list screen and the screens it starts, under Robolectric, against the server
 * that ServerRule runs on a loopback port for each test. setUp signs up one mobile with a child
 * and empties the app's storage folder; the helpers then seed the server through its API, build
 * activities, click items in dialogs found by id, and pass results back by hand. Each test seeds
 * messages, opens the list with list(count), waits with ServerRule.await for background work, and
 * checks the list, the toasts, the server's console and files on disk. A screen built with start()
 * must finish before answer() hands its result back.
 */
package com.ksyun.family.babymsg;

import static com.ksyun.family.ServerRule.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import cn.sybedor.android.utils.PreferenceStore;

import com.ksyun.family.FamilyPaths;
import com.ksyun.family.R;
import com.ksyun.family.ServerRule;
import com.ksyun.family.setting.FamilyMembersActivityTest;
import com.ksyun.family.gallery.ViewImageActivity;
import com.ksyun.family.media.VideoPlayer;
import com.ksyun.family.setting.SettingActivity;
import com.ksyun.family.util.FamilyDirs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;

/** The family's message jobs, from the list screen, for "Mum" of "Bao" on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class BabyMessageListTest {

    @Rule
    public ServerRule rule = new ServerRule();
    /**
     * The data object of the sign-up: the token, the familyIds array and the memberId that the
     * helpers and tests read.
     */
    private JSONObject login;
    private String familyId;

    @Before
    public void setUp() throws Exception {
        // Mounted external storage lets the app's storage checks pass; savesToGalleryFolder
        // switches it to removed at its end to test the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Points the image URL at this test's server under /family-private/, the same bucket that
        // store() signs its uploads for.
        ShadowSystemProperties.override("ksc.img.url", rule.url("/family-private/"));
        // Registers the mobile, names the child "Bao" with the appellation "Mum", and saves the
        // account as the app's current one, so every screen opens as that user.
        login = rule.signUp("13800000001", "Bao");
        // The first family id; every call sends it, and store() prefixes object keys with it.
        familyId = login.getJSONArray("familyIds").getString(0);
        // The host's media scanner, which Robolectric lacks: a file:// capture output is scanned to itself.
        Robolectric.setupContentProvider(FamilyMembersActivityTest.Phone.class, MediaStore.AUTHORITY);
        // The app keeps its storage folder in a static field, which outlives a test's device.
        File storage = new File(FamilyDirs.getStorageDir());
        // mkdirs comes first so that listFiles has a folder to list and does not return null on a
        // fresh run.
        storage.mkdirs();
        for (File file : storage.listFiles()) {
            file.delete();
        }
    }

    /**
     * Prepends the login's token and familyId pairs; for example call("message/create", "text",
     * "hi") posts token, familyId and text, and rule.post adds deviceId ahead of them all.
     */
    private JSONObject call(String path, String... namesAndValues) throws Exception {
        // Four slots for the two leading name-value pairs; the remaining names and values must
        // still come in pairs, since post reads each name's next element.
        String[] all = new String[namesAndValues.length + 4];
        System.arraycopy(new String[] { "token", login.getString("token"), "familyId", familyId }, 0, all, 0, 4);
        System.arraycopy(namesAndValues, 0, all, 4, namesAndValues.length);
        return rule.post(path, all);
    }

    private int message(String... namesAndValues) throws Exception {
        // The server's data.id of the new message; the list shows messages newest first, so the
        // last one created here is index 0.
        return call("message/create", namesAndValues).getJSONObject("data").getInt("id");
    }

    /** Stores the bytes as the family's object, signed and PUT as the app does; returns its name. */
    private String store(String name, String type, byte[] bytes) throws Exception {
        // One fixed date goes into both the signing request and the PUT's date header; the
        // signature covers it, so the two must match.
        String date = "Mon, 01 Jan 2024 00:00:00 GMT";
        // The server answers with the host, the objectName and the signatureValue that the PUT
        // below needs.
        JSONObject sign = call("storage/sign", "objectKey", familyId + "/" + name, "contentType", type, "date", date,
                "method", "PUT", "bucket", "family-private").getJSONObject("data");
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + sign.getString("host") + "/"
                + sign.getString("objectName")).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("content-type", type);
        c.setRequestProperty("date", date);
        c.setRequestProperty("authorization", sign.getString("signatureValue"));
        try (OutputStream out = c.getOutputStream()) {
            out.write(bytes);
        }
        // The objectName is what a message's "image" or "video" field takes; any status other than
        // 200 yields null.
        return c.getResponseCode() == 200 ? sign.getString("objectName") : null;
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8 by 8 bitmap compressed as JPEG at quality 90: a small image that still decodes, so
        // preview and viewer screens get a drawable.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static File write(File file, byte[] bytes) throws Exception {
        // Creates missing parent folders, as a capture output or gallery path may point into
        // folders that do not yet exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** The list, started and loaded from the server with this many messages. */
    private static BabyMessageListActivity list(int count) throws Exception {
        // setup() runs create, start, resume and makes the window visible, which starts the first
        // load from the server.
        BabyMessageListActivity a = Robolectric.buildActivity(BabyMessageListActivity.class).setup().get();
        // Both conditions are needed: for a count of 0 the size matches before any load, so
        // loading must also be false.
        ServerRule.await(() -> !a.loading && a.messages.size() == count);
        return a;
    }

    /** The laid-out row of message i. */
    private static View row(BabyMessageListActivity a, int i) {
        // Runs pending layout passes so the list has child views for the rows.
        shadowOf(Looper.getMainLooper()).idle();
        // Maps a message index to a child: index plus header count minus the first visible
        // position, e.g. message 1 with one header and position 0 visible is child 2; the tall
        // screen qualifier keeps rows laid out.
        return a.listView.getChildAt(i + a.listView.getHeaderViewsCount() - a.listView.getFirstVisiblePosition());
    }

    private static IntentForResult next(Activity a) {
        // Consumes the next for-result start, or returns null when nothing was started, which the
        // gallery test relies on.
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** Starts the activity that the intent names, as the host does. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent) throws Exception {
        // Builds the class named in the intent's component with that intent, so the screen sees
        // the extras it was started with.
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
    }

    /** Hands the finished screen's result back to the one that started it. */
    private static void answer(Activity from, IntentForResult started, Activity done) {
        // Delivers the finished screen's result code and data to the starter's onActivityResult,
        // matched by the intent it started.
        shadowOf(from).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** The device's network: a connected one of the type (ConnectivityManager.TYPE_*), or none for -1. */
    private static void network(int type) {
        // Type -1 clears the active network so the app sees none; any other type gives a
        // connected, available network of that type with subtype 0.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The upload menu's item, clicked; what it started. */
    private static IntentForResult menu(BabyMessageListActivity a, int item) {
        // The upload button shows dialog 9003; clicking an item in it starts the matching screen
        // for a result.
        a.findViewById(R.id.upload).performClick();
        shadowOf(a).getDialogById(9003).findViewById(item).performClick();
        return next(a);
    }

    /** The item of the row's "more" menu, clicked. */
    private static void more(BabyMessageListActivity a, int message, int item) {
        // Each row's more button opens dialog 9002, whose items act on that row's message.
        row(a, message).findViewById(R.id.more).performClick();
        shadowOf(a).getDialogById(9002).findViewById(item).performClick();
    }

    /** Loads and caches the list and the members, counts newer messages on the badge, reloads on a pull. */
    @Test
    public void listLoadsCachesCountsAndRefreshes() throws Exception {
        message("text", "first");
        // Created last, this message is the newest and heads the list.
        int second = message("text", "second");
        BabyMessageListActivity a = list(2);
        PreferenceStore store = PreferenceStore.getInstance(a, "13800000001");
        assertEquals("second", a.messages.get(0).getText());
        // lastest_id keeps the newest loaded id; the badge counts messages above it.
        assertEquals(second, store.getInt("lastest_id", -1));
        // The loaded list is also cached as JSON, which an offline start reads back.
        assertTrue(a.getMessagesJson().contains("\"id\":" + second));
        // Members load apart from messages, so the members cache is awaited until it holds the
        // expected fragment.
        ServerRule.await(() -> store.getString("members_json", "").contains("TXVt"));

        // Added on the server after the load, so it is the one newer message the badge should
        // count.
        message("text", "third");
        TextView badge = (TextView) a.findViewById(R.id.count);
        a.queryNewMessageCount();
        ServerRule.await(() -> badge.isShown() && "1".equals(badge.getText().toString()));
        long t = SystemClock.uptimeMillis();
        // A drag down from y 20 to 620 in eight moves of 80 (60, 140 … 620), spread over 700 ms,
        // is the pull that triggers a reload.
        a.listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        for (int y = 60; y <= 620; y += 80) {
            a.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        a.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 50, 620, 0));
        // After the reload the new message heads the list and the badge is hidden again.
        ServerRule.await(() -> a.messages.size() == 3 && !a.loading);
        assertEquals("third", a.messages.get(0).getText());
        assertFalse(badge.isShown());
    }

    /** Camera: the photo and its note are uploaded and created; it heads the list, and offline its cache. */
    @Test
    public void sendsPhotoFromCamera() throws Exception {
        message("text", "older");
        BabyMessageListActivity a = list(1);
        IntentForResult capture = menu(a, R.id.capture);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        write(new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), jpeg());
        // A camera returns no data intent, the photo being at EXTRA_OUTPUT, so null is passed.
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null);
        IntentForResult preview = next(a);
        BabyPhotoPreviewActivity p = start(preview.intent);
        // The preview decodes the photo in the background, so the drawable is awaited.
        ServerRule.await(() -> p.photoView.getDrawable() != null);
        // Tapping the note opens dialog 9004; after its text is set, dismissing it carries the
        // text to the preview's note.
        p.findViewById(R.id.note).performClick();
        ((EditText) shadowOf(p).getDialogById(9004).findViewById(R.id.et_note)).setText("first steps");
        shadowOf(p).getDialogById(9004).dismiss();
        assertEquals("first steps", ((TextView) p.findViewById(R.id.note)).getText().toString());
        network(-1);
        // With no network the send is refused with a toast and the preview stays open.
        p.findViewById(R.id.send).performClick();
        assertEquals(p.getString(R.string.msg_network_unavailable), toast());
        network(ConnectivityManager.TYPE_MOBILE);
        p.findViewById(R.id.send).performClick();
        // The preview finishes only after the upload and the create call are done.
        ServerRule.await(p::isFinishing);
        // The server logs each stored object; the path proves the photo reached the family's
        // folder.
        assertTrue(rule.console().contains("stored /family-private/" + familyId + "/"));

        answer(a, preview, p);
        assertEquals("first steps", a.messages.get(0).getText());
        network(-1);
        // A list started with no network shows the cache, which now holds the new message with the
        // author "Mum".
        BabyMessageListActivity offline = Robolectric.buildActivity(BabyMessageListActivity.class).setup().get();
        assertEquals(2, offline.messages.size());
        assertEquals("first steps", offline.messages.get(0).getText());
        assertEquals("Mum", offline.messages.get(0).getMemberName());
    }

    /** Gallery: only an image goes to the preview, which sends it as the camera's does. */
    @Test
    public void sendsPhotoFromGallery() throws Exception {
        BabyMessageListActivity a = list(0);
        // The menu item here shares the upload button's id.
        IntentForResult pick = menu(a, R.id.upload);
        // A one-byte text file in the camera folder, which the app must refuse as not an image.
        File text = write(new File(FamilyPaths.dcimDir, "notes.txt"), new byte[1]);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals(a.getString(R.string.msg_select_image_only), toast());
        // Refused, nothing was started.
        assertNull(next(a));

        pick = menu(a, R.id.upload);
        byte[] picked = jpeg();
        File photo = write(new File(FamilyPaths.dcimDir, "park.jpg"), picked);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        IntentForResult preview = next(a);
        UploadPhotoPreviewActivity p = start(preview.intent);
        ServerRule.await(() -> p.photoView.getDrawable() != null);
        p.findViewById(R.id.send).performClick();
        ServerRule.await(p::isFinishing);
        answer(a, preview, p);
        assertTrue(a.messages.get(0).getMessageId() > 0);
        assertTrue(rule.console().contains("stored /family-private/" + familyId + "/"));
        // The picked file is unchanged after the send, byte for byte.
        assertArrayEquals(picked, Files.readAllBytes(photo.toPath()));
    }

    /** Video: quality asked once, refused off Wi-Fi; on Wi-Fi cover and video go up, then the list reloads. */
    @Test
    public void sendsVideoOnWifi() throws Exception {
        BabyMessageListActivity a = list(0);
        a.findViewById(R.id.upload).performClick();
        shadowOf(a).getDialogById(9003).findViewById(R.id.video).performClick();
        // Confirms the quality dialog that the first video choice shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the dialog's queued work, which starts the recorder for a result.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult record = next(a);
        // 4096 zero bytes stand as the recording at the recorder's output path.
        String video = write(new File(((Uri) record.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), new byte[4096]).getPath();
        // A duration of 12000 ms gives the preview title 12", 12000 / 1000 = 12 seconds.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        // A frame for the retriever, from which a cover image can be drawn.
        ShadowMediaMetadataRetriever.addFrame(video, 10000, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(a).receiveResult(record.intent, Activity.RESULT_OK, null);
        IntentForResult preview = next(a);
        VideoPreviewActivity p = start(preview.intent);
        assertEquals("12\"", ((TextView) p.findViewById(R.id.title_info)).getText().toString());
        p.findViewById(R.id.send).performClick();
        // Off Wi-Fi a video send is refused with this toast.
        assertEquals(p.getString(R.string.msg_cannot_upload_3g), toast());

        network(ConnectivityManager.TYPE_WIFI);
        // The copy that is sent is named by the time of the send; the recorder's length answers for it.
        for (int s = 0; s < 30; s++) {
            String name = FamilyPaths.compactDateFormat.format(new Date(System.currentTimeMillis() + s * 1000L)) + ".mp4";
            ShadowMediaMetadataRetriever.addMetadata(FamilyPaths.familyDir + "/" + name, MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        }
        // Advances the main looper's clock by 2 s, running what was queued in that span, before
        // the second send.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        p.findViewById(R.id.send).performClick();
        ServerRule.await(p::isFinishing);
        // The result intent carries the sent message under extra_message, including its video
        // file's name.
        BabyMessage sent = shadowOf(p).getResultIntent().getParcelableExtra("extra_message");
        assertTrue(new File(FamilyDirs.getStorageDir() + sent.getVideoFileName()).isFile());
        answer(a, preview, p);
        // The video's result makes the list reload, so the new message is awaited from the server.
        ServerRule.await(() -> a.messages.size() == 1 && !a.loading);
        assertEquals(12, a.messages.get(0).getVideoDuration());
        // The server logged the video upload with its type and full size.
        assertTrue(rule.console().contains("(video/mpeg, 4096 bytes)"));

        a.findViewById(R.id.upload).performClick();
        shadowOf(a).getDialogById(9003).findViewById(R.id.video).performClick();
        // The second time no dialog is shown: the quality chosen before, 0, goes straight into the
        // recorder intent.
        assertEquals(0, next(a).intent.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1));
    }

    /** A tap on a photo opens it; a video is downloaded once with its row's bar, then played. */
    @Test
    public void opensImageAndVideo() throws Exception {
        // Created first, the photo is older and sits at index 1.
        int photo = message("image", store("a.jpeg", "image/*", jpeg()));
        message("video", store("v.mp4", "video/mpeg", new byte[5]), "videoLong", "7");
        BabyMessageListActivity a = list(2);
        // The position and id passed are the message index plus 2; message 0 below uses 2.
        a.listView.performItemClick(row(a, 1), 3, 3);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(photo, ((BabyMessage) open.getParcelableExtra("extra_message")).getMessageId());
        ViewImageActivity viewer = start(open);
        ServerRule.await(() -> ((ImageView) viewer.findViewById(R.id.photo)).getDrawable() != null);

        View video = row(a, 0);
        assertEquals("7\"", ((TextView) video.findViewById(R.id.duration)).getText().toString());
        a.listView.performItemClick(video, 2, 2);
        // The row's holder marks the download at once, before it completes.
        assertTrue(((MessageViewHolder) video.getTag()).downloading);
        ServerRule.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        File file = new File(FamilyDirs.getStorageDir() + a.messages.get(0).getVideoFileName());
        assertEquals(Uri.fromFile(file), shadowOf(a).getNextStartedActivity().getData());
        // The downloaded file holds the 5 stored bytes.
        assertEquals(5, file.length());
        // A second tap on the same video finds the file and plays it without a new download.
        a.listView.performItemClick(row(a, 0), 2, 2);
        assertEquals(Uri.fromFile(file), shadowOf(a).getNextStartedActivity().getData());

        VideoPlayer player = start(new Intent(a, VideoPlayer.class).putExtra("extra_path", file.getPath()));
        // The player hands the extra_path to its VideoView.
        assertEquals(file.getPath(), shadowOf((VideoView) player.findViewById(R.id.video)).getVideoPath());
        file.delete();
        // With the file deleted the player shows a toast instead.
        start(new Intent(a, VideoPlayer.class).putExtra("extra_path", file.getPath()));
        assertEquals(a.getString(R.string.msg_file_note_exist), toast());
    }

    /** A comment made elsewhere shows on reload; an empty one is refused; a sent one comes back from the server. */
    @Test
    public void comments() throws Exception {
        int id = message("text", "hello");
        BabyMessageListActivity a = list(1);
        // A comment added through the API, outside the app, appears only after a reload.
        call("message/comment", "messageId", String.valueOf(id), "text", "from afar");
        // Message 2002 on the screen's handler makes it reload from the server.
        a.uiHandler.sendEmptyMessage(2002);
        ServerRule.await(() -> a.messages.get(0).getComments().size() == 1);
        row(a, 0).findViewById(R.id.comment).performClick();
        Dialog note = shadowOf(a).getDialogById(9004);
        EditText field = (EditText) note.findViewById(R.id.et_note);
        // The reply field's hint names the message's author.
        assertEquals("Reply to Mum", field.getHint().toString());
        // An empty comment is refused with a toast and nothing is sent.
        note.findViewById(R.id.send).performClick();
        assertEquals(a.getString(R.string.msg_input_content), toast());
        field.setText("so sweet");
        note.findViewById(R.id.send).performClick();
        ServerRule.await(() -> a.messages.get(0).getComments().size() == 2);
        // The note lists the message, then each comment, each line as author : text.
        assertEquals("Mum : hello\nMum : from afar\nMum : so sweet", ((TextView) row(a, 0).findViewById(R.id.note)).getText().toString());
    }

    /** Delete needs the network; it removes the message from the server, the list and the cache. */
    @Test
    public void deletes() throws Exception {
        message("text", "one");
        int two = message("text", "two");
        BabyMessageListActivity a = list(2);
        network(-1);
        // With no network, delete is refused before any call.
        more(a, 0, R.id.delete);
        assertEquals(a.getString(R.string.msg_network_unavailable), toast());
        network(ConnectivityManager.TYPE_MOBILE);
        // Deletes message 0, the newest, "two".
        more(a, 0, R.id.delete);
        ServerRule.await(() -> a.messages.size() == 1);
        assertEquals(a.getString(R.string.msg_delete_success), toast());
        // The cached JSON no longer holds the deleted id.
        assertFalse(a.getMessagesJson().contains("\"id\":" + two));
        // The server keeps only the other message.
        assertEquals(1, call("message/list").getJSONArray("data").length());
    }

    /** Save copies the stored image, downloads a video, fails for a photo that can't be had, needs a card. */
    @Test
    public void savesToGalleryFolder() throws Exception {
        // An image key that was never stored: the oldest message, index 2, whose save must fail.
        message("image", familyId + "/gone.jpeg");
        int photo = message("image", store("a.jpeg", "image/*", jpeg()));
        message("video", store("v.mp4", "video/mpeg", new byte[3]));
        BabyMessageListActivity a = list(3);
        // Save copies the row's cached image, named by its thumbMd5 in the storage folder, so that
        // file is awaited.
        ServerRule.await(() -> new File(FamilyDirs.getStorageDir() + a.messages.get(1).getThumbMd5()).exists());
        more(a, 1, R.id.save);
        ServerRule.await(() -> toast() != null);
        // The success toast ends with the saved path, which starts at its first slash.
        File saved = new File(toast().substring(toast().indexOf('/')));
        // Saved names begin with the message id and an underscore, in the family folder.
        assertTrue(saved.getName().startsWith(photo + "_") && saved.length() > 0);
        assertEquals(FamilyPaths.familyDir, saved.getParent());
        more(a, 0, R.id.save);
        ServerRule.await(() -> toast().endsWith(".mp4"));
        // A video is downloaded to save it: the 3 stored bytes.
        assertEquals(3, new File(toast().substring(toast().indexOf('/'))).length());
        more(a, 2, R.id.save);
        ServerRule.await(() -> a.getString(R.string.save_fail).equals(toast()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed the save is refused at once with a toast.
        more(a, 1, R.id.save);
        assertEquals(a.getString(R.string.msg_sdcard_is_not_ready), toast());
    }

    /** Share needs WeChat; installed, the stored image goes to its timeline screen. */
    @Test
    public void sharesToWeixin() throws Exception {
        message("image", store("a.jpeg", "image/*", jpeg()));
        BabyMessageListActivity a = list(1);
        more(a, 0, R.id.share);
        // Without the target package installed, share shows a toast.
        assertEquals(a.getString(R.string.no_weixin), toast());

        ComponentName timeline = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        pm.installPackage(weixin);
        pm.addActivityIfNotPresent(timeline);
        // The package, its activity and a filter for sending images must all exist before the app
        // will share to it.
        pm.addIntentFilterForActivity(timeline, new IntentFilter(Intent.ACTION_SEND, "image/*"));
        more(a, 0, R.id.share);
        ServerRule.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(timeline, share.getComponent());
        // The shared stream is a file on disk holding the stored image.
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());
    }

    /** The timeline groups a day's photos in rows of three; a tap scrolls the list to that photo. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void timelineScrollsListToPhoto() throws Exception {
        String image = store("a.jpeg", "image/*", jpeg());
        for (int i = 0; i < 5; i++) {
            // Five photos created together fall on one day.
            message("image", image);
        }
        BabyMessageListActivity a = list(5);
        a.findViewById(R.id.timeline).performClick();
        IntentForResult open = next(a);
        BabyMessageTimelineActivity t = start(open.intent);
        ListView rows = (ListView) t.findViewById(R.id.timeline);
        shadowOf(Looper.getMainLooper()).idle();
        // Five photos in rows of three make two rows, three and two.
        assertEquals(2, rows.getAdapter().getCount());
        // Only a day's first row shows the date.
        assertTrue(rows.getChildAt(0).findViewById(R.id.date).isShown());
        assertFalse(rows.getChildAt(1).findViewById(R.id.date).isShown());
        // The second row has two photos, so its third slot is hidden.
        assertFalse(rows.getChildAt(1).findViewById(R.id.photo_3).isShown());
        // Tapping the first row's third photo, the third message, finishes the timeline with that
        // choice.
        rows.getChildAt(0).findViewById(R.id.photo_3).performClick();
        answer(a, open, t);
        shadowOf(Looper.getMainLooper()).idle();
        // The list scrolls to message 2; the position is offset by 2, as in the item clicks above.
        assertEquals(2 + 2, a.listView.getFirstVisiblePosition());
    }

    /**
     * First run of an empty family: the guide's first tap opens the upload menu and, after a photo was
     * sent, its second the settings; the empty timeline's own guide and its "add" lead to the upload menu.
     */
    @Test
    public void guidesFirstRun() throws Exception {
        BabyMessageListActivity a = list(0);
        // The child's name from the sign-up in setUp.
        assertEquals("Bao", ((TextView) a.findViewById(R.id.baby_name)).getText().toString());
        // The first guide covers the list of an empty family on its first run.
        assertEquals(R.drawable.guide_1, shadowOf(a.maskView.getBackground()).getCreatedFromResId());
        // Its first tap hides the guide and opens the upload menu over the empty view.
        a.maskView.performClick();
        assertFalse(a.maskView.isShown());
        assertTrue(a.emptyView.isShown());
        Dialog upload = shadowOf(a).getDialogById(9003);
        upload.findViewById(R.id.capture).performClick();
        IntentForResult capture = next(a);
        write(new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), jpeg());
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The preview's OK result, handed straight back without starting it, counts as a sent
        // photo and brings the second guide.
        shadowOf(a).receiveResult(next(a).intent, Activity.RESULT_OK, null);
        assertEquals(R.drawable.guide_2, shadowOf(a.maskView.getBackground()).getCreatedFromResId());
        assertTrue(a.maskView.isShown());
        // The second guide's tap hides it and opens the settings.
        a.maskView.performClick();
        assertFalse(a.maskView.isShown());
        assertEquals(SettingActivity.class.getName(), next(a).intent.getComponent().getClassName());

        a.findViewById(R.id.timeline).performClick();
        IntentForResult open = next(a);
        BabyMessageTimelineActivity t = start(open.intent);
        // The empty timeline shows its own guide.
        assertEquals(R.drawable.guide_3, shadowOf(t.maskView.getBackground()).getCreatedFromResId());
        t.maskView.performClick();
        assertFalse(t.maskView.isShown());
        // The empty timeline's add button finishes it; its result reopens the upload menu on the
        // list.
        t.findViewById(R.id.empty_add).performClick();
        answer(a, open, t);
        assertTrue(upload.isShowing());
    }

    /** A row names the author by member id: the user's own appellation for their messages and comments. */
    @Test
    public void rowsNameOwnMessagesByMemberId() throws Exception {
        BabyMessage mine = new BabyMessage();
        // The logged-in member's own id, so the row treats the message as the user's.
        mine.setMemberId(login.getLong("memberId"));
        // A stored name unlike the account's appellation, to show that the row uses the
        // appellation instead.
        mine.setMemberName("Mum before the rename");
        mine.setText("hi");
        mine.setCreateTime("2024-01-01 08:00:00");
        Comment reply = new Comment();
        reply.setMemberId(mine.getMemberId());
        // A different recipient id, so the comment is shown as a reply to that recipient.
        reply.setRecipientId(mine.getMemberId() + 1);
        reply.setRecipientAppellation("Dad");
        reply.setText("yes");
        mine.setComments(new ArrayList<Comment>());
        mine.getComments().add(reply);
        ArrayList<BabyMessage> messages = new ArrayList<BabyMessage>();
        messages.add(mine);
        // The adapter builds the row directly, with no convertView or parent.
        View row = new BabyMessageAdapter(RuntimeEnvironment.getApplication(), messages, null, null).getView(0, null, null);
        assertEquals("Mum", ((TextView) row.findViewById(R.id.role)).getText().toString());
        // Own messages and comments are named by the account's appellation "Mum", and a reply adds
        // Reply to and the recipient's appellation.
        assertEquals("Mum : hi\nMum Reply to Dad : yes", ((TextView) row.findViewById(R.id.note)).getText().toString());
    }
}

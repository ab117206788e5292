package com.ksyun.family.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;

import cn.sybedor.android.utils.Md5Utils;

import com.ksyun.family.AccountStore;
import com.ksyun.family.FamilyApplication;
import com.ksyun.family.Member;
import com.ksyun.family.ServerRule;
import com.ksyun.family.babymsg.BabyMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's requests (FamilyApi and the transfer tasks, as the screens call them) against FamilyServer. */
@RunWith(RobolectricTestRunner.class)
public class FamilyApiTest {

    @Rule
    public ServerRule rule = new ServerRule("--version-code", "7", "--version-name", "2.0", "--log", "Faster uploads");

    private final List<Message> replies = new ArrayList<Message>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(Message.obtain(msg));
        }
    };
    private Application app;
    private FamilyApi api;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        api = FamilyApi.getInstance(app, (FamilyApplication) app);
    }

    /** Runs the call and returns the reply that reached the handler under taskId. */
    private JSONObject reply(int taskId, Runnable call) throws Exception {
        replies.clear();
        call.run();
        ServerRule.await(() -> !replies.isEmpty());
        Message msg = replies.get(0);
        assertEquals(10001, msg.what);
        assertEquals(taskId, msg.getData().getInt("request_code"));
        return new JSONObject((String) ((TaskResult) msg.obj).getData());
    }

    private static JSONObject ok(JSONObject reply) throws Exception {
        assertEquals(reply.toString(), "ok", reply.getString("result"));
        return reply;
    }

    private static int error(JSONObject reply) throws Exception {
        assertEquals("error", reply.getString("result"));
        return reply.getJSONObject("data").getInt("errorCode");
    }

    private static String decode(String b64) throws Exception {
        return new String(Base64.decode(b64, Base64.DEFAULT), "UTF-8");
    }

    @Test
    public void registerThenVerifyAnotherDeviceAndLogInWithToken() throws Exception {
        String mobile = "13800000001";
        ok(reply(90100, () -> api.sendVerifyCode(app, handler, mobile)));
        String code = rule.code(mobile);
        JSONObject first = ok(reply(90030, () -> api.registerWithCode(app, handler, mobile, "push", code, mobile + 1)))
                .getJSONObject("data");
        String familyId = first.getJSONArray("familyIds").getString(0);

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "second-device");
        assertEquals(551, error(reply(90110, () -> api.login(app, handler, mobile, "push"))));
        ok(reply(90100, () -> api.sendVerifyCode(app, handler, mobile)));
        assertEquals(555, error(reply(90040, () -> api.requestVerifyCode(app, handler, mobile, mobile, "second-device", "12345"))));
        String code2 = rule.code(mobile);
        JSONObject second = ok(reply(90040, () -> api.requestVerifyCode(app, handler, mobile, mobile, "second-device", code2)))
                .getJSONObject("data");
        assertEquals(familyId, second.getJSONArray("familyIds").getString(0));

        AccountStore store = new AccountStore(app);
        store.saveAccount(mobile, familyId, first.getString("token"), "", "", first.getLong("memberId"));
        assertEquals(550, error(reply(9999, () -> api.loginWithToken(app, handler, mobile, "push", 9999))));
        store.saveAccount(mobile, familyId, second.getString("token"), "", "", second.getLong("memberId"));
        JSONObject data = ok(reply(9999, () -> api.loginWithToken(app, handler, mobile, "push", 9999))).getJSONObject("data");
        assertEquals(first.getLong("memberId"), data.getLong("memberId"));
    }

    @Test
    public void initFamilyThenSaveListAndDeleteMembers() throws Exception {
        JSONObject login = rule.signUp("13800000002", null);
        String token = login.getString("token"), familyId = login.getJSONArray("familyIds").getString(0);
        Runnable list = () -> api.queryMembers(app, handler, token, familyId);
        assertEquals(557, error(reply(90050, list)));
        ok(reply(90120, () -> api.initFamily(app, handler, token, "Bao", "1", familyId, "Dad")));

        Member grandma = new Member();
        grandma.setAppellation("Grandma");
        grandma.setPhone("13800000003");
        List<Member> members = Collections.singletonList(grandma);
        ok(reply(90060, () -> api.inviteMembers(app, handler, token, familyId, members)));
        assertEquals(563, error(reply(91130, () -> api.modifyMembers(app, handler, token, familyId, members, 91130))));
        JSONArray data = ok(reply(90050, list)).getJSONArray("data");
        assertEquals(2, data.length());
        assertEquals("Dad", decode(data.getJSONObject(0).getString("appellation")));
        assertEquals("Grandma", decode(data.getJSONObject(1).getString("appellation")));

        String id = data.getJSONObject(1).getString("id");
        ok(reply(90140, () -> api.deleteMember(app, handler, token, familyId, id)));
        assertEquals(1, ok(reply(90050, list)).getJSONArray("data").length());
    }

    @Test
    public void uploadCreateListDownloadCommentAndCount() throws Exception {
        JSONObject login = rule.signUp("13800000004", "Bao");
        String token = login.getString("token"), familyId = login.getJSONArray("familyIds").getString(0);
        File dir = app.getCacheDir(), cover = new File(dir, "cover.jpeg"), clip = new File(dir, "clip.mp4");
        Files.write(cover.toPath(), "cover bytes".getBytes("UTF-8"));
        Files.write(clip.toPath(), "video bytes".getBytes("UTF-8"));

        // The video flow of the preview screen: the cover (90081), the video (90082), then the message.
        String image = ok(reply(90081, () -> api.uploadFile(app, handler, token, cover, "1.jpeg", "", "image/*", familyId, 90081)))
                .getJSONObject("data").getString("object");
        String video = ok(reply(90082, () -> api.uploadFile(app, handler, token, clip, "clip.mp4", "", "video/mpeg", familyId, 90082)))
                .getJSONObject("data").getString("object");
        assertEquals("family-private/" + familyId + "/1.jpeg", image);
        int id = ok(reply(90180, () -> api.createMessage(app, handler, token, familyId, "First steps", null, video, image, 12, 0)))
                .getJSONObject("data").getInt("id");

        JSONObject item = ok(reply(90010, () -> api.loadMessages(app, handler, token, familyId, "-1", 1000)))
                .getJSONArray("data").getJSONObject(0);
        assertEquals("First steps", decode(item.getString("text")));
        String thumbnail = item.getString("thumbnail");
        // The sender's copy is named by the URL that the preview screen builds from ksc.img.url.
        assertEquals(Md5Utils.getMd5(rule.url("/family-private/") + familyId + "/1.jpeg?height=960&thumbnail&width=640"),
                BabyMessage.stripAccessKey(thumbnail));

        String[] saved = new String[2];
        DownloadListener listener = new DownloadListener() {
            public void onDownloadSuccess(String path) {
                saved[0] = path;
            }

            public void onDownloadFailure(String url) {
                saved[1] = url;
            }
        };
        new DownloadTask(app, handler, 90240, token, "shared.jpeg", dir.getPath(), thumbnail, listener, false).execute();
        ServerRule.await(() -> saved[0] != null);
        assertArrayEquals(Files.readAllBytes(cover.toPath()), Files.readAllBytes(new File(saved[0]).toPath()));
        String unsigned = thumbnail.substring(0, thumbnail.indexOf("&KSSAccessKeyId="));
        new DownloadTask(app, handler, 90240, token, "unsigned.jpeg", dir.getPath(), unsigned, listener, false).execute();
        ServerRule.await(() -> saved[1] != null);

        BabyMessage message = new BabyMessage();
        message.setVideoUrl(item.getString("video"));
        message.setVideoParam(item.getString("videoParam"));
        // The sender keeps the recording as the md5 of the uploaded object, with ".mp4".
        assertEquals(Md5Utils.getMd5(video) + ".mp4", message.getVideoFileName());
        File[] done = new File[1];
        long[] total = new long[1];
        api.downloadFile(app, handler, message, dir.getPath(), message.getVideoFileName(), "video/mpeg",
                new DownloadProgressListener() {
                    public void onProgress(long progress, long length) {
                        total[0] = length;
                    }

                    public void onComplete(File file) {
                        done[0] = file;
                    }
                });
        ServerRule.await(() -> done[0] != null);
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(done[0].toPath()));
        assertEquals(clip.length(), total[0]);

        JSONObject comment = ok(reply(90310, () -> api.addComment(app, handler, token, familyId, String.valueOf(id), "So cute", "0")))
                .getJSONObject("data").getJSONArray("comments").getJSONObject(0);
        assertEquals("So cute", decode(comment.getString("text")));
        assertEquals(login.getLong("memberId"), comment.getJSONObject("recipient").getLong("id"));
        assertEquals(1, ok(reply(91150, () -> api.queryCount(app, handler, token, familyId, "0", 91150)))
                .getJSONObject("data").getInt("count"));
        assertEquals(0, ok(reply(91153, () -> api.queryCount(app, handler, token, familyId, String.valueOf(id), 91153)))
                .getJSONObject("data").getInt("count"));
    }

    @Test
    public void setChangeWithWrongOldAndClearPassword() throws Exception {
        JSONObject login = rule.signUp("13800000005", "Bao");
        String token = login.getString("token"), familyId = login.getJSONArray("familyIds").getString(0);
        ok(reply(90210, () -> api.setPwd(app, handler, token, familyId, "secret1")));
        assertEquals(552, error(reply(90070, () -> api.changePwd(app, handler, token, familyId, "secret2", "secret3"))));
        ok(reply(90200, () -> api.clearPwd(app, handler, token, familyId, "secret1")));
        assertEquals(900, error(reply(90200, () -> api.clearPwd(app, handler, token, familyId, "secret1"))));
    }

    @Test
    public void versionRecordIsTheServersStartOptions() throws Exception {
        JSONObject data = ok(reply(90230, () -> api.checkUpdate(app, handler))).getJSONObject("data");
        assertEquals(7, data.getInt("versionCode"));
        assertEquals("2.0", data.getString("currentVersion"));
        assertEquals("Faster uploads", decode(data.getString("log")));
        assertEquals(rule.url("/app/latest.apk"), data.getString("url"));
    }
}

/*
 * Builds each server request of the app as a list of name/value pairs, appends the device id in
 * send and posts it on an HttpTask. Each method uses a fixed task id, or one from the caller, and
 * the reply reaches the handler under it, so a handler tells replies apart by that id. Uploads and
 * media downloads go through UploadTask and MediaDownloadTask instead. requestSignature is the one
 * request that posts on the caller's thread and parses the reply itself. Because params drops null
 * values, an optional field the caller leaves null is simply absent from the request.
 */
package com.ksyun.family.transfer;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import cn.sybedor.android.utils.EnvInfo;
import cn.sybedor.android.utils.EnvKey;
import cn.sybedor.android.utils.SystemProperties;

import com.ksyun.family.AccountStore;
import com.ksyun.family.FamilyApplication;
import com.ksyun.family.Member;
import com.ksyun.family.babymsg.BabyMessage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's one request builder. Each call posts its parameters and the device id to
 * {ksc.api.url}{path} on an HttpTask; the reply reaches the handler under the call's taskId.
 */
public class FamilyApi {

    private static FamilyApi instance;

    private FamilyApplication application;

    private FamilyApi(FamilyApplication application) {
        this.application = application;
    }

    public static synchronized FamilyApi getInstance(Context context, FamilyApplication application) {
        // Passing a different application object replaces the cached instance, so the instance
        // never keeps an old application; the same application gets the cached one back.
        if (instance == null || instance.application != application) {
            instance = new FamilyApi(application);
        }
        return instance;
    }

    public void loginWithToken(Context ctx, Handler h, String mobile, String pushId, int taskId) {
        // The token is looked up for this mobile in AccountStore, and the reply arrives under
        // whatever taskId the caller chose.
        String token = new AccountStore(ctx).getToken(mobile);
        send(ctx, h, "user/loginByToken", taskId, params("mobile", mobile, "token", token, "pushId", pushId));
    }

    public void login(Context ctx, Handler h, String mobile, String pushId) {
        send(ctx, h, "user/login", 90110, params("mobile", mobile, "pushId", pushId));
    }

    public void sendVerifyCode(Context ctx, Handler h, String mobile) {
        send(ctx, h, "sms/verifyCode", 90100, params("mobile", mobile));
    }

    /**
     * Binds this device to the mobile; the device id goes with every call.
     */
    public void verifyDevice(Context ctx, Handler h, String account, String mobile, String deviceId, String code) {
        send(ctx, h, "user/verifyDevice", 90040, params("mobile", mobile, "code", code));
    }

    public void registerWithCode(Context ctx, Handler h, String mobile, String pushId, String code, String requestId) {
        send(ctx, h, "user/register", 90030,
                params("mobile", mobile, "code", code, "pushId", pushId, "requestId", requestId));
    }

    public void verifyPwd(Context ctx, Handler h, String mobile, String password, String pushId) {
        send(ctx, h, "user/loginByPassword", 90040, params("mobile", mobile, "password", password));
    }

    public void requestRegisterCode(Context ctx, Handler h) {
        send(ctx, h, "register/smsCode", 90290, params());
    }

    public void quickRegister(Context ctx, Handler h, String mobile, String account) {
        send(ctx, h, "register/quick", 90300, params("mobile", mobile));
    }

    public void checkUpdate(Context ctx, Handler h) {
        send(ctx, h, "app/version", 90230, params());
    }

    /**
     * Any null argument is left out of the request; for example, a null familyId sends no familyId
     * pair at all.
     */
    public void initFamily(Context ctx, Handler h, String token, String childName, String gender, String familyId, String appellation) {
        send(ctx, h, "family/init", 90120, params("token", token, "familyId", familyId,
                "childName", childName, "gender", gender, "appellation", appellation));
    }

    /**
     * The token is read for the given mobile; a null gender leaves it as it is.
     */
    public void saveMyInfo(Context ctx, Handler h, String familyId, String childName, String gender, String mobile, String appellation) {
        // Forwards to initFamily, so its reply arrives under 90120 like any initFamily call.
        initFamily(ctx, h, new AccountStore(ctx).getToken(mobile), childName, gender, familyId, appellation);
    }

    public void queryMembers(Context ctx, Handler h, String token, String familyId) {
        send(ctx, h, "family/members", 90050, params("token", token, "familyId", familyId));
    }

    public void inviteMembers(Context ctx, Handler h, String token, String familyId, List members) {
        // inviteMembers and updateMembers post to the same path and differ only in task id (90060
        // against 90130), which is how the handler tells which of them answered.
        modifyMembers(ctx, h, token, familyId, members, 90060);
    }

    public void modifyMembers(Context ctx, Handler h, String token, String familyId, List members, int taskId) {
        // The whole member list travels as one JSON array string in the members parameter.
        send(ctx, h, "family/members/save", taskId,
                params("token", token, "familyId", familyId, "members", toJson(members)));
    }

    public void updateMembers(Context ctx, Handler h, String token, String familyId, List members) {
        modifyMembers(ctx, h, token, familyId, members, 90130);
    }

    public void deleteMember(Context ctx, Handler h, String token, String familyId, String memberId) {
        send(ctx, h, "family/members/delete", 90140,
                params("token", token, "familyId", familyId, "memberId", memberId));
    }

    public void fetchFamilyInfo(Context ctx, Handler h, String token, String familyId) {
        send(ctx, h, "family/info", 90220, params("token", token, "familyId", familyId));
    }

    /**
     * Quits the family (the settings screen's name for it).
     */
    public void quitFamily(Context ctx, Handler h, String token, String familyId) {
        // The reply arrives under 90280, which is the id a settings screen's handler waits for
        // after quitting.
        send(ctx, h, "family/quit", 90280, params("token", token, "familyId", familyId));
    }

    public void setPwd(Context ctx, Handler h, String token, String familyId, String password) {
        send(ctx, h, "password/set", 90210,
                params("token", token, "familyId", familyId, "password", password));
    }

    public void clearPwd(Context ctx, Handler h, String token, String familyId, String password) {
        send(ctx, h, "password/clear", 90200,
                params("token", token, "familyId", familyId, "password", password));
    }

    public void changePwd(Context ctx, Handler h, String token, String familyId, String oldPassword, String password) {
        send(ctx, h, "password/change", 90070, params("token", token, "familyId", familyId,
                "oldPassword", oldPassword, "password", password));
    }

    public void resetPwd(Context ctx, Handler h, String token, String familyId, String mobile, String code, String password) {
        send(ctx, h, "password/reset", 90190, params("token", token, "familyId", familyId,
                "mobile", mobile, "code", code, "password", password));
    }

    public void loadMessages(Context ctx, Handler h, String token, String familyId, String sinceId, int count) {
        // count is sent as text, and a null sinceId is left out of the request.
        send(ctx, h, "message/list", 90010, params("token", token, "familyId", familyId,
                "sinceId", sinceId, "count", String.valueOf(count)));
    }

    public void queryCount(Context ctx, Handler h, String token, String familyId, String sinceId, int taskId) {
        // The caller supplies taskId, so several count queries can be told apart by their ids.
        send(ctx, h, "message/count", taskId,
                params("token", token, "familyId", familyId, "sinceId", sinceId));
    }

    public void createMessage(Context ctx, Handler h, String token, String familyId, String text, String voice,
            String video, String image, long videoLong, long voiceLong) {
        // Both lengths are always sent, even when 0, because String.valueOf never yields null; the
        // text and media fields are sent only when they are not null.
        send(ctx, h, "message/create", 90180, params("token", token, "familyId", familyId,
                "text", text, "voice", voice, "video", video, "image", image,
                "videoLong", String.valueOf(videoLong), "voiceLong", String.valueOf(voiceLong)));
    }

    public void deleteMessage(Context ctx, Handler h, String token, String familyId, String messageId) {
        send(ctx, h, "message/delete", 90160,
                params("token", token, "familyId", familyId, "messageId", messageId));
    }

    public void addComment(Context ctx, Handler h, String token, String familyId, String messageId, String text,
            String lastCommentTime) {
        send(ctx, h, "message/comment", 90310,
                params("token", token, "familyId", familyId, "messageId", messageId, "text", text));
    }

    /**
     * Uploads to {familyId}/{objectName} in the family-private bucket; UploadTask asks
     * requestSignature for the signature.
     */
    public void uploadFile(Context ctx, Handler h, String token, File file, String objectName, String resource,
            String contentType, String familyId, int taskId) {
        // The date is formatted in GMT with the US locale, so day and month names stay English
        // whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The object key is the family id, a slash and the object name; for example, family "f1"
        // and object "a.jpg" give "f1/a.jpg".
        new UploadTask(application, ctx, familyId + "/" + objectName, file, resource, format.format(new Date()),
                contentType, "family-private", h, taskId).execute();
    }

    public void downloadFile(Context ctx, Handler h, BabyMessage message, String saveDir, String fileName,
            String contentType, DownloadProgressListener listener) {
        // A download reports to the handler under 90090, with progress going to the listener.
        new MediaDownloadTask(ctx, h, 90090, message, saveDir, fileName, contentType, listener).execute();
    }

    /**
     * Runs on the caller's thread. Returns null on an error, with the reply's status and body
     * put in result.
     */
    public UploadSignature requestSignature(TaskResult result, String objectKey, String contentType, String date,
            String method, String resource, String bucket) {
        // Token and family id come from AccountStore's current account, not from the arguments.
        // The device id is added here because this request does not go through send.
        AccountStore store = new AccountStore(application);
        List<Pair<String, String>> params = params("token", store.getToken(), "familyId", store.getFamilyId(),
                "objectKey", objectKey, "contentType", contentType, "date", date, "method", method,
                "bucket", bucket, "deviceId", deviceId());
        try {
            HttpHelper helper = new HttpHelper();
            // This blocks the calling thread until the reply is read, so it must not run on the
            // main thread.
            HttpResponse response = helper.post(url("storage/sign"), new HashMap<String, String>(), params);
            String body = helper.readResponse(response);
            // Status and body are stored before the JSON parse, so the caller can still inspect
            // them when the body is not JSON.
            result.setCode(response.getStatusLine().getStatusCode());
            result.setData(body);
            JSONObject json = new JSONObject(body);
            // Success needs both HTTP 200 and "result" equal to "ok"; any other reply falls
            // through to return null.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && "ok".equals(json.optString("result"))) {
                JSONObject data = json.getJSONObject("data");
                // getString throws when one of the four fields is missing, and the catch below
                // turns that into null.
                return new UploadSignature(data.getString("host"), data.getString("objectName"),
                        data.getString("date"), data.getString("signatureValue"));
            }
        } catch (Throwable e) {
            // Network, parse and missing-field failures all end here, are logged, and yield null.
            Log.e("KscFamilyApi", "requestSignature", e);
        }
        return null;
    }

    private void send(Context ctx, Handler h, String path, int taskId, List<Pair<String, String>> params) {
        // This adds to the list it was given; params always returns a new ArrayList, so the add
        // works and the device id is the last pair.
        params.add(new Pair<String, String>("deviceId", deviceId()));
        new HttpTask(ctx, url(path), params, h, taskId).execute();
    }

    private String deviceId() {
        return EnvInfo.get(application, EnvKey.DEVICE_ID);
    }

    private static String url(String path) {
        // The path is appended as it is, so the base url from the property, or the default, must
        // end with a slash.
        return SystemProperties.get("ksc.api.url", "http://api.example/") + path;
    }

    /**
     * Name, value, name, value...; a null value is left out.
     */
    private static List<Pair<String, String>> params(String... namesAndValues) {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        // The arguments must come in name/value pairs: an odd count reads past the end of the
        // array and throws.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // For example, params("token", "t", "familyId", null) gives the single pair token=t.
            if (namesAndValues[i + 1] != null) {
                params.add(new Pair<String, String>(namesAndValues[i], namesAndValues[i + 1]));
            }
        }
        return params;
    }

    private static String toJson(List members) {
        JSONArray array = new JSONArray();
        try {
            for (Object o : members) {
                // Each element must be a Member. A failed cast or a JSON error ends the loop, is
                // logged, and the members already added are still sent.
                Member m = (Member) o;
                JSONObject json = new JSONObject();
                json.put("id", m.getId());
                json.put("role", m.getRole());
                json.put("appellation", m.getAppellation());
                // The member's phone goes out under the name "mobile".
                json.put("mobile", m.getPhone());
                array.put(json);
            }
        } catch (Exception e) {
            Log.e("KscFamilyApi", "members", e);
        }
        return array.toString();
    }
}

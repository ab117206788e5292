/*
 * Background reminder that, for each intent handled in the evening window, checks the signed-in
 * user's cached message and member lists. It posts one notification that opens LogoActivity when
 * messages are missing or, if messages exist, when no other member is listed. onStart loads the
 * account store and mobile before handing the intent to IntentService, so onHandleIntent runs on
 * the worker thread with those fields already set. Nothing happens without a token for that
 * mobile.
 */
package com.ksyun.family.notification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.sybedor.android.utils.PreferenceStore;

import com.ksyun.family.AccountStore;
import com.ksyun.family.LogoActivity;
import com.ksyun.family.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ActivateService extends IntentService {

    private AccountStore userSession;

    private String mobile;

    public ActivateService() {
        super("ActivateService");
    }

    private void showNotification(Intent intent, String text) {

        String name = getString(R.string.app_name);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for the same request before making
        // this one. The fixed id 1000 makes each new notice replace the previous one, and
        // FLAG_AUTO_CANCEL removes it once tapped.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = new Notification(R.drawable.logo, text,
                System.currentTimeMillis());
        notification.setLatestEventInfo(this, name, text, pi);
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(1000, notification);
    }

    /**
     * True only if the cached "data" array holds at least one entry whose "mobile" differs from
     * this user's. Null, empty or unparsable JSON, or an entry without "mobile", ends in false.
     */
    private boolean hasMembers(String json) {

        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray members = jsonObject.getJSONArray("data");
                if (members != null && members.length() > 0) {
                    for (int i = 0; i < members.length(); i++) {
                        JSONObject object = members.getJSONObject(i);
                        if (!TextUtils
                                .equals(object.getString("mobile"), mobile))
                            return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * True when the cached "data" array is non-empty. Null, empty or unparsable JSON yields false,
     * which triggers the no-message notice.
     */
    private boolean hasMessages(String json) {

        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray messages = jsonObject.getJSONArray("data");
                if (messages.length() > 0)
                    return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (userSession == null
                || TextUtils.isEmpty(userSession.getToken(mobile))) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("HH");
        // HH yields the 24-hour hour as two digits, so 21:40 gives 21 and passes the check, while
        // 22:05 gives 22 and is skipped; the window covers 18:00 to 21:59.
        int hour = Integer.valueOf(format.format(new Date(currentTime)));
        // 18 - 21
        if (hour >= 18 && hour <= 21) {
            PreferenceStore prefs = PreferenceStore
                    .getInstance(getApplicationContext(), mobile);
            String membersJson = prefs.getString("members_json", null);
            String messagesJson = prefs.getString("msgs_json", null);

            Intent newIntent = new Intent(this, LogoActivity.class);

            if (!hasMessages(messagesJson)) {
                showNotification(newIntent, getString(R.string.info_no_msg));
            } else if (!hasMembers(membersJson)) {
                showNotification(newIntent, getString(R.string.info_no_member));
            }
        }

    }

    @Override

    public void onStart(Intent intent, int startId) {

        userSession = new AccountStore(this);
        mobile = userSession.getMobile();

        super.onStart(intent, startId);

    }

}

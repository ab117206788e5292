/*
 * Launch screen that decides where the app goes next and, when possible, logs in again with a
 * stored token. routeOnLaunch checks, in order, external storage, the first-run guide flag and the
 * network. Offline, it opens the message list if a token is stored for the account; online, it
 * calls loginWithToken under request 9999. A 9999 success saves the account and opens the message
 * list, while a 9999 failure or an unparsable reply goes to the login selector. onCreate also sets
 * up the logo animation listener, an init task and a delayed handler message, and shows a market
 * badge for listed channels.
 */
package com.ksyun.family;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import cn.sybedor.android.utils.PreferenceStore;

import com.ksyun.family.babymsg.BabyMessageListActivity;
import com.ksyun.family.data.AppInfoReport;
import com.ksyun.family.transfer.TaskResult;
import com.ksyun.family.util.JsonUtils;
import com.ksyun.family.util.StorageUtils;
import com.ksyun.family.util.ViewState;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogoActivity extends ActionReceiverActivity {
    ImageView logoView;
    ScaleAnimation logoAnimation;
    Handler handler = new LogoHandler(this);
    /**
     * Current account, read in onCreate; it names the preference store holding the offline token
     * and is the mobile passed to onLoginSuccess.
     */
    private String account;
    private String[] firstReleaseTags;
    private ImageView firstReleaseView;

    private void openLoginSelect() {
        Intent home = new Intent(getApplicationContext(), LoginSelectActivity.class);
        // Each open* method finishes this activity after starting the next screen, so the launch
        // screen leaves the back stack.
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(home);
        overridePendingTransition(R.anim.fade, R.anim.hold);
        this.finish();
    }

    private void openUserGuide() {
        Intent userGuide = new Intent(this.getApplicationContext(), UserGuideActivity.class);
        userGuide.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(userGuide);
        overridePendingTransition(R.anim.fade, R.anim.hold);
        this.finish();
    }

    final void routeOnLaunch() {
        // Without mounted external storage, the guide and the token login are skipped and the user
        // goes straight to the login selector.
        if (!StorageUtils.isExternalStorageMounted()) {
            showToast(R.string.msg_sdcard_is_not_ready);
            openLoginSelect();
            return;
        }
        if (this.isFirstTimeGuide()) {
            openUserGuide();
            return;
        }
        if (!checkNetwork(false)) {
            // Offline, only the presence of a stored token is checked before the message list
            // opens.
            String token = PreferenceStore.getInstance(this.getApplicationContext(), account).getString(
                    "token", null);
            if (TextUtils.isEmpty(token)) {
                this.openLoginSelect();
            } else {
                this.showOfflineLogin();
            }
        } else {
            // Online, both an account and its token are needed to try token login; if either is
            // missing, the user goes to the login selector.
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(this.getToken(account))) {
                this.openLoginSelect();
            } else {
                // Request id 9999 ties this call to the 9999 branches in onSuccess and
                // handleFailure.
                familyApi.loginWithToken(this.getApplicationContext(), this.getHandler(), account,
                        FamilyApplication.getInstance().getPushId(), 9999);
            }
        }
    }

    private void showOfflineLogin() {
        showToast(R.string.msg_login_offline);
        openBabyMessageList();
    }

    private void openBabyMessageList() {
        Intent intent = new Intent(this.getApplicationContext(), BabyMessageListActivity.class);
        // Forwards the msgType and from extras this activity was launched with; each is null when
        // absent.
        intent.putExtra("msgType", getIntent().getStringExtra("msgType"));
        intent.putExtra("from", getIntent().getStringExtra("from"));
        startActivity(intent);
        overridePendingTransition(R.anim.fade, R.anim.hold);
        this.finish();
    }

    final void createShortcut() {
        if (!this.shortcutExists()) {
            // Broadcasts to the launcher to add a home-screen shortcut back to this activity.
            // duplicate=false goes on the broadcast, where the launcher reads it.
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.logo);
            Intent intent = new Intent(this, LogoActivity.class);
            shortcut.putExtra("duplicate", false);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            sendBroadcast(shortcut);
        }
    }

    private boolean shortcutExists() {
        boolean shortcutExists;
        // Below Froyo the launcher favorites provider is queried under the launcher authority, and
        // from Froyo on under launcher2; rows match when their title equals the app name.
        String CONTENT_URI = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ?
                "content://com.android.launcher.settings/favorites?notify=true"
                : "content://com.android.launcher2.settings/favorites?notify=true";
        Cursor c = getContentResolver().query(
                Uri.parse(CONTENT_URI),
                null,
                "title=?",
                new String[]{
                        this.getString(R.string.app_name)
                },
                null);
        // A null cursor counts as an existing shortcut, so no install broadcast is sent when the
        // provider cannot be queried; otherwise any matching row means the shortcut exists.
        if (c == null) {
            shortcutExists = true;
        } else if (c.moveToFirst()) {
            c.close();
            shortcutExists = true;
        } else {
            c.close();
            shortcutExists = false;
        }
        return shortcutExists;
    }

    private boolean isFirstTimeGuide() {
        SharedPreferences prefs = PreferenceStore.getInstance(this);
        // Defaults to true, so with no stored value the guide opens.
        return prefs.getBoolean("first_time_guide", true);
    }

    @Override
    protected void onLoginSuccess(String mobile, String token, String familyId, String appellation,
                                  String childName, long memberId) {
        // The mobile and the account are stored before the list opens; openBabyMessageList already
        // finishes this activity.
        this.saveMobile(mobile);
        saveAccount(mobile, familyId, token, appellation, childName, memberId);
        openBabyMessageList();
        sendReport(new AppInfoReport(this, mobile, AppInfoReport.NAME_LOGIN));
        this.finish();
    }

    @Override
    protected void handleFailure(TaskResult result, int requestId) {
        super.handleFailure(result, requestId);
        switch (requestId) {
            case 9999:
                this.openLoginSelect();
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_logo;
    }

    @Override
    protected void onSuccess(TaskResult result, int requestId) {
        JSONObject data;
        switch (requestId) {
            case 9999:
                dismissProgressDialog();
                try {
                    data = JsonUtils.optJSONObject(new JSONObject((String) result.getData()), "data");
                    String token = JsonUtils.optString(data, "token");
                    JSONArray familyIds = JsonUtils.optJSONArray(data, "familyIds");
                    // Needs at least one family id; otherwise the catch falls back to login select.
                    String familyId = familyIds.getString(0);
                    String appellation = JsonUtils.optString(data, "appellation");
                    String childName = JsonUtils.optString(data, "childName");
                    long memberId = JsonUtils.optLong(data, "memberId");
                    onLoginSuccess(account, token, familyId, appellation, childName, memberId);
                } catch (Exception e) {
                    e.printStackTrace();
                    this.openLoginSelect();
                }
                break;
        }
    }

    @Override
    protected ViewState getTitleMode() {
        return ViewState.GONE;
    }

    @Override
    protected int[] getClickIds() {
        return null;
    }

    @Override
    protected String getReferPage() {
        return "logo";
    }

    @Override
    String getExitAction() {
        return "com.ksyun.family.ACTION_DEFAULT_EXIT";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.account = this.getCurrentAccount();
        logoView = (ImageView) findViewById(R.id.logo);
        firstReleaseView = (ImageView) findViewById(R.id.first_release);
        logoAnimation = (ScaleAnimation) AnimationUtils.loadAnimation(this, R.anim.stay);
        logoAnimation.setAnimationListener(new LogoAnimationListener(this));
        new LogoInitTask(this).execute(new Void[]{});
        // Message 1002 is posted 200 ms after creation.
        handler.sendEmptyMessageDelayed(1002, 200);
        firstReleaseTags = getResources().getStringArray(R.array.first_release);
        // The market badge shows when the app's channel equals any non-empty tag in the
        // first_release array; the loop stops at the first match.
        if (firstReleaseTags != null && firstReleaseTags.length > 0) {
            for (int i = 0; i < firstReleaseTags.length; i++) {
                String tag = firstReleaseTags[i];
                if (!TextUtils.isEmpty(tag) && TextUtils.equals(tag, app.appInfo.channel)) {
                    firstReleaseView.setVisibility(View.VISIBLE);
                    firstReleaseView.setImageResource(R.drawable.market);
                    break;
                }
            }
        }
        sendReport(new AppInfoReport(this, getCurrentAccount(), AppInfoReport.NAME_START));
    }
}

/*
 * Base screen for the app's activities. onCreate wraps the subclass layout in a shared title bar,
 * hooks each id from getClickIds to onClick, and registers SMS and connectivity listeners that
 * onDestroy removes again. Network results posted to getHandler() reach handleApiResponse or
 * handleResult through ResponseHandler. From there, successes go to the subclass's onSuccess, and
 * failures end in toasts, a return to login or family setup, or log lines. Per-account settings
 * such as video quality, members JSON and the latest id live in a PreferenceStore keyed by mobile
 * number. onResume and onPause time each visit and send page show and hide reports.
 */
package com.ksyun.family;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.sybedor.android.log.AbsReport;
import cn.sybedor.android.log.LogUtil;
import cn.sybedor.android.log.ReportStore;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.android.utils.PreferenceStore;

import com.ksyun.family.adapter.MenuGridAdapter;
import com.ksyun.family.babymsg.BabyMessageListActivity;
import com.ksyun.family.data.AppInfoReport;
import com.ksyun.family.data.EventReport;
import com.ksyun.family.data.PageReport;
import com.ksyun.family.dialog.MenuDialog;
import com.ksyun.family.dialog.MenuDialogBuilder;
import com.ksyun.family.service.ServiceManagerClient;
import com.ksyun.family.sms.SentSmsReceiver;
import com.ksyun.family.sms.SmsOutboxObserver;
import com.ksyun.family.transfer.AppInfo;
import com.ksyun.family.transfer.ErrorMessages;
import com.ksyun.family.transfer.ErrorType;
import com.ksyun.family.transfer.FamilyApi;
import com.ksyun.family.transfer.TaskResult;
import com.ksyun.family.update.UpdateHelper;
import com.ksyun.family.update.VersionInfo;
import com.ksyun.family.util.Base64Utils;
import com.ksyun.family.util.BitmapLruCache;
import com.ksyun.family.util.FamilyDirs;
import com.ksyun.family.util.TelephonyUtils;
import com.ksyun.family.util.ToastHelper;
import com.ksyun.family.util.ViewState;
import com.ksyun.family.weixin.WeixinRegistrar;
import com.ksyun.family.weixin.WeixinShareHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public abstract class BasicActivity extends Activity implements
        DialogInterface.OnCancelListener, View.OnClickListener {

    /**
     * Dialog ids for showDialog, matched in onCreateDialog and onPrepareDialog. SHARE_DIALOG is
     * package-visible so ShareItemClickListener can dismiss it.
     */
    private static final int PROGRESS_DIALOG = 9000;
    static final int SHARE_DIALOG = 9001;
    private static final int ALERT_DIALOG = 9005;
    protected String inviteSmsText;
    /**
     * String resource id for the progress dialog's message. A value of 0 makes getString throw in
     * onPrepareDialog, which leaves the message null.
     */
    int progressMessageRes;

    private FrameLayout contentFrame;
    protected View contentView;
    public View maskView;
    protected InputMethodManager inputMethod;
    protected View leftButton;
    private TextView titleText;
    protected View rightButton;

    private ReportStore reporter;
    private ServiceManagerClient serviceManager;

    /**
     * Adapter item id of the last share-menu pick, written by ShareItemClickListener.
     */
    int selectedShareItem;
    protected AppInfo appInfo;
    protected BitmapLruCache bitmapCache;

    public FamilyApplication app;
    public FamilyApi familyApi;
    public WeixinShareHelper weixinShare;
    public AccountStore accountStore;
    private ToastHelper toaster;
    /**
     * Set only by setWeixinFlag, and only when WeixinRegistrar reports the client as installed.
     */
    private boolean weixinPending;

    /**
     * Registered in onCreate and unregistered in onDestroy. sendSmsMessage broadcasts its sent
     * status to this receiver's action.
     */
    protected SentSmsReceiver smsReceiver = new SentSmsReceiver();
    private SmsOutboxObserver smsObserver = new SmsOutboxObserver(new Handler(), this);

    /**
     * Both start at -1, so pageDurationParams yields null until a resume is followed by a pause.
     */
    private long resumeTime = -1;
    private long pauseTime = -1;

    /**
     * Set on contentView in onCreate, so a touch anywhere in the content hides the soft keyboard.
     */
    protected View.OnTouchListener touchListener = new TouchHideKeyboardListener(
            this);
    private AdapterView.OnItemClickListener shareItemListener = new ShareItemClickListener(this);

    /**
     * getLayoutId, getTitleMode and getClickIds are called from here. A subclass's overrides
     * therefore run inside its super.onCreate call, before the rest of its own onCreate, and must
     * not rely on fields that code sets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        app = (FamilyApplication) getApplication();
        this.familyApi = FamilyApi.getInstance(getApplicationContext(),
                app);
        this.serviceManager = app.getServiceManager();
        this.reporter = ReportStore.getInstance(this);
        this.bitmapCache = BitmapLruCache.getInstance();
        this.toaster = new ToastHelper(getApplicationContext());
        this.accountStore = new AccountStore(getApplicationContext());
        // The title-bar layout has to be set first, because its R.id.content frame is where the
        // subclass layout goes.
        setContentView(R.layout.layout_topbar);
        LayoutInflater inflater = LayoutInflater
                .from(getApplicationContext());
        contentFrame = (FrameLayout) findViewById(R.id.content);
        contentFrame.removeAllViews();
        // Inflated with the frame as parent but not attached, so the frame's layout params apply.
        // addView attaches it after its listeners are set.
        contentView = inflater.inflate(getLayoutId(), contentFrame, false);
        contentView.setOnClickListener(this);
        inputMethod = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        contentView.setOnTouchListener(touchListener);
        contentFrame.addView(contentView);
        maskView = findViewById(R.id.mask);
        initTitleBar();
        // findClickableView makes this activity the click listener for each id it finds and skips
        // ids missing from the layout.
        int[] ids = getClickIds();
        if (ids != null && ids.length > 0) {
            for (int id : ids) {
                findClickableView(id);
            }
        }
        // These three registrations pair with the unregister calls in onDestroy.
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, so both sides must change together.
        registerReceiver(smsReceiver, SentSmsReceiver.createIntentFilter());
        registerReceiver(connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        getContentResolver().registerContentObserver(
                Uri.parse("content://sms/"), true, smsObserver);
        weixinShare = new WeixinShareHelper(this);
        appInfo = AppInfo.getInstance(this);
    }

    /**
     * BACK shows only the left button, INVISIABLE hides the bar but keeps its space, and GONE
     * removes it from the layout. Any other mode keeps the layout's own visibility. Both button
     * listeners are set in every case.
     */
    private void initTitleBar() {
        final View title = findViewById(R.id.title);
        leftButton = findViewById(R.id.btn_left);
        rightButton = findViewById(R.id.btn_right);
        titleText = (TextView) findViewById(R.id.title_text);
        switch (getTitleMode()) {
        case BACK:
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.GONE);
            break;
        case INVISIABLE:
            title.setVisibility(View.INVISIBLE);
            break;
        case GONE:
            title.setVisibility(View.GONE);
        default:
            break;
        }
        leftButton.setOnClickListener(new FinishClickListener(this));
        rightButton.setOnClickListener(new ExtraClickListener(this));
    }

    /**
     * Read once, during onCreate. Subclasses override it to change the title bar.
     */
    protected ViewState getTitleMode() {
        return ViewState.BACK;
    }

    protected View getRightButton() {
        return this.rightButton;
    }

    @Override
    public void setTitle(int titleId) {
        titleText.setText(titleId);
    }

    protected abstract int getLayoutId();

    protected abstract String getReferPage();

    protected abstract int[] getClickIds();

    /**
     * Returns null, without throwing, when the id is not in the current layout.
     */
    protected View findClickableView(int id) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(this);
        }
        return view;
    }

    /**
     * Empty by default. It is passed as the account argument of the page reports sent in onPause
     * and onResume.
     */
    protected String getPageTag() {
        return "";
    }

    /**
     * Preferences are scoped per mobile number, so this clears the cached messages of that account
     * only.
     */
    protected void clearMessagesJson(String mobile) {
        SharedPreferences.Editor prefs = PreferenceStore.getInstance(this, mobile)
                .edit();
        prefs.remove("msgs_json");
        prefs.commit();
    }

    /**
     * Keyed by app.getStoredMobile(), while saveMembersJson and saveVideoQuality key by
     * getCurrentAccount().
     */
    protected void saveLastestId(int lastestCmdId) {
        String mobile = app.getStoredMobile();
        SharedPreferences.Editor prefs = PreferenceStore.getInstance(
                getApplicationContext(), mobile).edit();
        prefs.putInt("lastest_id", lastestCmdId);
        prefs.commit();
    }

    protected int getLastestId() {
        PreferenceStore prefs = PreferenceStore.getInstance(getApplicationContext(),
                app.getStoredMobile());
        // Returns -1 when nothing has been saved for the stored mobile.
        return prefs.getInt("lastest_id", -1);
    }

    protected void saveMembersJson(String json) {
        String mobile = getCurrentAccount();
        SharedPreferences.Editor prefs = PreferenceStore.getInstance(
                getApplicationContext(), mobile).edit();
        prefs.putString("members_json", json);
        prefs.commit();
    }

    protected void clearMembersJson(String mobile) {
        SharedPreferences.Editor prefs = PreferenceStore.getInstance(this, mobile)
                .edit();
        prefs.remove("members_json");
        prefs.commit();
    }

    /**
     * Stored per current account. captureVideo reads it back and skips the quality dialog whenever
     * the saved value is 0 or more.
     */
    public void saveVideoQuality(int quality, boolean tipReset) {
        SharedPreferences.Editor prefs = PreferenceStore.getInstance(
                getApplicationContext(), getCurrentAccount()).edit();
        prefs.putInt("video_quality", quality);
        prefs.commit();
        if (tipReset) {
            showToast(R.string.msg_you_can_reset_in_setting);
        }
    }

    /**
     * The camera writes to a fixed file in FamilyDirs storage. Any earlier video and thumbnail at
     * those paths are deleted first, so the file afterwards holds only the new capture.
     */
    void startVideoCapture(int request, int quality) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        File file = new File(FamilyDirs.getStorageDir(), "su27.mp4");
        File thumb = new File(FamilyDirs.getStorageDir(), "su27.mp4.jpeg");
        if (file.exists()) {
            file.delete();
        }
        if (thumb.exists()) {
            thumb.delete();
        }
        // only 0 (low) and 1 (high) are valid qualities
        int videoQuality = (quality < 0 || quality > 1) ? 0 : quality;
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, videoQuality);
        // EXTRA_DURATION_LIMIT is in seconds, so recordings stop at one minute.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
        // The caller's request code comes back with the capture result in onActivityResult.
        startActivityForResult(intent, request);
    }

    public void captureVideo(int request) {
        PreferenceStore prefs = PreferenceStore.getInstance(getApplicationContext(),
                getCurrentAccount());
        // -1 means no choice has been saved yet, which opens the dialog. A stored 1, for example,
        // goes straight to a high-quality capture.
        int quality = prefs.getInt("video_quality", -1);
        if (quality < 0) {
            showVideoQualityDialog(request);
        } else {
            startVideoCapture(request, quality);
        }
    }

    /**
     * The negative button starts a high-quality capture and saves that choice only if the remember
     * checkbox is ticked. The positive button starts a low-quality capture and always saves it.
     */
    private void showVideoQualityDialog(int request) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.info_video));
        dialog.setTitle(R.string.prompt);
        LayoutInflater factory = LayoutInflater
                .from(getApplicationContext());
        View settings = factory.inflate(
                R.layout.layout_custom_video_quality, null);
        dialog.setView(settings);
        CheckBox check = (CheckBox) settings.findViewById(R.id.remeber);
        dialog.setNegativeButton(R.string.high, new HighQualityClickListener(this,request,check));
        dialog.setPositiveButton(R.string.low, new LowQualityClickListener(this,request));
        dialog.create().show();
    }

    protected boolean isNoPassword(String mobile) {
        return this.accountStore.isNoPassword(mobile);
    }

    protected void saveMobile(String mobile) {
        accountStore.saveMobile(mobile);
    }

    public void clearAccount(String mobile) {
        this.accountStore.clearAccount(mobile);
    }

    protected void setNoPassword(boolean noPassword) {
        this.accountStore.setNoPassword(noPassword);
    }

    public String getToken(String mobile) {
        return this.accountStore.getToken(mobile);
    }

    public String getFamilyId(String mobile) {
        return accountStore.getFamilyId(mobile);
    }

    /**
     * publish is true for share item 101 and false for 102. If the client is not installed, the
     * flag is left as it was and a toast is shown instead.
     */
    void setWeixinFlag(boolean publish) {
        if (WeixinRegistrar
                .isWeixinInstalled(getApplicationContext())) {
            weixinPending = publish;
        } else {
            showToast(R.string.wei_xin_client_uninstall);
        }
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Messages posted here are dispatched by ResponseHandler to handleResult or handleApiResponse.
     */
    private Handler handler = new ResponseHandler(this);

    public void showToast(int toastId) {
        showToast(getString(toastId));
    }

    public void showToast(String msg) {
        toaster.showText(msg);
    }

    /**
     * dismissDialog throws for an id that was never shown. Any error here is only logged, so
     * callers can dismiss unconditionally.
     */
    public void dismissProgressDialog() {
        try {
            if (!isFinishing()) {
                dismissDialog(PROGRESS_DIALOG);
            }
        } catch (Throwable e) {
            LogUtil.info("BasicActivity",
                    "dismissProgressDialog "+e.getLocalizedMessage());
        }
    }

    /**
     * A non-positive id keeps the previous message resource.
     */
    public void showProgressDialog(int messageId) {
        try {
            if (messageId > 0) {
                progressMessageRes = messageId;
            }
            showDialog(PROGRESS_DIALOG);
        } catch (Throwable e) {
            LogUtil.error("BasicActivity",
                    "showProgressDialog "+e.getLocalizedMessage());
        }
    }

    /**
     * showDialog runs onPrepareDialog before returning, so this shows whatever progressMessageRes
     * already held. The reset to 0 only affects later shows.
     */
    public void showProgressDialog() {
        try {
            showDialog(PROGRESS_DIALOG);
            progressMessageRes = 0;
        } catch (Throwable e) {
            LogUtil.error("BasicActivity",
                    "showProgressDialog "+e.getLocalizedMessage());
        }
    }

    private long pageDuration() {
        return pauseTime - resumeTime;
    }

    /**
     * Example: a resume at 1000 and a pause at 4000 give {"page_dur","3000"} on the hide report.
     * At the next resume, resumeTime becomes newer than pauseTime, the difference goes negative,
     * and the show report gets null extras. The very first resume, with pauseTime -1, also gets
     * null.
     */
    private String[] pageDurationParams() {
        long dur = pageDuration();
        if (dur < 0) {
            return null;
        }
        return new String[] { "page_dur", String.valueOf(dur) };
    }

    /**
     * Returns availability either way. required only decides whether the unavailable toast is
     * shown.
     */
    public boolean checkNetwork(boolean required) {
        boolean available = NetworkUtils.isNetworkAvailable(getApplicationContext());
        if (!available && required) {
            showToast(R.string.msg_network_unavailable);
        }
        return available;
    }

    protected boolean checkNetworkOrPrompt() {
        return checkNetwork(true);
    }

    /**
     * Called by the left title button. Override it to change what back does.
     */
    protected void goBack() {
        finish();
    }

    /**
     * Called by the right title button. It does nothing unless a subclass overrides it.
     */
    protected void onExtraAction() {
    }

    public void reportEventState(String account, String name, String state) {
        reportEvent(account, name, new String[] { "state", state });
    }

    /**
     * Builds ["refer_page", referPage, extras...], with extras as key/value pairs. For example,
     * reportEventState(p, s, "hide") sends {"refer_page", refer, "state", "hide"}. Null extras add
     * nothing.
     */
    public void reportEvent(String account, String name, String... extras) {
        int extLen = (extras == null) ? 0 : extras.length;
        String[] params = new String[extLen + 2];
        params[0] = "refer_page";
        params[1] = getReferPage();
        for (int i = 0; i < extLen; i++) {
            params[2 + i] = extras[i];
        }
        EventReport event = new EventReport(this, account, name, params);
        reporter.send(event);
    }

    public void reportPage(String account, String pageName, String state,
            String... extras) {
        PageReport page = new PageReport(account, pageName, state, extras);
        reporter.send(page);
    }

    /**
     * Base64 fields are decoded before storing. onLoginSuccess passes familyId before token, in
     * the order accountStore.saveAccount takes them.
     */
    protected void saveAccount(String mobile, String familyId,
            String token, String appellation, String familyName, long memberId) {
        accountStore.saveAccount(mobile, familyId, token,
                decodeField(appellation), decodeField(familyName), memberId);
    }

    protected void onConnectivityChanged(boolean networkAvailable) {
    }

    /**
     * Null or empty input returns "" without decoding. A decoding exception is printed and also
     * yields "".
     */
    protected String decodeField(String field) {
        String decoded = "";
        try {
            if (TextUtils.isEmpty(field)) {
                return "";
            }
            decoded = Base64Utils
                    .decodeBase64(field);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decoded;
    }

    public void sendReport(AbsReport report) {
        reporter.send(report);
    }

    /**
     * Called by handleApiResponse when an HTTP 200 body has result "ok". An exception thrown here
     * is caught and only logged there.
     */
    protected abstract void onSuccess(TaskResult result, int requestCode);

    /**
     * Saves the credentials, with childName stored in the familyName slot. It then opens the
     * message list, reports the login, and finishes with RESULT_OK.
     */
    protected void onLoginSuccess(String mobile, String token, String familyId,
            String appellation, String childName, long memberId) {
        saveAccount(mobile, familyId, token, appellation, childName, memberId);
        Intent intent = new Intent(getApplicationContext(),
                BabyMessageListActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade, R.anim.hold);
        sendReport(new AppInfoReport(this, mobile, AppInfoReport.NAME_LOGIN));
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Always dismisses the progress dialog. A message is shown only when result.isShowError() is
     * true and the code maps to non-empty text.
     */
    protected void handleRequestError(TaskResult result, int requestCode) {
        dismissProgressDialog();
        if (result.isShowError()) {
            String errMsg = ErrorMessages.getErrorMessage(this,
                    result.getCode());
            if (!TextUtils.isEmpty(errMsg)) {
                showToast(errMsg);
            }
        }
    }

    /**
     * SERVER_ERROR results go to handleFailure, which parses the error body. Every other error
     * type goes to handleRequestError, which looks only at the result code.
     */
    final void handleResult(TaskResult result, int requestCode) {
        if (result.getErrorType() == ErrorType.SERVER_ERROR) {
            handleFailure(result, requestCode);
        } else {
            handleRequestError(result, requestCode);
        }
    }

    /**
     * The default dismisses the progress dialog and lets handleError show the message. Subclasses
     * can override this to intercept server errors.
     */
    protected void handleFailure(TaskResult result, int requestCode) {
        handleError(result, requestCode, true);
    }

    /**
     * dismissProgress only decides whether the progress dialog is dismissed. Any parsing failure below is
     * caught and nothing more is shown.
     */
    protected void handleError(TaskResult result, int requestCode,
            boolean dismissProgress) {
        if (dismissProgress) {
            dismissProgressDialog();
        }
        // Request code 90080 gets an upload-failure toast on top of whatever the code below shows.
        switch (requestCode) {
        case 90080:
            showToast(R.string.msg_upload_fail);
            break;
        }
        try {
            Throwable throwable = result.getError();
            if (throwable != null) {
                // A ConnectException gets a toast. Any other throwable is only logged.
                if (throwable instanceof ConnectException) {
                    showToast(R.string.ERROR_CODE_HOST_CONNECT_REFUSED);
                } else {
                    String msg = throwable.getMessage();
                    LogUtil.info("BasicActivity", msg);
                }

            } else {
                // Expects a body like {"data":{"errorCode":..,"errMessage":..}}. A missing key
                // throws JSONException, which is caught below, so nothing more is shown.
                String msg = (String) result.getData();
                if (!TextUtils.isEmpty(msg)) {
                    JSONObject json = new JSONObject(msg);
                    JSONObject data = json.getJSONObject("data");
                    int code = data.getInt("errorCode");
                    String message = data.getString("errMessage");
                    LogUtil.error("BasicActivity",
                            requestCode + " error code :" + code);
                    LogUtil.error("BasicActivity", "error message :"+ message);
                    String errMessage = ErrorMessages
                            .getErrorMessage(getApplicationContext(), code);
                    // An error code with no mapped text falls back to the unknown-error string.
                    if (TextUtils.isEmpty(errMessage)) {
                        errMessage = getString(R.string.ERROR_CODE_UNKNOWN);
                    }
                    switch (code) {
                    // Clears the stored account and reopens LoginSelectActivity with
                    // FLAG_ACTIVITY_CLEAR_TOP, which removes any activities above it from the back
                    // stack.
                    case 550:
                        showToast(errMessage);
                        Intent intent = new Intent(this,
                                LoginSelectActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        clearAccount(app.getStoredMobile());
                        startActivity(intent);
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case 551:
                    // These codes get no toast and no navigation.
                    case 554:
                        break;
                    case 553:
                    // Opens FamilyInitActivity and finishes this screen without a toast.
                    case 557:
                        startActivity(new Intent(getApplicationContext(),
                                FamilyInitActivity.class));
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case 565:
                        showToast(errMessage);
                        break;
                    case 552:
                        showToast(errMessage);
                        break;
                    default:
                        showToast(errMessage);
                        break;
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing field or parse error is printed and ignored. The dialog appears only when
     * UpdateHelper.shouldUpgrade agrees and both versionName and downloadUrl are non-empty.
     */
    protected void handleVersionResponse(TaskResult result) {
        try {
            String jsonString = (String) result.getData();
            JSONObject json = new JSONObject(jsonString);
            JSONObject data = json.getJSONObject("data");
            String log = data.getString("log");
            String currentVersion = data.getString("currentVersion");
            String url = data.getString("url");
            int code = data.getInt("versionCode");
            VersionInfo version = new VersionInfo();
            version.changeLog = log;
            version.downloadUrl = url;
            version.versionName = currentVersion;
            version.versionCode = code;

            if (UpdateHelper.shouldUpgrade(
                    app.appInfo,
                    version)) {
                if (!TextUtils.isEmpty(version.versionName)
                        && !TextUtils.isEmpty(version.downloadUrl)) {
                    showUpgradeDialog(version);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only HTTP 200 with {"result":"ok"} counts as success. A 200 with any other result, and any
     * non-200 code, goes through handleResult. A 200 body that fails to parse is only logged.
     */
    protected void handleApiResponse(TaskResult result, int requestCode) {
        switch (result.getCode()) {
        case HttpURLConnection.HTTP_OK:
            try {
                String jsonString = (String) result.getData();
                JSONObject json = new JSONObject(jsonString);
                String resultJson = json.getString("result");
                if ("ok".equals(resultJson)) {
                    onSuccess(result, requestCode);
                } else {
                    handleResult(result, requestCode);
                }
            } catch (Exception e) {
                LogUtil.info("BasicActivity",
                        "response error", e);
            }
            break;
        default:
            handleResult(result, requestCode);
            LogUtil.error("BasicActivity",
                    "error " + result.getData());
            break;
        }
    }

    /**
     * Opens the system SMS app with the text prefilled. On invalid input it dismisses the progress
     * dialog and shows a toast. On success it leaves the progress dialog up.
     */
    protected void openSmsComposer(String phone, String content) {
        if (TextUtils.isEmpty(phone)) {
            dismissProgressDialog();
            showToast(R.string.msg_input_correct_phone_num);
        } else if (!TelephonyUtils.hasSim(getApplicationContext())) {
            dismissProgressDialog();
            showToast(R.string.msg_sim_is_not_ready);
        } else {
            Uri uri = Uri.parse("smsto:" + phone);
            Intent sms = new Intent(Intent.ACTION_SENDTO, uri);
            sms.putExtra("sms_body", content);
            startActivity(sms);
        }
    }

    /**
     * Sends directly through SmsManager. The sent-status PendingIntent carries SentSmsReceiver's
     * action, which smsReceiver listens for while the activity is alive.
     */
    protected void sendSmsMessage(String phone, String content) {
        if (TextUtils.isEmpty(phone)) {
            dismissProgressDialog();
            showToast(R.string.msg_input_correct_phone_num);
        } else if (!TelephonyUtils.hasSim(getApplicationContext())) {
            dismissProgressDialog();
            showToast(R.string.msg_sim_is_not_ready);
        } else {
            Intent intent = new Intent(SentSmsReceiver.sentSmsAction);
            PendingIntent sentIntent = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, intent, 0);
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(phone, null, content, sentIntent, null);
        }
    }

    public String getCurrentAccount() {
        return accountStore.getMobile();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
    }

    /**
     * The change log is Base64-decoded through decodeField, so a log that cannot be decoded shows
     * as empty text.
     */
    protected void showUpgradeDialog(VersionInfo version) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(decodeField(version.changeLog));
        builder.setTitle(getString(R.string.upgrade_to) + version.versionName);
        builder.setPositiveButton(R.string.ok, new UpdateConfirmListener(this,version));
        builder.setNegativeButton(R.string.later_remind, new UpdateCancelListener(this));
        builder.create().show();
    }

    // checks at most once a day unless forced
    protected void checkVersion(boolean force) {
        PreferenceStore prefs = PreferenceStore
                .getInstance(this);
        long lastCheckTime = prefs.getLong(
                "last_check_version_time", 0);
        final long currentTime = System.currentTimeMillis();
        // The time is stored as soon as the request is issued, not when it succeeds, so a failed
        // check still waits a day unless forced.
        if (force || (currentTime > lastCheckTime + DateUtils.DAY_IN_MILLIS)) {
            familyApi.checkUpdate(getApplicationContext(),
                    getHandler());
            prefs.edit()
                    .putLong("last_check_version_time",
                            currentTime).commit();
        }
    }

    private BroadcastReceiver connectivityReceiver = new NetworkChangeReceiver(this);

    /**
     * Each dialog is created once per id and then reused. onPrepareDialog sets the progress
     * message again on each show. The progress dialog cancels with Back but not with an outside
     * touch, and cancelling calls onCancel.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case PROGRESS_DIALOG:
            dialog = new ProgressDialog(this);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(this);
            break;
        case SHARE_DIALOG:
            // Item clicks go to ShareItemClickListener, which branches on the adapter item id.
            MenuGridAdapter adapter = new MenuGridAdapter(
                    getApplicationContext());
            MenuDialogBuilder builder = new MenuDialogBuilder(this);
            dialog = builder.setTitleRes(R.string.share_to)
                    .setCancelButton(R.string.cancel, null).build();
            ((MenuDialog) dialog).setAdapter(adapter);
            ((MenuDialog) dialog).setOnItemClickListener(shareItemListener);
            break;
        case ALERT_DIALOG:
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case PROGRESS_DIALOG:
            ProgressDialog progress = (ProgressDialog) dialog;
            progress.setContentView(R.layout.layout_progress);
            try {
                // When progressMessageRes is 0, getString throws Resources.NotFoundException and
                // the message is cleared to null.
                progress.setMessage(getString(progressMessageRes));
            } catch (Exception e) {
                progress.setMessage(null);
            }
            break;
        default:
            break;
        }
        super.onPrepareDialog(id, dialog);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    protected String extractVideoFrame(File video, long atTimeMs) {
        if (video != null) {
            String savePath = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(video.getAbsolutePath());
            long duration = Long.valueOf(retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            if (atTimeMs <= duration) {
                Bitmap bitmap = retriever
                        .getFrameAtTime(
                                atTimeMs * 1000,
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // savePath is set before the write, so it is returned even when compressing to the
                // file fails.
                savePath = FamilyDirs.getStorageDir()
                        + video.getName() + ".jpg";
                try (OutputStream os = new FileOutputStream(savePath)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // The retriever is released whether or not a frame was taken.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return savePath;
        }
        return null;
    }

    /**
     * Undoes each registration made in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        unregisterReceiver(smsReceiver);
        unregisterReceiver(connectivityReceiver);
        getContentResolver().unregisterContentObserver(smsObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTime is recorded before the params are built, so the hide report carries how long
        // the page was visible.
        pauseTime = System.currentTimeMillis();
        reportPage(getPageTag(), getReferPage(), "hide", pageDurationParams());
        PageReportHandler.scheduleHide(this, getPageTag());
    }

    @Override
    protected void onResume() {
        super.onResume();
        dismissProgressDialog();
        // Set before building the params, which makes the show report's duration negative and so
        // null.
        resumeTime = System.currentTimeMillis();
        reportPage(getPageTag(), getReferPage(), "show", pageDurationParams());
        PageReportHandler.show(this, getPageTag());
        FamilyApplication.getInstance().getPushHelper().cancelOnResume(this);
    }
}

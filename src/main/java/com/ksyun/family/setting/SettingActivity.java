/*
 * Hub screen for account and app settings. Clicks open member management (request 1001), my info
 * (1002) and the about screen. They also open confirmation dialogs for clearing the cache,
 * quitting the family, logging out and choosing video quality, and the real work is done in those
 * dialogs' listeners. A reply under 90280 clears the stored account and closes with
 * extra_is_logout. An OK result from member management closes with extra_is_exit, so both signals
 * reach this screen's caller. Every resume posts message 2001 to SettingMessageHandler.
 */
package com.ksyun.family.setting;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ksyun.family.BasicActivity;
import com.ksyun.family.R;
import com.ksyun.family.transfer.TaskResult;

import cn.sybedor.android.utils.PreferenceStore;

/**
 * 设置界面
 * 
 */
public class SettingActivity extends BasicActivity implements View.OnClickListener {
    // UI
    private View videoQualityItem;

    private TextView qualityText;

    private TextView versionText;
    
    /**
     * True when the current account has no password; set in onCreate.
     */
    private boolean noPassword = true;

    // handler
    Handler handler = new SettingMessageHandler(this);


    /**
     * 显示当前视频质量设置
     */
    final void showVideoQuality() {
        // Reads the per-account preference, where -1 means nothing stored. 0 shows low, 1 shows
        // high, and any other value, including the default -1, shows the choose-before-recording
        // text.
        SharedPreferences pref = PreferenceStore.getInstance(getApplicationContext(),
                getCurrentAccount());
        int quality = pref.getInt("video_quality", -1);
        if (quality == 0) {
            qualityText.setText(R.string.low);
        } else if (quality == 1) {
            qualityText.setText(R.string.high);
        } else {
            qualityText.setText(R.string.info_select_before_record);
        }
    }

    /**
     * 显示版本号
     */
    final void showVersion() {
        // A version name of 2.0 is shown as v2.0; an empty name leaves the text untouched.
        String version = app.appInfo.versionName;

        if (!TextUtils.isEmpty(version)) {
            versionText.setText("v" + version);
        }
    }

    private void showClearCacheDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.info_clear_cache));
        builder.setTitle(R.string.clear_cache);

        builder.setPositiveButton(R.string.ok, new ClearCacheClickListener(this));

        builder.setNegativeButton(R.string.cancel, new SettingDialogDismissListener(this));

        builder.create().show();
    }

    private void showQuitFamilyDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.info_quit_family));
        builder.setTitle(R.string.quit_family);

        builder.setPositiveButton(R.string.ok, new QuitFamilyClickListener(this));

        builder.setNegativeButton(R.string.cancel, new QuitFamilyCancelListener(this));

        builder.create().show();
    }

    /**
     * The three buttons match the three states showVideoQuality can display: low, high and no
     * preset.
     */
    private void showVideoQualityDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.info_video));
        builder.setTitle(R.string.prompt);

        builder.setPositiveButton(R.string.low, new VideoQualityLowClickListener(this));

        builder.setNeutralButton(R.string.high, new VideoQualityHighClickListener(this));

        builder.setNegativeButton(R.string.info_select_before_record,
                new ClearVideoQualityClickListener(this));

        builder.create().show();
    }

    /**
     * 获取主界面资源ID
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void onSuccess(TaskResult result, int requestCode) {
        dismissProgressDialog();

        switch (requestCode) {
        // The account for the stored mobile is cleared before the caller receives RESULT_OK with
        // extra_is_logout and this screen closes.
        case 90280: {
            Intent exit = new Intent();
            exit.putExtra("extra_is_logout", true);
            clearAccount(app.getStoredMobile());
            setResult(RESULT_OK, exit);
            finish();
            break;

        }
        default:
            break;
        }
    }

    @Override
    protected int[] getClickIds() {
        return new int[] { R.id.family_member, // 成员管理
                R.id.check_version,
                R.id.clear_cache,
                R.id.logout,
                R.id.video_quality, // 视频质量
                R.id.quit_family, // 退出家庭
                R.id.my_info, // 我的信息
        };
    }

    @Override
    protected String getReferPage() {
        return "setting";
    }

    /**
     * 退出登录对话框
     */
	protected void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.info_logout));
        builder.setTitle(R.string.logout);

        builder.setPositiveButton(R.string.ok, new LogoutClickListener(this));

        builder.setNegativeButton(R.string.cancel, new SettingDialogCloseListener(this));

        builder.create().show();
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            // Only an OK result for 1001 acts here. Settings closes with extra_is_exit so the exit
            // travels up to its own caller, and 1002 results from my info are ignored.
            case 1001: {
                // 从成员管理界面过来的，退出
                Intent exit = new Intent();
                exit.putExtra("extra_is_exit", true);
                setResult(RESULT_OK, exit);
                finish();
                break;
            }
            default:
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.check_version:{
            // 检测版本更新
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
            break;
        }
        case R.id.family_member: {
            // 启动成员管理界面
            Intent intent = new Intent(this, FamilyMembersActivity.class);
            // Request code 1001 makes an OK result from member management close settings in
            // onActivityResult.
            startActivityForResult(intent, 1001);

            reportEvent(app.getStoredMobile(), "click_family_members", new String[0]);
            break;
        }
        case R.id.video_quality: {
            showVideoQualityDialog();
            break;
        }
        case R.id.quit_family: {
            // checkNetwork(true) gates quitting the family, so the confirmation dialog opens only
            // when a network is available.
            if (checkNetwork(true)) {
                showQuitFamilyDialog();
            }
            break;
        }
        case R.id.clear_cache: {
            showClearCacheDialog();
            break;
        }
        case R.id.logout: {
            showLogoutDialog();
            break;
        }
        case R.id.my_info: {
            if (checkNetwork(true)) {
                Intent intent = new Intent(this, MyInfoActivity.class);
                // Started for result with 1002, which onActivityResult does not act on, and only
                // when a network is available.
                startActivityForResult(intent, 1002);
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        videoQualityItem = findViewById(R.id.video_quality);
        qualityText = (TextView) findViewById(R.id.quality);
        noPassword = isNoPassword(getCurrentAccount());

        versionText = (TextView) findViewById(R.id.version);

        setTitle(R.string.setting);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume, including the first one after onCreate, so SettingMessageHandler
        // handles 2001 each time the screen comes back to the front.
        handler.sendEmptyMessage(2001);
    }

}

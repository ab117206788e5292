/*
 * Shows the installed version name and offers a manual update check. A click on check_update opens
 * a progress dialog and calls checkVersion(true), and a reply arriving under request code 90230
 * closes that dialog and goes to handleVersionResponse. Each click also reports a
 * click_check_update event for the stored mobile.
 */
package com.ksyun.family.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ksyun.family.BasicActivity;
import com.ksyun.family.R;
import com.ksyun.family.transfer.TaskResult;

public class AboutActivity extends BasicActivity {

    // UI
    private TextView versionView;

    private void showVersion() {
        // A null or empty version name leaves the view untouched; otherwise a name of 1.2 is shown
        // as V1.2.
        String version = app.appInfo.versionName;
        if (!TextUtils.isEmpty(version)) {
            versionView.setText("V" + version);
        }
    }

    /**
     * 获取主界面资源ID
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void onSuccess(TaskResult result, int requestCode) {
        switch (requestCode) {
        // This is the reply to the check started in onClick; the progress dialog opened there must
        // be dismissed before the response is handled.
        case 90230: {
            dismissProgressDialog();
            handleVersionResponse(result);
            break;
        }
        default:
            break;
        }
    }

    @Override
    protected int[] getClickIds() {
        return new int[] { 
            R.id.check_update};
    }

    @Override
    protected String getReferPage() {
        return "check_update";
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
        case R.id.check_update:
            showProgressDialog();
            checkVersion(true);

            reportEvent(app.getStoredMobile(), "click_check_update", new String[0]);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        versionView = (TextView) findViewById(R.id.version);
        showVersion();
        setTitle(R.string.check_update);
    }

}

/*
 * Signs in by password for the mobile passed in "extra_mobile". The number sits read-only in
 * phoneEdit, the password goes in newPwdEdit, and verifyPwd sends both with the push id. A 90040
 * success yields a token and family id that are saved as the account before
 * BabyMessageListActivity opens and this screen finishes. Both outcomes are reported as
 * "modify_deviceid" events.
 */
package com.ksyun.family.password;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ksyun.family.FamilyApplication;
import com.ksyun.family.R;
import com.ksyun.family.babymsg.BabyMessageListActivity;
import com.ksyun.family.transfer.TaskResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifyPwdActivity extends PwdBaseActivity {
    private String mobile;

    @Override
    protected String getReferPage() {
        return "verify_pwd";
    }

    @Override
    protected void initTitleBar() {
        mobile = getIntent().getStringExtra("extra_mobile");
        infoText.setVisibility(View.VISIBLE);
        infoText.setText(R.string.info_login_directly);
        phoneEdit.setVisibility(View.VISIBLE);
        // Filling the field also means the base forget link passes this number rather than falling
        // back to getCurrentAccount().
        phoneEdit.setText(mobile);
        phoneEdit.setEnabled(false);
        newPwdEdit.setVisibility(View.VISIBLE);
        newPwdEdit.requestFocus();
        forgetPwdView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.ok: {
                showProgressDialog();
                String pwd = newPwdEdit.getText().toString();
                if (checkPwdNotEmpty(pwd)) {
                    familyApi.verifyPwd(getApplicationContext(), getHandler(),
                            mobile, pwd,
                            FamilyApplication.getInstance().getPushId());
                } else {
                    dismissProgressDialog();
                }
                break;
            }
        }
    }

    @Override
    protected void onSuccess(TaskResult result, int type) {
        dismissProgressDialog();

        switch (type) {
            case 90040: {
                dismissProgressDialog();
                try {
                    // For {"data":{"token":"t","familyIds":["f1","f2"]}} it saves token t with
                    // family id f1. A missing key or an empty familyIds throws, is caught, and
                    // leaves the screen open without saving, though the success event below is
                    // still reported.
                    JSONObject response = new JSONObject((String) result.getData());
                    JSONObject data = response.getJSONObject("data");
                    String token = data.getString("token");
                    JSONArray ids = data.getJSONArray("familyIds");
                    String familyId = ids.getString(0);
                    saveAccount(mobile, familyId, token, null, null, 0L);

                    startActivity(new Intent(getApplicationContext(),
                            BabyMessageListActivity.class));
                    setResult(Activity.RESULT_OK);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                reportEventState(getCurrentAccount(), "modify_deviceid",
                        "success");
                break;
            }
        }
    }

    @Override
    protected void handleFailure(TaskResult result, int type) {
        super.handleFailure(result, type);

        switch (type) {
            case 90040: {
                // The dialog is closed here only for 90040 failures.
                dismissProgressDialog();
                reportEventState(getCurrentAccount(), "modify_deviceid",
                        "fail");
            }
        }
    }
}

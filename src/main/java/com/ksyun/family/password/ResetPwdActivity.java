/*
 * Changes or resets the password in one of two modes chosen by the "extra_not_force_reset_pwd"
 * extra. In change mode the old, new and confirmation fields are checked and changePwd is called.
 * In forced mode the old field is hidden, and resetPwd sends the new password with the mobile and
 * verify code taken from the intent. Both modes share one success path for types 90070 and 90190:
 * a toast, RESULT_OK, a success event and finish.
 */
package com.ksyun.family.password;

import android.app.Activity;
import android.view.View;

import com.ksyun.family.R;
import com.ksyun.family.transfer.TaskResult;

public class ResetPwdActivity extends PwdBaseActivity {
    /**
     * notForceReset is fixed in initTitleBar; verifyCode and mobile are only set in forced mode
     * and stay null otherwise.
     */
    private boolean notForceReset;
    private String verifyCode;
    private String mobile;

    @Override
    protected String getReferPage() {
        return "reset_pwd";
    }

    @Override
    protected void initTitleBar() {
        infoText.setVisibility(View.VISIBLE);
        infoText.setText(R.string.info_reset_your_pwd);
        newPwdEdit.setVisibility(View.VISIBLE);
        newPwdEdit.setHint(R.string.info_input_new_pwd);
        verifyPwdEdit.setVisibility(View.VISIBLE);
        verifyPwdEdit.setHint(R.string.info_input_new_pwd_again);
        // Defaults to true, so a launch without the extra opens change mode.
        notForceReset = getIntent().getBooleanExtra(
                "extra_not_force_reset_pwd", true);
        if (notForceReset) {
            oldPwdEdit.setVisibility(View.VISIBLE);
        } else {
            oldPwdEdit.setVisibility(View.GONE);
            verifyCode = getIntent().getStringExtra(
                    "extra_verify_code");
            mobile = getIntent().getStringExtra("extra_mobile");
        }
        oldPwdEdit.setHint(R.string.info_input_old_pwd);
        setTitle(R.string.change_password);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.ok: {
                showProgressDialog();
                // All three fields are read whatever the mode; forced mode ignores oldPwd.
                String oldPwd = oldPwdEdit.getText().toString();
                String newPwd = newPwdEdit.getText().toString();
                String verifyPwd = verifyPwdEdit.getText().toString();
                String currentAccount = getCurrentAccount();
                // The token and family id are the signed-in account's; this.mobile is the one
                // from the intent, and resetPwd sends it with them.
                String token = getToken(currentAccount);
                String familyId = getFamilyId(currentAccount);
                if (notForceReset) {
                    if (checkResetPwdInputs(oldPwd, newPwd, verifyPwd)) {
                        familyApi.changePwd(getApplicationContext(), getHandler(),
                                token, familyId, oldPwd, newPwd);
                    } else {
                        dismissProgressDialog();
                    }
                } else {
                    if (checkNewPwdInputs(newPwd, verifyPwd)) {
                        familyApi.resetPwd(getApplicationContext(), getHandler(),
                                token, familyId, this.mobile,
                                verifyCode, newPwd);
                    } else {
                        dismissProgressDialog();
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onSuccess(TaskResult result, int type) {
        dismissProgressDialog();

        switch (type) {
            case 90070:
            // Either type takes the same branch, so the screen reacts the same way whichever
            // request produced it.
            case 90190: {
                showToast(R.string.msg_reset_pwd_success);
                setResult(Activity.RESULT_OK);
                reportEventState(getCurrentAccount(), "reset_pwd",
                        "success");

                finish();
                break;
            }
        }
    }

    @Override
    protected void handleFailure(TaskResult result, int type) {
        // Closes the dialog before the base handling, for every failure type.
        dismissProgressDialog();
        super.handleFailure(result, type);

        switch (type) {
            case 90070:
            case 90190:
                reportEventState(getCurrentAccount(), "reset_pwd",
                        "fail");
                break;
        }
    }

}

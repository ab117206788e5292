/*
 * Drives the set-password screen on PwdBaseActivity. initTitleBar shows the new and confirmation
 * fields with an info line, and the ok click validates them with checkNewPwdInputs and calls
 * setPwd. Results of type 90210 come back through onSuccess or handleFailure; success returns
 * RESULT_OK, reports the event and finishes.
 */
package com.ksyun.family.password;

import android.app.Activity;
import android.view.View;

import com.ksyun.family.R;
import com.ksyun.family.transfer.TaskResult;

/**
 * Sets the password: new password entered twice, then sent with the signed-in account's token and
 * family id.
 */
public class SetPwdActivity extends PwdBaseActivity {

    @Override
    protected String getReferPage() {
        return "set_pwd";
    }

    @Override
    protected void initTitleBar() {
        newPwdEdit.setVisibility(View.VISIBLE);
        verifyPwdEdit.setVisibility(View.VISIBLE);
        setTitle(R.string.set_password);
        showInfo(R.string.info_set_your_pwd);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.ok: {
                // Shown before validation; a failed check dismisses it in the else branch.
                showProgressDialog();
                String newPwd = newPwdEdit.getText().toString();
                String verifyPwd = verifyPwdEdit.getText().toString();
                if (checkNewPwdInputs(newPwd, verifyPwd)) {
                    String currentAccount = getCurrentAccount();
                    String token = getToken(currentAccount);
                    String familyId = getFamilyId(currentAccount);
                    familyApi.setPwd(getApplicationContext(), getHandler(),
                            token, familyId, newPwd);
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

        // Only 90210 is acted on; any other type just has its dialog closed.
        switch (type) {
            case 90210: {
                setResult(Activity.RESULT_OK);
                // Sets the no-password flag to false, the reverse of ClearPwdActivity.
                setNoPassword(false);
                reportEventState(getCurrentAccount(), "set_pwd",
                        "success");

                finish();
                break;
            }
        }
    }

    @Override
    protected void handleFailure(TaskResult result, int type) {
        // Base handling runs for every type, then a fail event is reported for 90210.
        super.handleFailure(result, type);

        switch (type) {
            case 90210:
                reportEventState(getCurrentAccount(), "set_pwd",
                        "fail");
                break;
        }
    }

}

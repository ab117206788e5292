/*
 * Handles the cancel-password screen on top of PwdBaseActivity. initTitleBar shows one password
 * field and the forget link, the ok click validates and sends the request, and the result returns
 * through onSuccess or handleFailure under type 90200. Success marks the account as having no
 * password, reports the event and closes with RESULT_OK.
 */
package com.ksyun.family.password;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ksyun.family.R;
import com.ksyun.family.transfer.TaskResult;

/**
 * Cancels the password: asks for the current password once and sends it with the signed-in
 * account's token and family id.
 */
public class ClearPwdActivity extends PwdBaseActivity {

    @Override
    protected void initTitleBar() {
        // newPwdEdit is reused as the only entry, here for the current password. The forget link
        // lets the base onClick route to VerifyMobileActivity.
        newPwdEdit.setVisibility(View.VISIBLE);
        forgetPwdView.setVisibility(View.VISIBLE);
        setTitle(R.string.cancel_pwd);
    }

    @Override
    protected String getReferPage() {
        return "clear_pwd";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.cancel_pwd);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.ok: {
                // The dialog opens before validation, so the failed-check branch has to dismiss it
                // itself.
                showProgressDialog();
                String newPwd = newPwdEdit.getText().toString();
                if (checkPwdNotEmpty(newPwd)) {
                    String currentAccount = getCurrentAccount();
                    String token = getToken(currentAccount);
                    String familyId = getFamilyId(currentAccount);
                    familyApi.clearPwd(getApplicationContext(), getHandler(), token, familyId,
                            newPwd);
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
            case 90200:
                setResult(Activity.RESULT_OK);
                // Sets the no-password flag to true; SetPwdActivity sets it back to false.
                setNoPassword(true);
                reportEventState(getCurrentAccount(), "clear_pwd",
                        "success");

                finish();
                break;
        }
    }

    @Override
    protected void handleFailure(TaskResult result, int type) {
        // Failures of other types only get the base handling; 90200 also reports a fail event.
        super.handleFailure(result, type);

        switch (type) {
            case 90200:
                reportEventState(getCurrentAccount(), "clear_pwd",
                        "fail");
                break;
        }
    }
}

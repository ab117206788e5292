/*
 * Common base for the password screens. One layout carries every field, and each subclass decides
 * which ones to show in initTitleBar, called at the end of onCreate once all views are bound. Both
 * ok and forget_pwd are registered as click ids; this class handles the forget link, and
 * subclasses handle ok after calling super.onClick. The check helpers toast the first problem they
 * find and return false so callers can dismiss their progress dialog.
 */
package com.ksyun.family.password;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ksyun.family.BasicActivity;
import com.ksyun.family.R;
import com.ksyun.family.VerifyMobileActivity;
import com.ksyun.family.util.PhoneTextWatcher;

public abstract class PwdBaseActivity extends BasicActivity {
    /**
     * Views bound in onCreate; they are null before that, so subclasses use them from initTitleBar
     * onward.
     */
    protected TextView infoText;
    protected EditText phoneEdit;
    protected EditText oldPwdEdit;
    protected EditText newPwdEdit;
    protected EditText verifyPwdEdit;
    protected Button okButton;
    protected TextView forgetPwdView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pwd_basic;
    }

    @Override
    protected int[] getClickIds() {
        return new int[]{R.id.ok, R.id.forget_pwd};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        infoText = (TextView) findViewById(R.id.info);
        phoneEdit = (EditText) findViewById(R.id.phone);
        phoneEdit.addTextChangedListener(new PhoneTextWatcher(phoneEdit));
        oldPwdEdit = (EditText) findViewById(R.id.old_pwd);
        newPwdEdit = (EditText) findViewById(R.id.new_pwd);
        verifyPwdEdit = (EditText) findViewById(R.id.verify_pwd);
        okButton = (Button) findViewById(R.id.ok);
        forgetPwdView = (TextView) findViewById(R.id.forget_pwd);
        forgetPwdView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        // Runs last so every field above is already set when the subclass configures visibility,
        // hints and titles.
        initTitleBar();
    }

    protected abstract void initTitleBar();

    protected void showInfo(int resId) {
        infoText.setText(resId);
        infoText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.forget_pwd: {
                Intent intent = new Intent(this, VerifyMobileActivity.class);
                // A blank phone field falls back to getCurrentAccount(); screens that keep the
                // field hidden always take the fallback.
                String mobile = TextUtils.isEmpty(phoneEdit.getText()
                        .toString()) ? getCurrentAccount()
                        : phoneEdit.getText().toString();
                intent.putExtra("extra_mobile", mobile);
                // The current account is reported even if a different number was typed, and finish
                // closes this screen once VerifyMobileActivity is started.
                startActivity(intent);
                reportEvent(getCurrentAccount(), "click_forget_pwd");

                finish();
                break;
            }
        }
    }

    /**
     * Null or empty counts as missing; a whitespace-only password passes.
     */
    protected boolean checkPwdNotEmpty(String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            showToast(R.string.input_password);
            return false;
        }

        return true;
    }

    /**
     * Checks run in order and stop at the first failure. New "abc" with an empty confirmation
     * toasts info_input_new_pwd_again, while "abc" against "abd" toasts msg_pwd_not_match.
     */
    protected boolean checkNewPwdInputs(String newPwd, String verifyPwd) {
        if (TextUtils.isEmpty(newPwd)) {
            showToast(R.string.info_input_new_pwd);
            return false;
        } else if (TextUtils.isEmpty(verifyPwd)) {
            showToast(R.string.info_input_new_pwd_again);
            return false;
        } else if (!TextUtils.equals(newPwd, verifyPwd)) {
            showToast(R.string.msg_pwd_not_match);
            return false;
        }

        return true;
    }

    /**
     * Same sequence as checkNewPwdInputs, with an empty old password checked first.
     */
    protected boolean checkResetPwdInputs(String oldPwd, String newPwd,
                                          String verifyPwd) {
        if (TextUtils.isEmpty(oldPwd)) {
            showToast(R.string.info_input_old_pwd);
            return false;
        } else if (TextUtils.isEmpty(newPwd)) {
            showToast(R.string.info_input_new_pwd);
            return false;
        } else if (TextUtils.isEmpty(verifyPwd)) {
            showToast(R.string.info_input_new_pwd_again);
            return false;
        } else if (!TextUtils.equals(newPwd, verifyPwd)) {
            showToast(R.string.msg_pwd_not_match);
            return false;
        }

        return true;
    }

}

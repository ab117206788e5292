/*
 * Collects the family name and the user's own appellation before any member is added. The
 * add_member click validates both fields and saves them with saveMyInfo. On success under request
 * code 90120, the values go into accountStore and MemberActivity opens with request code 3001, and
 * its result is handed straight back to this screen's caller. The cancel button closes the screen
 * without saving anything.
 */
package com.ksyun.family.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.ksyun.family.BasicActivity;
import com.ksyun.family.MemberActivity;
import com.ksyun.family.R;
import com.ksyun.family.transfer.TaskResult;
import com.ksyun.family.util.ViewState;

public class AddMyInfoActivity extends BasicActivity {
    // UI

    private EditText appellationInput;

    private EditText familyNameInput;


    /**
     * 获取主界面资源ID
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_my_info;
    }

    @Override
    protected void onSuccess(TaskResult result, int requestCode) {
        switch (requestCode) {
        case 90120: {
            // 保存个人信息服务器访问成功
            String familyName = familyNameInput.getText().toString();
            String appellation = appellationInput.getText().toString();

            accountStore.setAppellation(appellation);
            accountStore.setFamilyName(familyName);

            // 进入成员界面
            Intent toIntent = new Intent(this, MemberActivity.class);
            // Request code 3001 lets onActivityResult recognise the member screen's result and
            // pass it on.
            startActivityForResult(toIntent, 3001);

            reportEvent(app.getStoredMobile(), "click_add_member", new String[0]);
            break;
        }
        default:
            break;
        }
    }

    @Override
    protected ViewState getTitleMode() {
        return ViewState.GONE;
    }

    @Override
    protected int[] getClickIds() {
        return new int[] { 
                R.id.cancel, // 跳过
                R.id.add_member, // 添加成员
        };
    }

    @Override
    protected String getReferPage() {
        return "add_my_info";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case 3001: {
            // 添加成员完成
            setResult(resultCode, data);
            finish();
            break;
        }

        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
        case R.id.cancel:
            finish();
            break;
        case R.id.add_member:
            if (checkNetwork(true)) {
                // 保存到服务器
                String appellation = appellationInput.getText().toString();
                String familyName = familyNameInput.getText().toString();
                // The family name is checked before the appellation, so with both empty only the
                // family-name prompt appears. TextUtils.isEmpty does not trim, so a value of only
                // spaces passes.
                if (TextUtils.isEmpty(familyName)) {
                    showToast(R.string.msg_input_family_name);
                    return;
                } else if (TextUtils.isEmpty(appellation)) {
                    showToast(R.string.msg_input_my_appellation);
                    return;
                }
                // The fourth text argument is null, and the reply, success or failure, comes back
                // under request code 90120.
                familyApi.saveMyInfo(getApplicationContext(), getHandler(),
                        accountStore.getFamilyId(), familyName, null,
                        accountStore.getMobile(), appellation);
            }
            break;

        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appellationInput = (EditText) findViewById(R.id.et_my_appellation);
        familyNameInput = (EditText) findViewById(R.id.et_family_name);
    }

}

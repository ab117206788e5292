/*
 * Shows the user's appellation and family name read-only and lets them be edited in place. The
 * title-bar button switches text labels to edit fields with a save button. A save validates both
 * fields and sends saveMyInfo. Success under 90120 copies the values to the labels and
 * accountStore and returns to read-only mode, while failure puts the stored values back into the
 * fields. Back while editing leaves edit mode instead of closing.
 */
package com.ksyun.family.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ksyun.family.BasicActivity;
import com.ksyun.family.R;
import com.ksyun.family.transfer.TaskResult;
import com.ksyun.family.util.ViewState;

public class MyInfoActivity extends BasicActivity {
    // UI
    private TextView appellationView;

    private TextView familyNameView;

    private EditText appellationEdit;

    private EditText familyNameEdit;
    
    private Button saveButton;
    
    private View dashedLine1;
    
    private View dashedLine2;


    // 当前编辑状态
    private boolean editing = false;

    /**
     * Swaps the labels for edit fields, hides the title-bar button and shows save. editing is
     * flipped rather than set, so enter and leave calls must alternate for it to be true only in
     * edit mode.
     */
    private void enterEditMode() {

        appellationView.setVisibility(View.GONE);
        familyNameView.setVisibility(View.GONE);
        

        appellationEdit.setVisibility(View.VISIBLE);
        familyNameEdit.setVisibility(View.VISIBLE);
        
        getRightButton().setVisibility(View.GONE);
        
        saveButton.setVisibility(View.VISIBLE);
        
        dashedLine1.setVisibility(View.INVISIBLE);
        dashedLine2.setVisibility(View.INVISIBLE);
        
        editing = !editing;
    }

    /**
     * Undoes every visibility change made by enterEditMode and flips editing back. Field text is
     * not reset, so unsaved edits remain in the fields the next time edit mode opens.
     */
    private void leaveEditMode() {
        appellationView.setVisibility(View.VISIBLE);
        familyNameView.setVisibility(View.VISIBLE);

        appellationEdit.setVisibility(View.GONE);
        familyNameEdit.setVisibility(View.GONE);
        
        getRightButton().setVisibility(View.VISIBLE);
        
        saveButton.setVisibility(View.GONE);
        
        dashedLine1.setVisibility(View.VISIBLE);
        dashedLine2.setVisibility(View.VISIBLE);
        
        editing = !editing;

    }

    @Override
    protected void handleFailure(TaskResult result, int requestCode) {
        super.handleFailure(result, requestCode);

        switch (requestCode) {
        case 90120: {// 保存失败
            // A failed save puts the stored values back in both fields.
            familyNameEdit.setText(accountStore.getFamilyName());
            appellationEdit.setText(accountStore.getAppellation());
            break;
        }
        default:
            break;
        }
    }

    /**
     * 获取主界面资源ID
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_info;
    }

    @Override
    protected void onSuccess(TaskResult result, int requestCode) {
        switch (requestCode) {
        case 90120: {
            // 保存个人信息服务器访问成功
            String familyName = familyNameEdit.getText().toString();
            String appellation = appellationEdit.getText().toString();

            appellationView.setText(appellation);
            familyNameView.setText(familyName);

            accountStore.setAppellation(appellation);
            accountStore.setFamilyName(familyName);

            leaveEditMode();
            break;
        }
        default:
            break;
        }

    }

    @Override
    protected ViewState getTitleMode() {
        return ViewState.COMPLETE;
    }

    @Override
    protected void onExtraAction() {
       // The title-bar button only enters edit mode; it is hidden while editing, and this check
       // ignores it in that state.
       if(!editing){
           enterEditMode();
       }
    }

    @Override
    protected int[] getClickIds() {
        return new int[]{
            R.id.save  
        };
    }

    @Override
    protected String getReferPage() {
        return "my_info";
    }
    
    @Override
    public void onBackPressed() {
        // Back during editing leaves edit mode without saving; only back from the read-only view
        // closes the screen.
        if(editing){
            leaveEditMode();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        
        switch (v.getId()) {
        case R.id.save:
            if (checkNetwork(true)) {

                // 保存到服务器
                String familyName = familyNameEdit.getText().toString();
                String appellation = appellationEdit.getText().toString();
                
                // An empty family name is reported before an empty appellation. Neither value is
                // trimmed, so text of only spaces is accepted.
                if (TextUtils.isEmpty(familyName)) {
                    showToast(R.string.msg_input_family_name);
                    return;
                } else if (TextUtils.isEmpty(appellation)) {
                    showToast(R.string.msg_input_my_appellation);
                    return;
                }

                // Both success and failure come back under 90120, and failure restores the stored
                // values.
                familyApi.saveMyInfo(getApplicationContext(), getHandler(),
                        accountStore.getFamilyId(), familyName, null, accountStore.getMobile(), appellation);
            }
            break;

        default:
            break;
        }

            }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Labels and edit fields both start from the stored values, so edit mode opens already
        // filled in.
        String appellation = accountStore.getAppellation();
        String familyName = accountStore.getFamilyName();

        appellationView = (TextView) findViewById(R.id.tv_my_appellation);
        appellationView.setText(appellation);

        familyNameView = (TextView) findViewById(R.id.tv_family_name);
        familyNameView.setText(familyName);

        appellationEdit = (EditText) findViewById(R.id.et_my_appellation);
        appellationEdit.setText(appellation);

        familyNameEdit = (EditText) findViewById(R.id.et_family_name);
        familyNameEdit.setText(familyName);
        
        saveButton = (Button) findViewById(R.id.save);
        
        dashedLine1 = findViewById(R.id.dashed_1);
        dashedLine2 = findViewById(R.id.dashed_2);

        
        // 设置"编辑"按钮
        getRightButton().setBackgroundResource(R.drawable.selector_icon_edit);
        
        setTitle(R.string.my_info);

    }

}

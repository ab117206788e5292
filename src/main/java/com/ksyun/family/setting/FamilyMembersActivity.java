/*
 * Lists the family members and lets the user add, edit, delete and invite them. Members come first
 * from a per-account JSON cache and then from the server. Message 2002 on the local handler clears
 * the shared members list and queries the server. The reply (90050) is parsed into that list,
 * cached, and followed by message 2001, which redraws the adapter. Edits return through
 * onActivityResult into selectedMembers and are saved. Each save success posts a fresh 2002
 * refresh, and saves made with request code 91130 also send an SMS invitation to the saved member.
 * The member field holds the row last acted on and is what deletion uses.
 */
package com.ksyun.family.setting;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ksyun.family.BasicActivity;
import com.ksyun.family.Member;
import com.ksyun.family.MemberActivity;
import com.ksyun.family.R;
import com.ksyun.family.sms.SmsSendCallback;
import com.ksyun.family.transfer.TaskResult;
import com.ksyun.family.util.JsonUtils;
import com.ksyun.family.util.PhoneUtils;
import com.ksyun.family.util.ViewState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.sybedor.android.utils.PreferenceStore;

/**
 * 
 * 家庭成员管理
 * 
 */

public class FamilyMembersActivity extends BasicActivity implements View.OnClickListener {

    // 单击编辑项
    Member member;
    // 成员列表适配器
    MemberListAdapter adapter;

    // elements
    private ListView listView;
    /**
     * This popup is handed to MemberListAdapter in onCreate; its invite, delete and edit items are
     * wired to the listeners below.
     */
    PopupWindow popupWindow;
    private View inviteView;
    private View deleteView;
    private View editView;

    String myMobile;

    // data
    List members = new ArrayList();
    /**
     * Holds exactly one member, taken from the latest edit result. It is cleared and refilled in
     * onActivityResult, then read again when a save succeeds so the invitation goes to that
     * member.
     */
    private List selectedMembers = new ArrayList();

    /**
     * Created as a field, so it is bound to the looper of the thread that builds the activity.
     * Message 2002 refreshes from the server and 2001 redraws the list.
     */
    private Handler handler = new FamilyMembersHandler(this);

    private View.OnClickListener editListener = new EditMemberClickListener(this);

    private View.OnClickListener inviteListener = new InviteMemberClickListener(this);

    private View.OnClickListener deleteListener = new DeleteMemberClickListener(this);

    private MemberSelectionCallback operationListener = new SelectedMemberListener(this);

    private SmsSendCallback smsCallback = new MembersCallback(this);

    /**
     * Null or empty input returns before any SMS composer is opened.
     */
    void sendInvitation(List members) {
        if (null == members || members.size() == 0) {
            return;
        }
        // Each valid phone is followed by a semicolon, so phones A, an invalid one, and B give
        // "A;B;". Invalid numbers are skipped silently, and if none pass, an empty string is still
        // handed to openSmsComposer.
        StringBuffer sb = new StringBuffer();
        for (Iterator iterator = members.iterator(); iterator.hasNext();) {
            Member invitee = (Member) iterator.next();
            if (PhoneUtils.isValidPhone(invitee.getPhone())) {
                sb.append(invitee.getPhone() + ";");
            }
        }
        String phones = sb.toString().trim();
        // The server template, once fetched under 90220, takes precedence; otherwise the bundled
        // text_sms string is used and kept in inviteSmsText.
        if (TextUtils.isEmpty(inviteSmsText)) {
            inviteSmsText = getString(R.string.text_sms);
        }
        openSmsComposer(phones, inviteSmsText);
    }

    // 解析家庭成员数据列表
    private void parseMembers(String info) {
        // Parsed members are appended without clearing the list. The 2002 refresh clears the list
        // before querying, so a server reply replaces the cached entries rather than duplicating
        // them. Any exception, such as a missing data key or id, is printed and ends parsing. In
        // that case rows added so far stay, and no 2001 redraw is sent.
        try {
            JSONObject root = new JSONObject(info);
            JSONArray data = root.getJSONArray("data");
            if (data != null && data.length() > 0) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    int id = obj.getInt("id");
                    String appellation = JsonUtils.optString(obj, "appellation");
                    String phone = JsonUtils.optString(obj, "mobile");

                    Member member = new Member();
                    member.setId(id);
                    // Only the appellation goes through decodeField; the phone is stored as
                    // received.
                    member.setAppellation(decodeField(appellation));
                    member.setPhone(phone);
                    members.add(member);
                }
                // The cache is written only for a non-empty data array, so an empty reply leaves
                // the previous cached JSON in place.
                saveMembersJson(info);
            }
            // The redraw is sent even for an empty array, so a refresh that cleared the list still
            // updates the screen.
            handler.sendEmptyMessage(2001);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The guide overlay appears when at most one member is listed. In onCreate this runs before
     * any server reply, so it counts only cached members, and with no cache the list is empty and
     * the overlay shows. A tap leads to the my-info form while no appellation is stored, and to
     * adding a member otherwise.
     */
    private void showGuideMask() {
        if(members.size() <= 1){
            maskView.setVisibility(View.VISIBLE);
            maskView.setBackgroundResource(R.drawable.guide_5);
            if(TextUtils.isEmpty(accountStore.getAppellation())){
                maskView.setOnClickListener(new AddMyInfoClickListener(this));
            }else{
                maskView.setOnClickListener(new AddMemberClickListener(this));
            }
        }
    }

    /**
     * The user must confirm before removing themself; the deletion itself is left to the
     * positive-button listener.
     */
    final void showDeleteSelfDialog() {
        // 操作的是用户自己，弹出提示
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.msg_delete_self));
        builder.setTitle(R.string.delete);

        builder.setPositiveButton(R.string.ok, new ConfirmDeleteSelfClickListener(this));

        builder.setNegativeButton(R.string.cancel, new DeleteSelfCancelListener(this));

        builder.create().show();
    }

    /**
     * 邀请对话框
     */
    final void showSendSmsSuccessDialog() {
        // Create the Dialog here
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.send_sms_msg));
        builder.setTitle(R.string.prompt);
        builder.setPositiveButton(R.string.ok, new MembersDialogDismissListener(this));

        builder.create().show();

    }

    /**
     * 发送短信失败对话框
     */
    final void showSendSmsFailDialog() {
        // Create the Dialog here
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.msg_send_sms_fail));
        builder.setTitle(R.string.prompt);

        builder.setPositiveButton(R.string.ok, new MembersDialogCloseListener(this));

        builder.create().show();
    }

    /**
     * 删除成员
     */
    final void deleteMember() {
        // Deletes the member held in the member field, which must be set before this is called.
        // The success reply (90140) reads the same field to clear local data for that phone.
        String userKey = getCurrentAccount();
        String token = getToken(userKey);
        String familyId = getFamilyId(userKey);
        familyApi.deleteMember(getApplicationContext(), getHandler(), token,
                familyId, String.valueOf(member.getId()));

        // The click event is reported when the request is sent, before the server answers.
        reportEvent(app.getStoredMobile(), "click_delete_member", new String[0]);
    }

    @Override
    protected void handleFailure(TaskResult result, int requestCode) {
        super.handleFailure(result, requestCode);
        // The base class handles the failure first; each code here only adds a failure event, and
        // both 90130 and 91130 report modify_member.
        switch (requestCode) {
        case 90050: {// 查询家庭成员列表失败
            reportEvent(app.getStoredMobile(), "query_members", "fail");
            break;
        }
        case 90130: {// 更新家庭成员列表失败
            reportEvent(app.getStoredMobile(), "modify_member", "fail");
            break;
        }
        case 90060: {// 创建家庭成员列表失败
            reportEvent(app.getStoredMobile(), "create_member", "fail");
            break;
        }
        case 90140: {// 删除家庭成员列表失败
            reportEvent(app.getStoredMobile(), "delete_member", "fail");
            break;
        }
        case 91130: {// 更新家庭成员列表失败
            reportEvent(app.getStoredMobile(), "modify_member", "fail");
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
        return R.layout.activity_family_members;
    }

    @Override
    protected void onSuccess(TaskResult result, int requestCode) {
        // The progress dialog is dismissed for every reply, including codes not handled below.
        dismissProgressDialog();

        switch (requestCode) {
        case 90050: {// 查询家庭成员列表成功
            parseMembers((String) result.getData());

            reportEvent(app.getStoredMobile(), "query_members", "success");

            break;
        }
        case 90130: {// 更新家庭成员信息成功

            // Removing any queued 2002 before posting one leaves at most one refresh pending, so
            // several quick successes trigger a single reload.
            handler.removeMessages(2002);
            handler.sendEmptyMessage(2002);

            reportEvent(app.getStoredMobile(), "modify_member", "success");
            break;
        }
        case 90060: {// 创建家庭成员信息成功

            handler.removeMessages(2002);
            handler.sendEmptyMessage(2002);

            // 发短信，好友未下载
            sendInvitation(selectedMembers);

            reportEvent(app.getStoredMobile(), "create_member", "success");
            break;
        }
        case 90140: {// 删除家庭成员成功
            handler.removeMessages(2002);
            handler.sendEmptyMessage(2002);

            // The phone comes from member, which must still be the row whose deletion was
            // requested; that account's local data and cached messages are then removed.
            String deletePhone = member.getPhone();

            // 服务器删除家人成功，从应用中删除
            clearAccount(deletePhone);
            clearMessagesJson(deletePhone);

            reportEvent(app.getStoredMobile(), "delete_member", "success");
            break;

        }
        // Only updates inviteSmsText; a malformed body is logged and the previous text is kept.
        case 90220: {
            try {
                JSONObject root = new JSONObject((String) result.getData());
                JSONObject obj = root.getJSONObject("data");
                if (obj.has("sms")) {
                    // 短信模版
                    String tplSms = JsonUtils.optString(obj, "sms");
                    // An empty template is ignored, so sendInvitation keeps using its fallback
                    // text.
                    if (!TextUtils.isEmpty(tplSms)) {
                        inviteSmsText = decodeField(tplSms);
                    }
                }
            } catch (Exception e) {
                Log.e("FamilyMembersActivity", (String) result.getData(), e);
            }
            break;
        }
        // This code is passed explicitly by onActivityResult, so only saves made there refresh the
        // list and also send an invitation.
        case 91130: {
            handler.removeMessages(2002);
            handler.sendEmptyMessage(2002);

            // 发短信，好友未下载
            sendInvitation(selectedMembers);

            reportEvent(app.getStoredMobile(), "modify_member", "success");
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
        // 添加成员，如果有网络进入编辑页面
        if (checkNetworkOrPrompt()) {
            Intent toIntent = new Intent(this, MemberActivity.class);
            startActivityForResult(toIntent, 3001);

            reportEvent(app.getStoredMobile(), "click_add_member", new String[0]);
        }
    }

    @Override
    protected int[] getClickIds() {
        return null;
    }

    @Override
    protected String getReferPage() {
        return "family_members";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result carrying extra_member acts; a cancelled or empty result changes
        // nothing.
        if (resultCode == RESULT_OK && null != data) {
            Member editMember = data.getParcelableExtra("extra_member");
            if (null != editMember) {
                // 调用服务接口，修改用户信息
                selectedMembers.clear();
                selectedMembers.add(editMember);
                String userKey = getCurrentAccount();
                String token = getToken(userKey);
                String familyId = getFamilyId(userKey);

                // Codes 3001 and 3003 always save with 91130, whose success sends an invitation.
                // Code 3002 does so only when extra_need_invite is true; otherwise it saves
                // through updateMembers and sends no invitation.
                switch (requestCode) {
                case 3001: // 其他家人添加成功
                {
                    familyApi.modifyMembers(getApplicationContext(), getHandler(),
                            token, familyId, selectedMembers,
                            91130);
                    break;
                }
                case 3002: // 编辑其他家人
                {
                    boolean isInvite = data.getBooleanExtra("extra_need_invite", false);
                    if (isInvite) {
                        familyApi.modifyMembers(getApplicationContext(), getHandler(),
                                token, familyId, selectedMembers,
                                91130);
                    } else {
                        familyApi.updateMembers(getApplicationContext(), getHandler(),
                                token, familyId, selectedMembers);
                    }

                    break;
                }
                case 3003: {

                    familyApi.modifyMembers(getApplicationContext(), getHandler(),
                            token, familyId, selectedMembers,
                            91130);

                    break;
                }
                default:
                    break;
                }
            }
        }
    }

    /**
     * When the guide overlay is visible, back only hides it, and a second press is needed to leave
     * the screen.
     */
    @Override
    public void onBackPressed() {
        // 如果显示引导遮罩，
        if(maskView.getVisibility() == View.VISIBLE){
            maskView.setVisibility(View.GONE);
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listView = (ListView) findViewById(R.id.members);

        // The menu is inflated without a parent and becomes the popup's content, so its items are
        // found on menuView, not on the activity.
        View menuView = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.layout_popup_member_operation,
                null);
        // The last argument makes the popup focusable.
        popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // The adapter shares the members list itself, so changes made by parseMembers or the 2002
        // handler show once 2001 calls notifyDataSetChanged.
        adapter = new MemberListAdapter(getApplicationContext(), members, popupWindow,
                operationListener);

        // 立即邀请
        inviteView = menuView.findViewById(R.id.invite);
        inviteView.setOnClickListener(inviteListener);

        // 删除成员
        deleteView = menuView.findViewById(R.id.delete);
        deleteView.setOnClickListener(deleteListener);

        // 编辑成员
        editView = menuView.findViewById(R.id.edit);
        editView.setOnClickListener(editListener);

        listView.setAdapter(adapter);

        // 初始化成员数据，有本地缓存时先显示缓存，延迟1秒再与服务器同步
        String userKey = getCurrentAccount();
        // The cache lives in the per-account preference store, so accounts keep separate member
        // lists. parseMembers runs synchronously here, which fills the list before showGuideMask
        // checks its size.
        String membersJson = PreferenceStore.getInstance(getApplicationContext(), userKey)
                .getString("members_json", null);
        if (!TextUtils.isEmpty(membersJson)) {
            parseMembers(membersJson);
            // 服务器同步更新
            handler.sendEmptyMessageDelayed(2002, 1000);
        } else {
            // 服务器同步更新
            handler.removeMessages(2002);
            handler.sendEmptyMessage(2002);
        }

        showGuideMask();

        // The SMS template is requested only while inviteSmsText is still null; the reply is
        // handled under 90220.
        if (null == inviteSmsText) {
            String token = getToken(userKey);
            String familyId = getFamilyId(userKey);
            familyApi.fetchFamilyInfo(getApplicationContext(), getHandler(), token,
                    familyId);
        }

        setTitle(R.string.family_member);

        // 注册回调
        smsReceiver.setListener(smsCallback);
        myMobile = getCurrentAccount();

        // 设置"+"按钮
        getRightButton().setBackgroundResource(R.drawable.selector_icon_add);
    }
}

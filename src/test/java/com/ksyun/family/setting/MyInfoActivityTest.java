/*
 * Robolectric tests of the screen that first asks for the user's appellation and family name, and
 * of the screen that later shows and edits them. Each test runs against the fake server that
 * ServerRule starts and signs an account into. The first test walks the add screen through its two
 * required-field prompts to a save. It then checks the member form that the save starts and passes
 * a result back through it. The second test walks the view, edit and save cycle, including a save
 * the server refuses. The open, click and text helpers come from SettingActivityTest, and type
 * fills an EditText by id.
 */
package com.ksyun.family.setting;

import static com.ksyun.family.setting.SettingActivityTest.click;
import static com.ksyun.family.setting.SettingActivityTest.open;
import static com.ksyun.family.setting.SettingActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ksyun.family.AccountStore;
import com.ksyun.family.MemberActivity;
import com.ksyun.family.R;
import com.ksyun.family.ServerRule;
import com.ksyun.family.transfer.ErrorMessages;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyInfoActivityTest {

    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Sets the final text at once, with no key events, so the screen sees only the finished value
     * when a button is clicked.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Both fields required (family name first), saved, then the member form, whose result is handed on. */
    @Test
    public void addMyInfoSavesAndOpensMemberForm() throws Exception {
        server.signUp("13800000001", "Tom");
        AddMyInfoActivity add = open(AddMyInfoActivity.class);
        // The first click with both fields empty must toast the family-name prompt, which shows
        // that the family name is checked first.
        click(add, R.id.add_member);
        assertEquals(add.getString(R.string.msg_input_family_name), ServerRule.toast());
        type(add, R.id.et_family_name, "Smiths");
        click(add, R.id.add_member);
        // With the family name filled in, the appellation is the only required field left, so the
        // prompt switches to it.
        assertEquals(add.getString(R.string.msg_input_my_appellation), ServerRule.toast());
        type(add, R.id.et_my_appellation, "Mama");
        click(add, R.id.add_member);
        // Only after both checks pass is the member form expected to start; the test takes that
        // started intent from ServerRule.
        Intent form = ServerRule.started();
        assertEquals(MemberActivity.class.getName(), form.getComponent().getClassName());
        // The save is expected in two places: in the local account store, and on the server, which
        // is queried with the stored token and family id for the family's member list.
        AccountStore store = new AccountStore(add);
        assertEquals("Mama", store.getAppellation());
        assertEquals("Smiths", store.getFamilyName());
        assertTrue(server.post("family/members", "token", store.getToken(), "familyId", store.getFamilyId()).toString().contains("TWFtYQ=="));
        // The member form's result carries extra_need_invite=true. The add screen is expected to
        // finish with RESULT_OK and pass that flag on in its own result intent.
        Intent member = new Intent().putExtra("extra_need_invite", true);
        shadowOf(add).receiveResult(form, Activity.RESULT_OK, member);
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertTrue(shadowOf(add).getResultIntent().getBooleanExtra("extra_need_invite", false));
    }

    /** Shows the stored info; edit, back unsaved; a refused save puts the stored info back; a good one shows and stores. */
    @Test
    public void myInfoEditsAndSaves() throws Exception {
        server.signUp("13800000001", "Tom");
        MyInfoActivity my = open(MyInfoActivity.class);
        // Right after sign-up, the screen is expected to show the appellation "Mum" and the family
        // name "Tom" before anything is edited.
        assertEquals("Mum", text(my, R.id.tv_my_appellation));
        assertEquals("Tom", text(my, R.id.tv_family_name));
        // btn_right switches to edit mode, which shows up as the appellation EditText becoming
        // visible.
        click(my, R.id.btn_right);
        assertEquals(View.VISIBLE, my.findViewById(R.id.et_my_appellation).getVisibility());
        type(my, R.id.et_my_appellation, "Mother");
        // Back while editing leaves edit mode instead of closing the screen. The activity keeps
        // running, the save button hides again, and the label still shows the stored "Mum", not
        // the typed "Mother".
        my.onBackPressed();
        assertFalse(my.isFinishing());
        assertEquals(View.GONE, my.findViewById(R.id.save).getVisibility());
        assertEquals("Mum", text(my, R.id.tv_my_appellation));

        click(my, R.id.btn_right);
        type(my, R.id.et_my_appellation, "");
        // An empty appellation is stopped with the same prompt that the add screen uses.
        click(my, R.id.save);
        assertEquals(my.getString(R.string.msg_input_my_appellation), ServerRule.toast());
        // "Mother of two" has 13 characters, over the server's 1-10 limit for appellations, so the
        // server refuses it with code 582. The toast must match the app's message for that code,
        // and it is awaited because the save runs asynchronously.
        type(my, R.id.et_my_appellation, "Mother of two");
        click(my, R.id.save);
        String tooLong = ErrorMessages.getErrorMessage(my, 582);
        ServerRule.await(() -> tooLong.equals(ServerRule.toast()));
        // After the refusal, the edit fields are expected to hold the stored values again; joining
        // the two texts checks both in one assert.
        assertEquals("Mum Tom", text(my, R.id.et_my_appellation) + " " + text(my, R.id.et_family_name));

        type(my, R.id.et_my_appellation, "Mother");
        type(my, R.id.et_family_name, "Smith");
        click(my, R.id.save);
        // The save button hiding marks a finished save. After that, the labels and the local
        // account store must all hold the new values.
        ServerRule.await(() -> my.findViewById(R.id.save).getVisibility() == View.GONE);
        assertEquals("Mother", text(my, R.id.tv_my_appellation));
        assertEquals("Smith", text(my, R.id.tv_family_name));
        assertEquals("Mother", new AccountStore(my).getAppellation());
        // Out of edit mode, back finishes the screen.
        my.onBackPressed();
        assertTrue(my.isFinishing());
    }
}

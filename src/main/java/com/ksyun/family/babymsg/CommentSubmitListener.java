/*
 * Submits a comment on the selected message. It checks the network and the text, closes the note
 * dialog, and sends the request through familyApi with results going to the activity's handler. It
 * then builds a local pendingComment and hides the keyboard.
 */
package com.ksyun.family.babymsg;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ksyun.family.R;
import com.ksyun.family.dialog.NoteSubmitCallback;

class CommentSubmitListener implements NoteSubmitCallback {
	final BabyMessageListActivity activity;

	CommentSubmitListener(BabyMessageListActivity a) {
		activity = a;
	}

	@Override
	public void onSubmit(String note, View sendBtn) {
		// When the network check fails, the note dialog stays open so the user can retry.
		if (!activity.checkNetwork(true)) {
			return;
		}
		// Null or empty text shows the toast and also leaves the dialog open.
		if (TextUtils.isEmpty(note)) {
			activity.showToast(R.string.msg_input_content);
			return;
		}
		activity.dismissDialog(BabyMessageListActivity.DIALOG_NOTE);
		// selectedMessage must already be set by the comment click; its last comment time is sent
		// as a string.
		activity.familyApi.addComment(activity.getApplicationContext(), 
				activity.getHandler(), activity.accountStore.getToken(),
				activity.accountStore.getFamilyId(), 
				String.valueOf(activity.selectedMessage.getMessageId()), 
				note, 
				String.valueOf(activity.selectedMessage.getLastCommentTime()));
		
		// pendingComment mirrors the submitted note locally: the user's member id, to the
		// message's author.
		activity.pendingComment = new Comment();
		activity.pendingComment.setText(note);
		activity.pendingComment.setRecipientAppellation(activity.selectedMessage.getMemberName());
		activity.pendingComment.setMemberId(activity.accountStore.getMemberId());
		// Uses the send button's window token, so the keyboard is hidden for the dialog's window.
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(sendBtn.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

}

/*
 * When the note dialog is submitted, sends the preview's photo and thumbnail files through the
 * activity's sendMessage and hides the soft keyboard using the given view's window. The submitted
 * text is not read here.
 */
package com.ksyun.family.babymsg;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ksyun.family.dialog.NoteSubmitCallback;

import java.io.File;

class KeyboardDoneListener implements NoteSubmitCallback {

	final BabyPhotoPreviewActivity activity;

	KeyboardDoneListener(BabyPhotoPreviewActivity act) {
		activity = act;
	}

	@Override
	public void onSubmit(String text, View view) {
		activity.sendMessage(new File(activity.photoPath), new File(activity.thumbPath));
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

}

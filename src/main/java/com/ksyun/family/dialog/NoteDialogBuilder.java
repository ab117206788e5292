/*
 * Builds a NoteDialog: create inflates dialog_note and wires its EditText to the text watcher, an
 * Enter-key listener and a send-button listener. It then sizes the window to full width at the
 * bottom with the soft keyboard kept visible. callback and submitted are package-visible because
 * both listeners read them through this builder, so submitted is shared by every dialog one
 * builder makes.
 */
package com.ksyun.family.dialog;

import android.content.Context;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.ksyun.family.R;

public class NoteDialogBuilder {
	private Context context;
	NoteSubmitCallback callback;
	/**
	 * Set by NoteKeyListener after the first Enter; nothing here resets it, so later Enter presses
	 * do not call back.
	 */
	boolean submitted = false;

	private TextWatcher textWatcher;

	private View sendButton;

	public NoteDialogBuilder(Context context, NoteSubmitCallback call) {
		this.context = context;
		this.callback = call;
	}

	public NoteDialog create() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.dialog_note, null);
		final EditText editText = (EditText) content.findViewById(R.id.et_note);
		editText.requestFocus();
		// The watcher must be set before create; later setTextWatcher calls do not reach dialogs
		// already built.
		editText.addTextChangedListener(textWatcher);
		editText.setOnKeyListener(new NoteKeyListener(this, editText));

		sendButton = content.findViewById(R.id.send);
		sendButton.setOnClickListener(new NoteSendListener(this, editText));

		NoteDialog dialog = new NoteDialog(context, R.style.Dialog);
		dialog.setContentView(content, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Injected after construction so that NoteDialog's setHint and setText can work.
		dialog.editText = editText;

		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		dialog.getWindow().setAttributes(lp);
		// set the dialog at the buttom of the screen
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(android.R.style.Animation_InputMethod);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		return dialog;
	}

	public NoteDialogBuilder setTextWatcher(TextWatcher textWatcher) {
		this.textWatcher = textWatcher;

		return this;
	}

}

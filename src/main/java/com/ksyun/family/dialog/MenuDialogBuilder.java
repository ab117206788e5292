/*
 * Collects the title, cancel text and cancel listener, then build inflates dialog_menu into a new
 * MenuDialog and applies them. The window is made full width, pinned to the bottom, animated like
 * an input method and cancelable by back or by an outside touch. Each build creates a fresh dialog
 * from the current fields.
 */
package com.ksyun.family.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListAdapter;

import com.ksyun.family.R;

public class MenuDialogBuilder {
	private Context context;
	private String title;
	private ListAdapter adapter;
	private String cancelText;
	private DialogInterface.OnClickListener cancelListener;
	private View customView;

	public MenuDialogBuilder(Context context) {
		this.context = context;
	}

	public MenuDialog build() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.dialog_menu, null);
		MenuDialog dialog = new MenuDialog(context, R.style.Dialog);
		// The content must be set before the setters below, since they find their views inside it.
		dialog.setContentView(content, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		dialog.setMenuTitle(title);
		dialog.setAdapter(adapter);
		dialog.setCancelButton(cancelText, cancelListener);
		// With customView null, setCustomView returns early and menu_content stays visible.
		dialog.setCustomView(customView);

		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		dialog.getWindow().setAttributes(lp);
		// set the dialog at the buttom of the screen
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(android.R.style.Animation_InputMethod);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		return dialog;
	}

	public MenuDialogBuilder setTitleRes(int res) {
		// String resources are resolved right away, so a bad id throws here rather than in build.
		this.title = context.getString(res);
		return this;
	}

	public MenuDialogBuilder setCancelButton(int res,
			DialogInterface.OnClickListener listener) {
		cancelListener = listener;
		cancelText = context.getString(res);
		return this;
	}

}

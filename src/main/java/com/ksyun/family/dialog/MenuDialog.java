/*
 * Bottom menu dialog whose views come from the layout that MenuDialogBuilder sets as its content
 * view. Every setter looks its view up with findViewById, so each one must run after
 * setContentView. The content area either keeps menu_content or swaps it for a single custom view.
 */
package com.ksyun.family.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ksyun.family.R;

public class MenuDialog extends Dialog {

	private View customView;

	public MenuDialog(Context context, int theme) {
		super(context, theme);
	}

	public View getCustomView() {
		return customView;
	}

	public void setCustomView(View view) {
		// A null view leaves menu_content showing and customView unchanged.
		if (view == null)
			return;

		findViewById(R.id.menu_content)
				.setVisibility(View.GONE);
		LinearLayout customRoot = (LinearLayout) findViewById(R.id.menu_custom);
		customRoot.setVisibility(View.VISIBLE);
		// Clearing first keeps at most one custom view in menu_custom when this is called again.
		customRoot.removeAllViews();
		customRoot.addView(view);
		this.customView = view;
	}

	public void setAdapter(ListAdapter adapter) {
		((GridView) findViewById(R.id.menu_grid_content)).setAdapter(adapter);
	}

	public void setOnItemClickListener(
			AdapterView.OnItemClickListener listener) {
		((GridView) findViewById(R.id.menu_grid_content))
				.setOnItemClickListener(listener);
	}

	public void setMenuTitle(String title) {
		TextView tv = (TextView) findViewById(R.id.menu_title);
		// A null or empty title hides the title view instead of showing blank text.
		if (!TextUtils.isEmpty(title)) {
			tv.setText(title);
		} else {
			tv.setVisibility(View.GONE);
		}
	}

	public void setCancelButton(String cancel, DialogInterface.OnClickListener listener) {

		Button cancelBtn = (Button) findViewById(R.id.menu_btn_cancel);
		// An empty label hides the button; a null listener still lets the button dismiss the
		// dialog.
		if (!TextUtils.isEmpty(cancel)) {
			cancelBtn.setText(cancel);
			cancelBtn.setOnClickListener(new MenuCancelListener(this, listener));
		} else {
			cancelBtn.setVisibility(View.GONE);
		}
	}

}

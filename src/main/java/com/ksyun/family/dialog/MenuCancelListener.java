/*
 * Cancel-button click handler for MenuDialog that closes the dialog and forwards a negative-button
 * event.
 */
package com.ksyun.family.dialog;

import android.content.DialogInterface;
import android.view.View;

class MenuCancelListener implements android.view.View.OnClickListener {

	final DialogInterface.OnClickListener listener;
	final MenuDialog owner;

	MenuCancelListener(MenuDialog owner, DialogInterface.OnClickListener listener) {
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// Dismisses first, then tells the optional listener, passing the dialog itself and
		// BUTTON_NEGATIVE as the button.
		owner.dismiss();
		if (listener != null) {
			listener.onClick(owner, DialogInterface.BUTTON_NEGATIVE);
		}
	}

}

/*
 * Hides the soft keyboard whenever the content view is touched, without consuming the touch.
 */
package com.ksyun.family;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.sybedor.android.log.LogUtil;

class TouchHideKeyboardListener implements View.OnTouchListener {
    final BasicActivity activity;
    TouchHideKeyboardListener(BasicActivity activity){
        this.activity = activity;
    }
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            // HIDE_NOT_ALWAYS leaves a keyboard shown with SHOW_FORCED open. Any exception is only
            // logged at debug level.
            activity.inputMethod.hideSoftInputFromWindow(
                    activity.contentView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            LogUtil.debug("BasicActivity", "",
                    e);
        }
        // Returning false leaves the event unconsumed, so normal click handling on the view still
        // runs.
        return false;
    }
}

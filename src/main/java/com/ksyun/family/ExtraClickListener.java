/*
 * Routes a click on the title bar's right button to BasicActivity.onExtraAction, which does
 * nothing unless a subclass overrides it.
 */
package com.ksyun.family;

import android.view.View;

class ExtraClickListener implements View.OnClickListener {
    final BasicActivity activity;
    ExtraClickListener(BasicActivity activity){
        this.activity = activity;
    }
     @Override
     public void onClick(View v) {
         activity.onExtraAction();
     }
 }

/*
 * Routes a click on the title bar's left button to BasicActivity.goBack, which finishes the
 * activity unless overridden.
 */
package com.ksyun.family;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
    final BasicActivity activity;
    FinishClickListener(BasicActivity activity){
        this.activity = activity;
    }
     @Override
     public void onClick(View v) {
         activity.goBack();
     }
 }

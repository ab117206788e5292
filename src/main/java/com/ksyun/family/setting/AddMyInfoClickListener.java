/*
 * On a tap, hides the mask view and opens AddMyInfoActivity for a result under request code 3003.
 */
package com.ksyun.family.setting;

import android.content.Intent;
import android.view.View;

import com.ksyun.family.R;

class AddMyInfoClickListener implements View.OnClickListener {
    final FamilyMembersActivity activity;

    AddMyInfoClickListener(FamilyMembersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        activity.maskView.setVisibility(View.GONE);

        Intent intent = new Intent(activity, AddMyInfoActivity.class);
        activity.startActivityForResult(intent, 3003);
        // Must follow startActivityForResult to replace the default transition with bottom_in and
        // hold.
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.hold);

    }

}

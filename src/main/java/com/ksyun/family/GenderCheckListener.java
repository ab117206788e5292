/*
 * Radio group listener that writes FamilyInitActivity.gender: 1 when the male button is checked, 0
 * for any other id, including -1 when the group is cleared.
 */
package com.ksyun.family;

import android.widget.RadioGroup;

class GenderCheckListener implements RadioGroup.OnCheckedChangeListener {
    final FamilyInitActivity activity;

    GenderCheckListener(FamilyInitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        if (i == R.id.male) {
            this.activity.gender = 1;
        } else {
            this.activity.gender = 0;
        }
    }
}

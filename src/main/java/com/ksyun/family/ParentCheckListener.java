/*
 * Radio group listener that sets FamilyInitActivity.role to ParentRole.FATHER when the father
 * button is checked, and to ParentRole.MATHER for any other id, including a cleared group.
 */
package com.ksyun.family;

import android.widget.RadioGroup;

class ParentCheckListener implements RadioGroup.OnCheckedChangeListener {
    final FamilyInitActivity activity;

    ParentCheckListener(FamilyInitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.father) {
            this.activity.role = ParentRole.FATHER;
        } else {
            this.activity.role = ParentRole.MATHER;
        }
    }
}

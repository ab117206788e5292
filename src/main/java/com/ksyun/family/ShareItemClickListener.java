/*
 * Handles a pick in the share menu. It dismisses the dialog, records the adapter item id in
 * selectedShareItem, and for ids 101 and 102 calls setWeixinFlag with true or false.
 */
package com.ksyun.family;

import android.view.View;
import android.widget.AdapterView;

class ShareItemClickListener implements AdapterView.OnItemClickListener {
    final BasicActivity activity;
    ShareItemClickListener(BasicActivity activity){
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        activity.dismissDialog(BasicActivity.SHARE_DIALOG);
        // Uses the item id, not the position, so the adapter's ids decide which branch runs.
        activity.selectedShareItem = (int) id;
        switch (activity.selectedShareItem) {
            case 101:
                activity.setWeixinFlag(true);
                break;
            case 102:
                activity.setWeixinFlag(false);
                break;
        }
    }
}

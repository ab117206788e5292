/*
 * Drives the member screen's refresh cycle. When online, message 2002 clears the activity's
 * members list and queries the server. The reply reaches the activity's onSuccess and ends in a
 * 2001 message, which calls notifyDataSetChanged on the adapter.
 */
package com.ksyun.family.setting;

import android.os.Handler;
import android.os.Message;

class FamilyMembersHandler extends Handler {
    final FamilyMembersActivity activity;

    FamilyMembersHandler(FamilyMembersActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 2002: {
                // Offline, nothing is cleared and no query is sent, so the list already shown
                // stays on screen.
                if (activity.checkNetwork(false)) {
                    activity.members.clear();
                    String userKey = activity.getCurrentAccount();
                    String token = activity.getToken(userKey);
                    String familyId = activity.getFamilyId(userKey);
                    activity.familyApi.queryMembers(activity.getApplicationContext(),
                            activity.getHandler(), token,
                            familyId);
                }
                break;
            }

            case 2001: {
                activity.adapter.notifyDataSetChanged();
                break;
            }

            default:
                break;
        }
    }
}

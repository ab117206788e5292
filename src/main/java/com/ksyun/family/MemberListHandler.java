/*
 * Handler that refreshes InviteMemberActivity's member adapter on message 2001 and ignores every
 * other message code.
 */
package com.ksyun.family;

import android.os.Handler;
import android.os.Message;

/**
 * The no-argument Handler constructor binds to the creating thread's Looper, so this must be built
 * on a thread that has one.
 */
class MemberListHandler extends Handler {
    final InviteMemberActivity activity;

    MemberListHandler(InviteMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 2001:
                activity.adapter.notifyDataSetChanged();
                break;
        }
    }
}

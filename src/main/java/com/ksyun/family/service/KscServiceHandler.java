/*
 * Sends messages on the KscService event looper to KscService: code 21000 delivers an event intent
 * to one SubService, code 21001 runs an action intent, and other codes go to the base Handler.
 */
package com.ksyun.family.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

class KscServiceHandler extends Handler {

    public KscServiceHandler(KscService service) {
        super(KscService.getEventLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 21000: {
                    SubService receiver = (SubService) msg.obj;
                    // The receiver travels in obj and the intent travels in the message data under
                    // this key.
                    Intent intent = msg.getData().getParcelable("KscService.INTENT");
                    KscService.handleEvent(service, receiver, intent);
                }
                break;
            case 21001: {
                    Intent intent = (Intent) msg.obj;
                    KscService.handleAction(service, intent);
                }
                // falls through
            default:
                super.handleMessage(msg);
                break;
        }
    }
    
    final KscService service;
}

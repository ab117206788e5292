/*
 * Dispatches network results posted to BasicActivity's handler. msg.obj carries the TaskResult,
 * and the bundle's "request_code" identifies the request. A what of 10000 goes to handleResult and
 * 10001 to handleApiResponse; other values are ignored.
 */
package com.ksyun.family;

import android.os.Handler;
import android.os.Message;

import com.ksyun.family.transfer.TaskResult;

class ResponseHandler extends Handler {
    final BasicActivity activity;
    ResponseHandler(BasicActivity activity){
        this.activity = activity;
    }
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        TaskResult result = (TaskResult) msg.obj;
        // getData() returns an empty bundle when none was set, so a missing code reads as 0.
        int requestCode = msg.getData().getInt("request_code");
        switch (msg.what) {
            case 10000:
                activity.handleResult(result, requestCode);
                break;
            case 10001:
                activity.handleApiResponse(result, requestCode);
                break;
        }
    }
}

/*
 * Logger for the push SDK that sends both message forms to logcat at debug level under the MI_PUSH
 * tag.
 */
package com.ksyun.family;

import android.util.Log;

final class PushLogger implements com.xiaomi.c.a.d.a_2 {
    @Override
    public void a(String paramString) {
        Log.d("MI_PUSH", paramString);
    }

    @Override
    public void a(String paramString, Throwable throwable) {
        Log.d("MI_PUSH", paramString, throwable);
    }
}

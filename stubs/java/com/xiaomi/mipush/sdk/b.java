/*
 * Stand-in for an obfuscated class of the push SDK the app was built against (that SDK and its
 * service can't be had). Registration hands the callback a new random registration id, the same
 * one for the life of the process; alias and topic calls are kept and change nothing visible.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.UUID;

public class b {

    private static String registrationId;

    /** Registers the app and hands the callback its registration id. */
    public static void a(Context context, String appId, String appKey, c callback) {
        String id;
        synchronized (b.class) {
            if (registrationId == null) {
                registrationId = UUID.randomUUID().toString().replace("-", "");
            }
            id = registrationId;
        }
        if (callback != null) {
            callback.a(0L, null, id);
        }
    }

    /** Sets an alias. */
    public static void a(Context context, String alias, String category) {
    }

    /** Subscribes to a topic. */
    public static void b(Context context, String topic, String category) {
    }
}

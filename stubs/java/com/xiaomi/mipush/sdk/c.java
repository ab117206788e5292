/*
 * Stand-in for an obfuscated class of the push SDK the app was built against (that SDK can't be
 * had): the callback the app hands to registration. The members are the ones the app overrides.
 */
package com.xiaomi.mipush.sdk;

import java.util.List;

public abstract class c {

    /** Registration result; the last argument is the registration id. */
    public abstract void a(long resultCode, String resultInfo, String regId);

    /** Result of a command. */
    public abstract void a(String resultInfo, long msgCode, String message, List list);

    /** Subscribe result. */
    public abstract void b(long resultCode, String resultInfo, String response);

    /** Unsubscribe result. */
    public abstract void c(long resultCode, String resultInfo, String response);

    /** A pushed message. */
    public abstract void a(String title, String description, String payload, boolean notified);
}

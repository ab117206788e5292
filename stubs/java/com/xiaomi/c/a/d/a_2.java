/*
 * Stand-in for an obfuscated interface of the push SDK the app was built against (that SDK can't
 * be had): a logger the app implements.
 */
package com.xiaomi.c.a.d;

public interface a_2 {

    void a(String message);

    void a(String message, Throwable throwable);
}

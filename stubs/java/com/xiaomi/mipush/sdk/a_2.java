/*
 * Stand-in for an obfuscated class of the push SDK the app was built against (that SDK can't be
 * had). a() is a setup call made before the application starts; there is nothing to set up here.
 */
package com.xiaomi.mipush.sdk;

public class a_2 {

    public static void a() {
    }
}

/*
 * Stand-in for an obfuscated class of the HTTP client library the app was built against (that
 * code can't be had): a PUT request.
 */
package org.apache.http.client.b;

public class f extends k {

    public f(String url) {
        super("PUT", url);
    }
}

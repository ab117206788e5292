/*
 * Stand-in for an obfuscated class of the HTTP client library the app was built against (that
 * code can't be had): a GET request.
 */
package org.apache.http.client.b;

public class c extends k {

    public c(String url) {
        super("GET", url);
    }
}

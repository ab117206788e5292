/*
 * Stand-in for an obfuscated class of the HTTP client library the app was built against (that
 * code can't be had): a response's status line. b() is the status code.
 */
package org.apache.http;

public class s {

    private final int statusCode;

    public s(int statusCode) {
        this.statusCode = statusCode;
    }

    public int b() {
        return statusCode;
    }
}

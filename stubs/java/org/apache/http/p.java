/*
 * Stand-in for an obfuscated class of the HTTP client library the app was built against (that
 * code can't be had): the response. a() is its status line, b() its entity.
 */
package org.apache.http;

public class p {

    private final s statusLine;
    private final org.apache.http.a.h entity;

    public p(s statusLine, org.apache.http.a.h entity) {
        this.statusLine = statusLine;
        this.entity = entity;
    }

    public s a() {
        return statusLine;
    }

    public org.apache.http.a.h b() {
        return entity;
    }
}

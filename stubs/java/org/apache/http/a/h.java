/*
 * Stand-in for an obfuscated class of the HTTP client library the app was built against (that
 * code can't be had): an entity read from a stream, used both as a request body and as a
 * response body. e() is the content, d() its length (-1 when unknown).
 */
package org.apache.http.a;

import java.io.InputStream;

public class h {

    private final InputStream content;
    private final long length;

    public h(InputStream content, long length) {
        this.content = content;
        this.length = length;
    }

    public InputStream e() {
        return content;
    }

    public long d() {
        return length;
    }
}

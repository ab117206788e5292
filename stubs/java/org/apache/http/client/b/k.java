/*
 * Stand-in for an obfuscated class of the HTTP client library the app was built against (that
 * code can't be had): a request with a method, a URL, headers and an optional entity.
 */
package org.apache.http.client.b;

import java.util.ArrayList;
import java.util.List;

public class k {

    private final String method;
    private final String url;
    private final List<String[]> headers = new ArrayList<String[]>();
    private org.apache.http.a.h entity;

    public k(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    /** Adds a header; the same name may be added more than once. */
    public void a(String name, String value) {
        headers.add(new String[]{name, value});
    }

    public List<String[]> getHeaders() {
        return headers;
    }

    /** Sets the request body. */
    public void a(org.apache.http.a.h entity) {
        this.entity = entity;
    }

    public org.apache.http.a.h getEntity() {
        return entity;
    }
}

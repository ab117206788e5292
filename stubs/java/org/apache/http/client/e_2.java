/*
 * Stand-in for an obfuscated interface of the HTTP client library the app was built against (that
 * code can't be had): the client. a(request) executes a request and returns the response.
 */
package org.apache.http.client;

import java.io.IOException;

import org.apache.http.client.b.k;
import org.apache.http.p;

public interface e_2 {

    p a(k request) throws IOException;
}

/*
 * Stand-in for an obfuscated class of the HTTP client library the app was built against (that
 * code can't be had): the default client. a(request) executes the request over
 * java.net.HttpURLConnection. A connect that times out throws ConnectTimeoutException; a status
 * of 400 or more hands back the error body as the entity.
 */
package org.apache.http.impl.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.client.b.k;
import org.apache.http.client.e_2;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.p;
import org.apache.http.s;

public class h implements e_2 {

    private static final int CONNECT_TIMEOUT = 20000;

    @Override
    public p a(k request) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        conn.setRequestMethod(request.getMethod());
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        for (String[] header : request.getHeaders()) {
            conn.addRequestProperty(header[0], header[1]);
        }
        org.apache.http.a.h entity = request.getEntity();
        if (entity != null) {
            conn.setDoOutput(true);
            if (entity.d() >= 0) {
                conn.setFixedLengthStreamingMode(entity.d());
            } else {
                conn.setChunkedStreamingMode(0);
            }
        }
        try {
            conn.connect();
        } catch (SocketTimeoutException e) {
            throw new ConnectTimeoutException(e.getMessage());
        }
        if (entity != null) {
            OutputStream out = conn.getOutputStream();
            try {
                InputStream in = entity.e();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
            }
        }
        int status = conn.getResponseCode();
        InputStream content = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        return new p(new s(status), new org.apache.http.a.h(content, conn.getContentLengthLong()));
    }
}

/*
 * Builds a URL-encoded form body from a list of name/value pairs followed by a map's entries,
 * POSTs it with a new DefaultHttpClient, and returns the raw HttpResponse; callers pass that
 * response to readResponse to get its body as text. Both loops go through appendField, so pairs
 * and map entries get the same escaping and the same '&' separators.
 */
package com.ksyun.family.transfer;

import android.util.Pair;

import com.ksyun.family.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends the API's form posts and reads their replies.
 */
public class HttpHelper {

    /**
     * POSTs params (Pairs of name and value) and every extra entry as an
     * application/x-www-form-urlencoded UTF-8 body.
     */
    public HttpResponse post(String url, Map<String, String> extra, List params) throws IOException {
        StringBuilder body = new StringBuilder();
        if (params != null) {
            for (Object param : params) {
                // Unchecked cast: every element of params must be a Pair of strings, or a
                // ClassCastException is thrown before anything is sent.
                Pair<String, String> pair = (Pair<String, String>) param;
                appendField(body, pair.first, pair.second);
            }
        }
        if (extra != null) {
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                appendField(body, entry.getKey(), entry.getValue());
            }
        }
        byte[] content = body.toString().getBytes("UTF-8");
        HttpPost request = new HttpPost(url);
        request.addHeader("content-type", "application/x-www-form-urlencoded; charset=UTF-8");
        // The entity is given the exact byte count of the encoded body, so the request carries a
        // fixed Content-Length.
        request.setEntity(new InputStreamEntity(new ByteArrayInputStream(content), content.length));
        return new DefaultHttpClient().execute(request);
    }

    private static void appendField(StringBuilder body, String name, String value) throws IOException {
        // The '&' goes before every field but the first: pairs (a,"1") and (b,null) give "a=1&b=".
        if (body.length() > 0) {
            body.append('&');
        }
        body.append(URLEncoder.encode(name, "UTF-8")).append('=');
        // A null value still writes "name=" with nothing after it; a null name makes
        // URLEncoder.encode throw.
        if (value != null) {
            body.append(URLEncoder.encode(value, "UTF-8"));
        }
    }

    /**
     * The response body as UTF-8 text, or null when there is none.
     */
    public String readResponse(HttpResponse response) throws IOException {
        return StreamUtils.readStreamToString(response.getEntity().getContent());
    }
}

/*
 * Posts a parameter list to a URL through HttpHelper and hands the outcome to a Handler. Before
 * every request, performRequest adds client-description fields (OS tag, OS version, app version
 * name and channel) to extraParams. Any HTTP response, whatever its status, is sent as message
 * 10001 with the status code and raw body. Only after that does handleResponse call reportSuccess,
 * and only for a 200 whose JSON "result" is "ok". Exceptions are sent as message 10000 marked
 * APP_ERROR, and a connect timeout additionally carries code 10002, which ErrorMessages maps to a
 * timeout text.
 */
package com.ksyun.family.transfer;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

public class HttpTask extends ReportTask {


    private String url;
    private Map extraParams;
    private List params;
    private HttpHelper httpHelper;
    private AppInfo appInfo;

    public HttpTask(Context context, String url, List params, Handler handler, int taskId) {
        // Passes null extraParams; performRequest creates the map on first use.
        this(context, url, params,handler, taskId, null);

    }
    public HttpTask(Context context, String url, List params, Handler handler, int taskId, Map extraParams) {
        super(context, handler, taskId);
        this.url = url;
        this.params = params;
        this.extraParams = extraParams;
        httpHelper = new HttpHelper();
        appInfo = AppInfo.getInstance(this.context);
    }

    /**
     * Bodies that are not JSON, or lack "result", are only logged, since the handler has already
     * received the response by the time this runs.
     */
    private void handleResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if ("ok".equals(json.getString("result"))) {
                reportSuccess(url);
            }
        } catch (Throwable e) {
            Log.i("KscHttpTask", "report", e);
        }
    }

    @Override
    protected void performRequest() {
        final TaskResult taskResult = new TaskResult();
        try {
            // A caller-supplied map is modified in place, and any keys of the same name are
            // overwritten.
            if (null == extraParams) {
                extraParams = new HashMap();
            }
            extraParams.put("yos", "and");
            extraParams.put("yov", String.valueOf(appInfo.osVersion));
            extraParams.put("yav", appInfo.versionName);
            extraParams.put("ycc", String.valueOf(appInfo.channel));

            HttpResponse res = httpHelper.post(url, extraParams, params);
            String responseBody = httpHelper.readResponse(res);
            taskResult.setCode(res.getStatusLine().getStatusCode());
            taskResult.setData(responseBody);
            // Sent before checking the status, so non-200 responses also arrive as 10001, with the
            // status in code.
            sendResult(10001, taskResult, handler);
            if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                handleResponse(responseBody);
            }
        } catch (ConnectTimeoutException e) {
            taskResult.setCode(10002);
            taskResult.setError(e);
            taskResult.setErrorType(ErrorType.APP_ERROR);
            sendResult(10000, taskResult, handler);
        } catch (Throwable e) {
            taskResult.setError(e);
            taskResult.setErrorType(ErrorType.APP_ERROR);
            sendResult(10000, taskResult, handler);
        }
    }

}

package com.ksyun.family.transfer;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ksyun.family.FamilyApplication;
import com.ksyun.family.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class UploadTask extends ReportTask {

    private String resource;
    private String contentType;
    private File file;
    private FamilyApi signatureProvider;
    private String date;
    private String objectKey;
    private String bucket;
    /**
     * Holds the same value that is also passed to super.
     */
    private int taskId;
    private FamilyApplication application;

    private HttpHelper httpHelper;

    public UploadTask(FamilyApplication application, Context context, String objectKey, File localFile, String resource, String date, String contentType, String targetBucket, Handler handler, int taskId) {
        super(context, handler, taskId);
        this.objectKey = objectKey;
        this.file = localFile;
        this.resource = resource;
        this.date = date;
        this.contentType = contentType;
        this.bucket = targetBucket;
        httpHelper = new HttpHelper();
        this.application = application;
        this.signatureProvider = FamilyApi.getInstance(this.context, this.application);
        this.taskId = taskId;

    }

    @Override
    protected void performRequest() {
        final TaskResult taskResult = new TaskResult();
        // The same taskResult is handed to requestSignature and later sent, so the signature step
        // and the upload share one result object.
        UploadSignature signature = signatureProvider.requestSignature(taskResult, objectKey, contentType, date, "PUT", resource, bucket);
        // An empty signature string counts as missing and goes to the failure branch.
        if (signature != null && !TextUtils.isEmpty(signature.getSignature())) {
            final String sign = signature.getSignature();
            String host = signature.getHost();
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response;
            InputStream is = null;
            try {
                // The URL and date header use the key and date returned with the signature, not
                // the constructor's objectKey and date.
                HttpPut request = new HttpPut("http://" + host + "/" + signature
                        .getObjectKey());
                request.addHeader("content-type", contentType);
                request.addHeader("authorization", sign);
                request.addHeader("date", signature.getDate());
                request.addHeader("x-kss-acl", "private");
                Log.d("KscUploadTask", file.getAbsolutePath() + " " + file.length() / 1024);
                is = new FileInputStream(file);
                // Streams the file with its declared length instead of reading it into memory.
                InputStreamEntity httpEntity = new InputStreamEntity(is, file.length());
                request.setEntity(httpEntity);

                response = httpClient.execute(request);
                // Set before branching so both the success and failure messages carry the HTTP
                // status.
                taskResult.setCode(response.getStatusLine().getStatusCode());
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // Built in the same {"result":"ok", "data":...} shape that HttpTask checks
                    // for.
                    JSONObject json = new JSONObject();
                    json.put("result", "ok");
                    JSONObject data = new JSONObject();
                    data.put("object", signature.getObjectKey());
                    data.put("content-type", contentType);
                    json.put("data", data);
                    taskResult.setData(json.toString());
                    sendResult(10001, taskResult, handler);
                    reportSuccess("uploadFile");
                } else {
                    if (response.getEntity().getContent() != null) {
                        // The server's error body becomes the exception message, so handlers can
                        // show or log it.
                        String error = StreamUtils.readStreamToString(response.getEntity().getContent());
                        taskResult.setError(new RuntimeException(error));
                    }
                    taskResult.setShowError(true);
                    sendResult(10000, taskResult, handler);
                }
            } catch (Throwable e) {
                Log.e("KscUploadTask", "upload file error ", e);
                taskResult.setError(e);
                taskResult.setShowError(true);
                sendResult(10000, taskResult, handler);
            } finally {
                // Only the file stream is closed here.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Code stays 0 unless requestSignature set it.
            taskResult.setError(new RuntimeException("signature is null"));
            sendResult(10000, taskResult, handler);
        }

    }


}

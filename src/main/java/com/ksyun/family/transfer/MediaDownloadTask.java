/*
 * Downloads the media attached to a BabyMessage from object storage and saves it under
 * saveDir/fileName. The constructor pulls host, objectName, date and signatureValue from the
 * message's video-parameter JSON. It also decides once whether another download of the same file
 * looks active, judging by its ".temp" file. performRequest then either just logs or sends a
 * signed GET and streams the body into the temp file, reporting progress per chunk. On completion
 * it renames the temp file and calls onComplete. Success reaches only the listener and sends no
 * handler message. Every failure, including a non-200 status, reaches only the handler as message
 * 10000 with APP_ERROR.
 */
package com.ksyun.family.transfer;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ksyun.family.babymsg.BabyMessage;
import com.ksyun.family.util.JsonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaDownloadTask extends ReportTask {

    private DownloadProgressListener listener;
    private String saveDir;
    private String fileName;
    private String objectName;
    private String date;
    private String signature;
    private String host;
    private String contentType;
    private BabyMessage babyMessage;
    /**
     * Fixed at construction; performRequest does nothing but log while it is true.
     */
    private boolean downloading = false;

    public MediaDownloadTask(Context context, Handler handler, int taskId, BabyMessage babyMessage, String saveDir, String fileName, String contentType, DownloadProgressListener listener) {
        super(context, handler, taskId);
        this.babyMessage = babyMessage;
        this.saveDir = saveDir;
        this.fileName = fileName;
        this.contentType = contentType;
        this.listener = listener;
        // A temp file touched within the last three minutes means another download is still running
        File tempFile = new File(saveDir + File.separator + fileName + ".temp");
        // lastModified returns 0 for a missing file, which the time > 0 test excludes. A temp file
        // written 60000 ms ago gives 60000 + 180000 > 0, so the task counts as busy; one written
        // 200000 ms ago does not.
        long time = tempFile.lastModified();
        long now = System.currentTimeMillis();
        if (tempFile.exists() && time > 0 && time + 180000 > now) {
            downloading = true;
        } else {
            downloading = false;
        }
        // With no video parameters, or JSON that fails to parse, host, objectName, date and
        // signature stay null.
        if(null != babyMessage && !TextUtils.isEmpty(babyMessage.getVideoParam())){
            try {
                JSONObject json = new JSONObject(babyMessage.getVideoParam());
                host = JsonUtils.optString(json, "host");
                objectName = JsonUtils.optString(json, "objectName");
                date = JsonUtils.optString(json, "date");
                signature = JsonUtils.optString(json, "signatureValue");
            } catch (JSONException e) {
                Log.e("KscMediaDownloadTask", "", e);
            }
        }


    }

    @Override
    protected void performRequest() {
        InputStream is = null;
        FileOutputStream fs = null;
        int totalLength = 0;
        if (downloading) {
            Log.d("KscMediaDownloadTask", fileName + " downloading");
        } else {
            File tempFile = new File(saveDir + File.separator + fileName + ".temp");

            final File file = new File(saveDir + File.separator + fileName);
            // objectName is appended straight after host with no separator, whereas UploadTask
            // inserts "/" itself.
            String url = "http://" + host + objectName;
            HttpResponse response;
            try {
                HttpClient client = new DefaultHttpClient();

                HttpGet get = new HttpGet(url);

                // The authorization value is the stored signature and is sent unchanged, together
                // with the stored date and the given content type.
                get.addHeader("content-type", contentType);
                get.addHeader("date", date);
                get.addHeader("authorization", signature);
                response = client.execute(get);

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    is = response.getEntity().getContent();
                    fs = new FileOutputStream(tempFile);

                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = is.read(buffer, 0, 1024)) != -1) {
                        fs.write(buffer, 0, len);
                        totalLength += len;
                        if (listener != null) {
                            // getContentLength can be negative when the length is unknown, so
                            // listeners must not assume total is positive.
                            listener.onProgress(totalLength, response.getEntity().getContentLength());
                        }
                    }
                    fs.flush();
                    tempFile.renameTo(file);
                    if (listener != null) {
                        listener.onComplete(file);
                    }
                } else {
                    // Throwing routes a bad status through the same catch as network errors, so
                    // the handler receives one message type for both.
                    throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
                }

            } catch (Throwable e1) {
                e1.printStackTrace();
                TaskResult failure = new TaskResult();
                failure.setError(e1);
                failure.setErrorType(ErrorType.APP_ERROR);
                sendResult(10000, failure, handler);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                if (fs != null) {
                    try {
                        fs.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                // Deleting the temp file also removes the marker the constructor checks, so after
                // a failure a new task can retry at once instead of waiting three minutes.
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete();
                }


            }

        }
    }


}

/*
 * Fetches a URL with a plain HTTP GET and saves the body as fileName inside saveDir, optionally
 * decoding it into the shared bitmap cache. The constructor prepares the directory, and
 * performRequest does the whole transfer synchronously. Bytes go first into a ".temp" sibling,
 * which is renamed to the final name once fully written. The listener hears exactly one outcome
 * per completed request: the absolute path on success, or the original URL on a non-200 status or
 * any thrown error. The finally block closes both streams and removes any leftover temp file.
 */
package com.ksyun.family.transfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.ksyun.family.babymsg.BabyMessage;
import com.ksyun.family.util.BitmapLoader;
import com.ksyun.family.util.BitmapLruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadTask extends ReportTask {

    private DownloadListener listener;
    private String token;
    private String fileName;
    private String saveDir;
    private String url;
    private boolean cacheAsImage;

    public DownloadTask(Context context, Handler handler, int taskId, String token, String fileName, String saveDir, String url, DownloadListener listener, boolean cacheAsImage) {
        super(context, handler, taskId);
        this.token = token;
        this.fileName = fileName;
        this.saveDir = saveDir;
        File f = new File(saveDir);
        if (f.exists() || !f.isDirectory()) {
            f.mkdirs();
        }
        this.listener = listener;
        this.url = url;
        this.showError = false;
        this.cacheAsImage = cacheAsImage;
    }

    @Override
    protected void performRequest() {
        InputStream is = null;
        FileOutputStream fs = null;

        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(token)) {
            Log.d("KscDownloadTask", "can not download fileName" + fileName + ",token=" + token);
        }
        // Declared outside the try so the finally block can still reach it; after a successful
        // rename it no longer exists, so only partial downloads get deleted there.
        File tempFile = new File(saveDir + File.separator + fileName + ".temp");
        try {
            final File file = new File(saveDir + File.separator + fileName);

            DefaultHttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);
            HttpResponse response = client.execute(get);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                is = response.getEntity().getContent();

                fs = new FileOutputStream(tempFile);
                byte[] buffer = new byte[1024];
                int len = 0;
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((len = is.read(buffer, 0, 1024)) != -1) {
                    fs.write(buffer, 0, len);
                }
                fs.flush();
                // Renaming only after flush means the final name never holds a half-written body.
                tempFile.renameTo(file);
                if (listener != null) {
                    // Caching runs only when a listener is set. The key is the URL's md5 without
                    // its access key, so different signed URLs for one image share a cache entry,
                    // and decoding is skipped when that entry already exists.
                    if (cacheAsImage) {
                        BitmapLruCache cacheHelper = BitmapLruCache.getInstance();
                        String md5 = BabyMessage.md5WithoutAccessKey(url);
                        if (!TextUtils.isEmpty(md5) && cacheHelper.getBitmap(md5) == null) {
                            BitmapLoader loader = new BitmapLoader(context);
                            Bitmap bitmap = loader.decodeSampled(file, -1, -1, ImageView.ScaleType.CENTER);
                            cacheHelper.putBitmap(md5, bitmap);
                        }
                    }

                    listener.onDownloadSuccess(file.getAbsolutePath());
                }
            } else if (listener != null) {
                listener.onDownloadFailure(url);
            }
        } catch (Throwable e1) {
            e1.printStackTrace();
            if (listener != null) {
                listener.onDownloadFailure(url);
            }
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
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }


}

/*
 * Callback that MediaDownloadTask feeds with running byte counts while copying and then the
 * finished file.
 */
package com.ksyun.family.transfer;

import java.io.File;

public interface DownloadProgressListener {

    void onProgress(long progress, long total);
    void onComplete(File file);
}

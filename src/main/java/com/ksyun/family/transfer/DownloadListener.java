/*
 * Callback pair a download task uses to report the saved file's absolute path or the URL that
 * failed.
 */
package com.ksyun.family.transfer;

public interface DownloadListener {

	void onDownloadSuccess(String path);
	void onDownloadFailure(String url);
	
}

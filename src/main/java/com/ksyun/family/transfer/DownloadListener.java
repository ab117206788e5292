package com.ksyun.family.transfer;

public interface DownloadListener {

	void onDownloadSuccess(String key);
	void onDownloadFailure(String key);
	
}

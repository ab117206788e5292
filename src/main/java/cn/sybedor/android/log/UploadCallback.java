/*
 * Receives the outcome of an upload and the zip file name, which is empty when no zip was made.
 */
package cn.sybedor.android.log;

public interface UploadCallback {
	
	void onUploadResult(boolean succed, String file);
}

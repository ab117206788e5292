package com.ksyun.family.builder;

/**
 * Told by ImageLoader, on the main thread, when an image it was asked for has been fetched.
 * key is the url that was passed in.
 */
public interface StateCallback {

	void onStateChanged(String key, String state, boolean isEncrypted);
}

package com.ksyun.family.builder;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.sybedor.android.log.LogUtil;
import cn.sybedor.android.utils.Md5Utils;

import com.ksyun.family.babymsg.BabyMessage;
import com.ksyun.family.util.BitmapLoader;
import com.ksyun.family.util.BitmapLruCache;
import com.ksyun.family.util.FamilyDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The image loader. A bitmap is looked up in memory (BitmapLruCache), then in its file under
 * FamilyDirs.getStorageDir(), and is downloaded over HTTP into that file when both miss. The file
 * is named by BabyMessage.md5WithoutAccessKey(url), the md5 of the url cut before "&KSSAccessKeyId=",
 * so the screens that read the stored images find it; a url without that marker is named by the
 * md5 of the whole url.
 */
public class ImageLoader {

	private static final String STATE_LOADED = "loaded";

	private final BitmapLoader decoder;
	private final BitmapLruCache memoryCache;
	private final Handler mainHandler;
	private final ExecutorService downloader;

	/**
	 * Urls being downloaded, with the callbacks that wait for them, so a url that is asked for
	 * again meanwhile is not fetched twice.
	 */
	private final Map<String, List<StateCallback>> pending = new HashMap<String, List<StateCallback>>();

	public ImageLoader(Context context) {
		decoder = new BitmapLoader(context);
		memoryCache = BitmapLruCache.getInstance();
		mainHandler = new Handler(Looper.getMainLooper());
		downloader = Executors.newFixedThreadPool(3, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "ImageLoader");
				t.setDaemon(true);
				return t;
			}
		});
	}

	/**
	 * Memory and disk only: nothing is downloaded and no callback is made. Returns null when the
	 * image is not stored yet.
	 */
	public Bitmap loadThumbnail(String url, int width, int height, ImageView.ScaleType scaleType) {
		if (TextUtils.isEmpty(url))
			return null;
		return loadStored(getFile(url, null), width, height, scaleType);
	}

	/**
	 * Returns the stored bitmap, or defaultBitmap while the image is downloaded in the background.
	 * When the download is done, callback is told on the main thread with the url as its key.
	 * fileName, when given, replaces the md5 name of the stored file.
	 */
	public Bitmap loadThumbnail(String url, int width, int height, ImageView.ScaleType scaleType,
			Bitmap defaultBitmap, String fileName, StateCallback callback) {
		if (TextUtils.isEmpty(url))
			return defaultBitmap;
		File file = getFile(url, fileName);
		Bitmap bitmap = loadStored(file, width, height, scaleType);
		if (bitmap != null)
			return bitmap;
		download(url, file, width, height, scaleType, callback);
		return defaultBitmap;
	}

	/**
	 * Like loadThumbnail, but a missing image is downloaded on the calling thread, which must not
	 * be the main thread. The file is on disk when this returns, unless the download failed.
	 */
	public Bitmap loadImage(String url, int width, int height, ImageView.ScaleType scaleType,
			Bitmap defaultBitmap, String fileName, StateCallback callback) {
		if (TextUtils.isEmpty(url))
			return defaultBitmap;
		File file = getFile(url, fileName);
		Bitmap bitmap = loadStored(file, width, height, scaleType);
		if (bitmap == null && fetch(url, file)) {
			bitmap = loadStored(file, width, height, scaleType);
			notifyLoaded(url, callback == null ? null : Collections.singletonList(callback));
		}
		return bitmap != null ? bitmap : defaultBitmap;
	}

	private File getFile(String url, String fileName) {
		String name = fileName;
		if (TextUtils.isEmpty(name))
			name = BabyMessage.md5WithoutAccessKey(url);
		if (name == null)
			name = Md5Utils.getMd5(url);
		return new File(FamilyDirs.getStorageDir() + name);
	}

	/**
	 * The memory cache holds one bitmap per file and size, since the same image is shown at
	 * several sizes.
	 */
	private Bitmap loadStored(File file, int width, int height, ImageView.ScaleType scaleType) {
		String key = file.getName() + "_" + width + "x" + height;
		Bitmap bitmap = memoryCache.getBitmap(key);
		if (bitmap == null && file.isFile()) {
			bitmap = decoder.decodeSampled(file, width, height, scaleType);
			memoryCache.putBitmap(key, bitmap);
		}
		return bitmap;
	}

	private void download(final String url, final File file, final int width, final int height,
			final ImageView.ScaleType scaleType, StateCallback callback) {
		synchronized (pending) {
			List<StateCallback> callbacks = pending.get(url);
			boolean running = callbacks != null;
			if (!running) {
				callbacks = new ArrayList<StateCallback>();
				pending.put(url, callbacks);
			}
			if (callback != null && !callbacks.contains(callback))
				callbacks.add(callback);
			if (running)
				return;
		}
		downloader.execute(new Runnable() {
			@Override
			public void run() {
				boolean loaded = fetch(url, file);
				// Decoded here, so the callback's reload finds the bitmap in memory.
				if (loaded)
					loadStored(file, width, height, scaleType);
				List<StateCallback> callbacks;
				synchronized (pending) {
					callbacks = pending.remove(url);
				}
				if (loaded)
					notifyLoaded(url, callbacks);
			}
		});
	}

	private void notifyLoaded(final String url, final List<StateCallback> callbacks) {
		if (callbacks == null || callbacks.isEmpty())
			return;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (StateCallback callback : callbacks) {
					callback.onStateChanged(url, STATE_LOADED, false);
				}
			}
		});
	}

	/**
	 * GETs url into a temporary file and renames it to file once complete, so a reader never sees
	 * half an image. Returns false on any error or a status other than 200.
	 */
	private boolean fetch(String url, File file) {
		File tempFile = new File(file.getPath() + ".temp");
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			file.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogUtil.info("ImageLoader", url + " answered " + conn.getResponseCode());
				return false;
			}
			is = conn.getInputStream();
			fos = new FileOutputStream(tempFile);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.close();
			fos = null;
			return tempFile.renameTo(file);
		} catch (Exception e) {
			LogUtil.info("ImageLoader", url, e);
			return false;
		} finally {
			try {
				if (fos != null)
					fos.close();
				if (is != null)
					is.close();
			} catch (Exception ignore) {
			}
			if (conn != null)
				conn.disconnect();
			tempFile.delete();
		}
	}
}

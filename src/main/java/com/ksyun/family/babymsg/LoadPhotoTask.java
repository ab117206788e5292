/*
 * Decodes the image at a path off the main thread into the shared cachedBitmap, rotates it to its
 * EXIF orientation, and writes it back over the source as a JPEG. Before decoding it posts 1003 so
 * previewHandler shows the progress dialog, then posts 1001 to display the bitmap and close the
 * dialog. Empty paths and files that are not images are skipped.
 */
package com.ksyun.family.babymsg;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.ksyun.family.camera.CameraUtil;
import com.ksyun.family.camera.PhotoUtil;
import com.ksyun.family.util.MediaUtils;

import java.io.File;

public class LoadPhotoTask extends AsyncTask<Void, Void, Void> {

	final BabyPhotoPreviewActivity activity;
	private String path;

	LoadPhotoTask(BabyPhotoPreviewActivity act, String path) {
		activity = act;
		this.path = path;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (TextUtils.isEmpty(path))
			return null;
		File file = new File(path);
		if (!MediaUtils.isImageFile(file))
			return null;
		int times = 3;
		// The loop starts at 1, so there are at most two attempts. A failure recycles the shared
		// bitmap and, on out of memory, requests a garbage collection before retrying.
		for (int i = 1; i < times; i++) {
			try {
				activity.previewHandler.sendEmptyMessage(1003);
				activity.recycleBitmap(BabyPhotoPreviewActivity.cachedBitmap);
				BabyPhotoPreviewActivity.cachedBitmap = activity.decodeSampledBitmap(new File(path));

				int rotation = PhotoUtil.getExifRotation(path);
				if (rotation != 0) {
					Bitmap newBitmap = null;
					try {
						newBitmap = CameraUtil.rotateBitmap(BabyPhotoPreviewActivity.cachedBitmap, rotation);
					} catch (Throwable e) {
						e.printStackTrace();
					}

					// If rotation fails or yields nothing usable, the unrotated bitmap stays in
					// place.
					if (newBitmap != null && !newBitmap.isRecycled()) {
						BabyPhotoPreviewActivity.cachedBitmap = newBitmap;
					}
				}

				activity.previewHandler.sendEmptyMessage(1001);
				activity.saveBitmap(activity.tempPath, BabyPhotoPreviewActivity.cachedBitmap);
				// The re-encoded file replaces the source only if saving actually produced it, so
				// the file on disk matches the displayed orientation.
				if (new File(activity.tempPath).exists())
					new File(activity.tempPath).renameTo(new File(path));
				break;
			} catch (Throwable e) {
				Log.i("BabyNodeActivity", path, e);
				activity.recycleBitmap(BabyPhotoPreviewActivity.cachedBitmap);
				if(e instanceof OutOfMemoryError)
					System.gc();
			}
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}
}

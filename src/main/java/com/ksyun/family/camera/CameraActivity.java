/*
 * Runs a still-photo camera screen: it opens a device camera on a background task, shows the
 * preview on a SurfaceView, and captures a JPEG whose bytes go to a SavePhotoTask, while savePhoto
 * writes such bytes to camera.jpg in the target folder. Button taps and capture steps are posted
 * as numbered messages to cameraHandler, which calls back into this class, and the callback and
 * task classes read its package-private fields directly. The state field is shared among them and
 * gates key handling and the focus timeout. onResume starts an InitCameraTask to open the camera,
 * and onPause, onDestroy and surface loss release it.
 */
package com.ksyun.family.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.CameraProfile;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.sybedor.android.log.LogUtil;
import cn.sybedor.android.utils.FileUtils;

import com.ksyun.family.BasicActivity;
import com.ksyun.family.R;
import com.ksyun.family.babymsg.BabyMessage;
import com.ksyun.family.transfer.TaskResult;
import com.ksyun.family.util.FamilyDirs;
import com.ksyun.family.util.StorageUtils;
import com.ksyun.family.util.ViewState;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class CameraActivity extends BasicActivity implements
		SurfaceHolder.Callback, View.OnClickListener, Camera.AutoFocusCallback {
	protected static final String TAG = "CameraActivity";
	private final static HandlerThread cameraThread = new HandlerThread(TAG);
	static {
		cameraThread.start();
	}

	/**
	 * Parallel to flashIcons: index i of one matches index i of the other, and cycleFlashMode
	 * advances both together.
	 */
	private final String[] flashModes = new String[] { "auto", "off", "on", };
	private final int[] flashIcons = new int[] { R.drawable.selector_btn_flash_auto,
			R.drawable.selector_btn_flash_close, R.drawable.selector_btn_flash_open };

	/**
	 * Milliseconds startCapture waits before the 1006 message forces a capture if focusing has not
	 * finished.
	 */
	private final int autoFocusDelay = 3000;

	/**
	 * Static, so it outlives a single activity instance; onDestroy recycles it.
	 */
	private static Bitmap cachedBitmap;
	private int cameraCount;
	/**
	 * Index of the camera to open; onCreate sets it to the back-facing camera and switchCamera
	 * cycles it.
	 */
	int cameraId;
	/**
	 * displayRotation is copied into the picture rotation each time the capture parameters are
	 * set.
	 */
	int deviceRotation = 0, displayRotation = 0;
	private int pictureRotation = 0;
	/**
	 * Chosen by pickPictureSize; both stay zero until then, and setPictureParameters skips the
	 * size while either is zero.
	 */
	private int pictureWidth, pictureHeight;
	/**
	 * Null whenever no camera is open; openCamera and releaseCamera are the only methods that
	 * assign it.
	 */
	Camera camera;
	/**
	 * Created on the thread that constructs the activity, so its messages run on that thread's
	 * looper, normally the main thread.
	 */
	Handler cameraHandler = new CameraHandler(this);
	private ImageView photoView;
	private long snapshotStartTime;
	/**
	 * Also read and written by CameraHandler; onKeyDown acts only in IDLE and the 1006 timeout
	 * acts only in FOCUSING.
	 */
	CameraState state = CameraState.PREVIEW_STOPPED;

	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;

	/**
	 * Folder for camera.jpg, taken from the extra_path intent extra or else the family storage
	 * dir.
	 */
	private File photoDir;

	private View flashButton, switchCameraButton;
	View shutterButton;
	RelativeLayout bottomBar;
	View cameraTop;

	private CameraOrientationListener orientationDetector;
	/**
	 * Kept so onPause and onBackPressed can cancel an open still running.
	 */
	private InitCameraTask initTask;
	private BabyMessage babyMessage;
	
	LinearLayout loadingView;
	private int screenHeight;
	private int screenWidth;


	/**
	 * The three callbacks passed to takePicture; only the JPEG one acts on the image data.
	 */
	private Camera.ShutterCallback shutterCallback = new ShutterListener(this);
	private Camera.PictureCallback rawPictureCallback = new EmptyPictureListener(this);
	private Camera.PictureCallback jpegPictureCallback = new JpegPictureListener(this);
	
	/**
	 * Returns the last GPS fix, falling back to the network provider's last fix; null if neither
	 * has one.
	 */
	private Location findLastLocation(final Context context) {
		LocationManager locationMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = locationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}

	/**
	 * Creates photoDir if needed and writes the bytes to camera.jpg, replacing the previous shot.
	 * Errors and out-of-memory are logged rather than thrown, and on out-of-memory any partial
	 * file is deleted. The stream is closed in finally, state returns to PREVIEW_STOPPED, and the
	 * path is returned even when the write failed.
	 */
	String savePhoto(byte[] data) {
		BufferedOutputStream bos = null;
		if (!photoDir.exists() || !photoDir.isDirectory()) {
			photoDir.mkdirs();
		}
		File photoFile = null;
		try {
			photoFile = new File(photoDir, "camera.jpg");
			// Clears any earlier camera.jpg so the new shot replaces it.
			if (photoFile.exists() || !photoFile.isFile()) {
				FileUtils.delete(photoFile);
			}
			bos = new BufferedOutputStream(new FileOutputStream(photoFile));
			bos.write(data);
			bos.flush();
		} catch (Exception e) {
			LogUtil.error(TAG, "take photo exception", e);
		} catch (OutOfMemoryError error) {
			LogUtil.error(TAG, "takePhote " + photoFile + " oom " + error);
			if (photoFile != null) {
				if (photoFile.exists()) {
					photoFile.delete();
				}
			}
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					LogUtil.error(TAG, "BufferedOutputStream close error", e);
				}
			}
		}
		state = CameraState.PREVIEW_STOPPED;
		return photoFile.getPath();
	}
	
	private void onPictureSizePicked(int width, int height) {
	}

	/**
	 * Skips null and already recycled bitmaps, so a second call on the same bitmap does nothing.
	 */
	private void recycleBitmap(Bitmap bm) {
		if (bm != null && !bm.isRecycled()) {
			Log.d(TAG, "recycle " + bm);
			bm.recycle();
		}
	}

	/**
	 * Shows the live surface and hides the still photo view, then restarts preview; a failed start
	 * is only logged, and state becomes IDLE even when camera is null or the start failed.
	 */
	void startPreview(Camera camera) {
		surfaceView.setVisibility(View.VISIBLE);
		photoView.setVisibility(View.GONE);
		if (camera != null) {
			try {
				camera.startPreview();
			} catch (Exception e) {
				LogUtil.error(TAG, "start preview error", e);
			}
		}
		state = CameraState.IDLE;
	}

	/**
	 * Advances the saved flash mode one step around auto, off, on and applies it. Example: saved
	 * "on" is index 2, (2 + 1) % 3 = 0, so "auto" is saved and its icon shown. A saved value
	 * outside the list leaves the button unchanged but is still applied. Any failure releases the
	 * camera without finishing.
	 */
	void cycleFlashMode(Camera camera) {
		try {
			String currFlashMode = getSavedFlashMode();
			for (int i = 0; i < flashModes.length; i++) {
				if (flashModes[i].equals(currFlashMode)) {
					saveFlashMode(flashModes[(i + 1) % flashModes.length]);
					flashButton.setBackgroundResource(flashIcons[(i + 1) % flashModes.length]);
					break;
				}
			}

			// Reads the mode back from preferences so the camera gets the value just saved.
			Camera.Parameters params = camera.getParameters();
			params.setFlashMode(getSavedFlashMode());
			camera.setParameters(params);
		} catch (Exception e) {
			Log.e("key_tag", "switch flash error", e);
			releaseCameraAsync(false);
		}
	}

	/**
	 * Shows the icon for the saved mode and applies that mode to a newly opened camera; run from
	 * message 1007 after init. Failure releases the camera without finishing.
	 */
	void initFlashMode(Camera camera) {
		try {
			String currFlashMode = getSavedFlashMode();
			for (int i = 0; i < flashModes.length; i++) {
				if (flashModes[i].equals(currFlashMode)) {
					saveFlashMode(flashModes[i]);
					flashButton.setBackgroundResource(flashIcons[i]);
					break;
				}
			}

			Camera.Parameters params = camera.getParameters();
			params.setFlashMode(getSavedFlashMode());
			camera.setParameters(params);
		} catch (Exception e) {
			Log.e("key_tag", "init flash error", e);
			releaseCameraAsync(false);
		}
	}

	/**
	 * Cancels any autofocus in progress before stopping the preview.
	 */
	private void stopPreview(Camera camera) {
		if (camera != null) {
			camera.cancelAutoFocus();
			camera.stopPreview();
		}
		state = CameraState.PREVIEW_STOPPED;
	}

	/**
	 * finish is true after open or parameter failures, and false from flash errors, onDestroy and
	 * surface loss.
	 */
	private void releaseCameraAsync(boolean finish) {
		new FinishActivityTask(this, finish).execute();
	}

	/**
	 * Does nothing while a camera is already held, so callers must release first. Called off the
	 * main thread by InitCameraTask and through cameraHandler by switchCamera, and synchronized
	 * with releaseCamera. Errors are caught here: the camera field may be left set or null, a
	 * finishing release is queued and a toast shown.
	 */
	synchronized void openCamera(int cameraId) {
		if (camera == null) {
			try {
				// Camera.open(int) exists from Gingerbread on; older releases open the default
				// camera.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					camera = Camera.open(cameraId);
				} else {
					camera = Camera.open();
				}

				// Sets the preview orientation for the stored cameraId before any preview starts.
				CameraConfig.setDisplayOrientation(this, this.cameraId, camera);

				camera.setPreviewDisplay(surfaceHolder);
				// Must follow open, since it queries the opened camera's supported sizes.
				pickPictureSize();
			} catch (Exception e) {
				LogUtil.error(TAG, "open camera error ", e);
				Log.e(TAG, "open camera error ", e);
				releaseCameraAsync(true);
				showToast(R.string.open_camera_fail);
			}
		}
	}

	/**
	 * commit writes synchronously; getSavedFlashMode reads the same flash_mode key.
	 */
	private void saveFlashMode(String flashMode) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString("flash_mode", flashMode);
		editor.commit();
	}

	/**
	 * Releases the camera and returns false only if release threw. Synchronized with
	 * openCamera, so a camera being opened is released once open. The finally block
	 * leaves state IDLE either way.
	 */
	final synchronized boolean releaseCamera() {
		state = CameraState.RELEASING;
		try {
			if (camera != null) {
				stopPreview(camera);
				camera.release();
				camera = null;
			}
			return true;
		} catch (Exception e) {
			LogUtil.error(TAG, "release camera error", e);
			return false;
		} finally {
			state = CameraState.IDLE;
		}
	}

	/**
	 * Tracks the running largest size, where a size counts as larger only if both width and height
	 * grow, and remembers the one it replaced. Example, sizes listed 640x480, 1280x720, 2592x1944:
	 * the running largest goes 640x480, 1280x720, 2592x1944, the replaced one ends as 1280x720,
	 * and that is used. If the largest comes first or only one size is listed, nothing is replaced
	 * and the largest is used.
	 */
	private void pickPictureSize() {
		int w = 0;
		int h = 0;
		int prevWidth = 0;
		int prevHeight = 0;
		int currentMinWidth = Integer.MAX_VALUE;
		int currentMinHeight = Integer.MAX_VALUE;
		for (Camera.Size size : camera.getParameters().getSupportedPictureSizes()) {
			if (size.height > h && size.width > w) {
				prevHeight = h;
				prevWidth = w;
				h = size.height;
				w = size.width;
			}
			if (size.height < currentMinHeight && size.width < currentMinWidth) {
				currentMinWidth = size.width;
				currentMinHeight = size.height;
			}
		}
		// Use the largest size seen before the final largest one, if there was any
		if (prevHeight != 0 && prevWidth != 0) {
			pictureHeight = prevHeight;
			pictureWidth = prevWidth;
		} else {
			pictureHeight = h;
			pictureWidth = w;
		}
		onPictureSizePicked(pictureWidth, pictureHeight);
	}

	/**
	 * Applied before every capture: JPEG format, quality, saved flash, picked size, rotation and
	 * location. Size is set only if pickPictureSize found one above zero.
	 */
	final void setPictureParameters() {
		// Nothing to configure without an open camera.
		if (camera == null) {
			return;
		}
		try {
			Camera.Parameters params = camera.getParameters();
			params.setPictureFormat(ImageFormat.JPEG);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				// Quality comes from the device's high-quality JPEG profile for this camera.
				params.setJpegQuality(CameraProfile.getJpegEncodingQualityParameter(cameraId, CameraProfile.QUALITY_HIGH));
			}
			params.setFlashMode(getSavedFlashMode());
			if (pictureWidth > 0 && pictureHeight > 0)
				params.setPictureSize(pictureWidth, pictureHeight);
			// Snapshots displayRotation at capture time into pictureRotation and the JPEG
			// rotation.
			pictureRotation = displayRotation;
			params.setRotation(pictureRotation);
			// Location is null when no last fix exists; CameraConfig.setLocation receives it as
			// is.
			CameraConfig.setLocation(params, findLastLocation(this.getApplicationContext()));
			camera.setParameters(params);
		} catch (Exception e) {
			Log.e("key_tag", "fill paramerters error", e);
			// A failure here finishes the activity through the async release.
			releaseCameraAsync(true);
		}
	}

	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	private String getSavedFlashMode() {
		// Defaults to auto, the first entry of flashModes, before any mode is saved.
		return getPreferences().getString("flash_mode", "auto");
	}

	/**
	 * Retake path from message 1004: brings the top bar and shutter back, restarts preview, and
	 * re-enables the shutter that was disabled when focusing began.
	 */
	final void showPreview() {
		cameraTop.setVisibility(View.VISIBLE);
		shutterButton.setVisibility(View.VISIBLE);
		startPreview(camera);
		shutterButton.setClickable(true);
	}

	/**
	 * Does nothing when no task was started or it is already cancelled; cancel(true) may interrupt
	 * the open in progress.
	 */
	private void cancelInitTask() {
		if (initTask != null) {
			if (!initTask.isCancelled()) {
				initTask.cancel(true);
			}
		}
	}

	/**
	 * Marks a snapshot in progress and stamps its start time before checking storage; with no
	 * mounted external storage it only shows a toast. Otherwise the camera fires the shutter, raw
	 * and JPEG callbacks, and only the JPEG one passes data on for saving.
	 */
	final void takePicture() {
		state = CameraState.SNAPSHOT_IN_PROGRESS;
		snapshotStartTime = System.currentTimeMillis();
		if (!StorageUtils.isExternalStorageMounted()) {
			showToast(R.string.sdcard_invalid);
			return;
		}
		if (camera != null) {
			camera.takePicture(shutterCallback, rawPictureCallback, jpegPictureCallback);
		}
	}

	/**
	 * Moves to the next camera index modulo the count, e.g. with two cameras id 1 becomes (1 + 1)
	 * % 2 = 0. The old camera is released first because openCamera ignores the call while one is
	 * held. State is SWITCHING_CAMERA during the swap and IDLE afterwards, also when only one
	 * camera exists.
	 */
	final void switchCamera() {
		state = CameraState.SWITCHING_CAMERA;
		if (cameraCount == 1) {
			showToast(R.string.cannot_switch_camera);
		} else {
			releaseCamera();
			cameraId = (cameraId + 1) % cameraCount;
			openCamera(cameraId);
			startPreview(camera);
		}
		state = CameraState.IDLE;
	}

	/**
	 * Posts 1001 to start focusing at once and 1006 three seconds later as a timeout. If focus
	 * succeeds first, onAutoFocus captures and state leaves FOCUSING, so 1006 does nothing; if
	 * focus fails or hangs, 1006 cancels it and captures anyway. Removing first keeps repeated
	 * taps from queueing more than one of each.
	 */
	private void startCapture() {
		cameraHandler.removeMessages(1001);
		cameraHandler.sendEmptyMessage(1001);
		cameraHandler.removeMessages(1006);
		cameraHandler.sendEmptyMessageDelayed(1006, autoFocusDelay);
	}

	@Override
	protected void handleFailure(TaskResult result, int type) {
		dismissProgressDialog();
		super.handleFailure(result, type);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_camera;
	}

	@Override
	protected void onSuccess(TaskResult result, int type) {

	}

	@Override
	protected ViewState getTitleMode() {
		return ViewState.GONE;
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected int[] getClickIds() {
		return new int[] { R.id.switch_camera, R.id.shutter, R.id.flash,
				R.id.retake, R.id.close };
	}

	@Override
	protected String getReferPage() {
		return "camera";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1001:
			setResult(Activity.RESULT_OK);
			break;
		default:
			break;
		}
		finish();
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (success) {
			Log.w(TAG, "auto focus success");
			takePicture();
		}
	}

	@Override
	public void onBackPressed() {
		// Cancels a pending camera open so it does not carry on after the back press.
		super.onBackPressed();
		cancelInitTask();
	}

	@Override
	public void onClick(View view) {
		// Actions run through cameraHandler messages; removing first drops any pending duplicate from
		// quick repeated taps.
		switch (view.getId()) {
		case R.id.close:
			finish();
			break;
		case R.id.flash:
			cameraHandler.removeMessages(1003);
			cameraHandler.sendEmptyMessage(1003);
			break;
		case R.id.switch_camera:
			cameraHandler.removeMessages(1002);
			cameraHandler.sendEmptyMessage(1002);
			break;
		case R.id.shutter:
			startCapture();
			break;
		case R.id.retake:
			cameraHandler.removeMessages(1004);
			cameraHandler.sendEmptyMessage(1004);
			break;
		case R.id.note:
			this.showDialog(9004);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		bottomBar = (RelativeLayout) findViewById(R.id.bottom);
		bottomBar.setVisibility(View.GONE);
		 
		flashButton = findViewById(R.id.flash);
		flashButton.setOnClickListener(this);
		switchCameraButton = findViewById(R.id.switch_camera);
		switchCameraButton.setOnClickListener(this);
		shutterButton = findViewById(R.id.shutter);
		shutterButton.setOnClickListener(this);

		surfaceView = (SurfaceView) findViewById(R.id.surface);
		cameraTop = findViewById(R.id.camera_top);
		cameraTop.setVisibility(View.GONE);
		photoView = (ImageView) findViewById(R.id.photo);
	 
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Push buffers is the surface type the older camera preview needs.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			cameraCount = Camera.getNumberOfCameras();
			// Picks the last back-facing index; if none faces back, cameraId keeps its default of
			// 0.
			for (int i = 0; i < cameraCount; i++) {
				Camera.CameraInfo ci = new Camera.CameraInfo();
				Camera.getCameraInfo(i, ci);
				if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					cameraId = i;
				}
			}
		} else {
			// Older releases expose only the default camera.
			cameraCount = 1;
		}
		// Hides switching when there is nothing to switch to.
		if (cameraCount <= 1) {
			switchCameraButton.setVisibility(View.GONE);
		} else {
			switchCameraButton.setVisibility(View.VISIBLE);
		}
		String cameraPath = getIntent()
				.getStringExtra("extra_path");
		if (cameraPath == null) {
			cameraPath = FamilyDirs.getStorageDir();
		}
		photoDir = new File(cameraPath);
		orientationDetector = new CameraOrientationListener(this, this);
		CameraConfig.init(this.getApplicationContext());
		this.loadingView = (LinearLayout)this.findViewById(R.id.loading);
		// The loading view stays up until message 1007 hides it.
		loadingView.setVisibility(View.VISIBLE);
		Display display = this.getWindowManager().getDefaultDisplay();
		this.screenHeight = display.getHeight();
		this.screenWidth = display.getWidth();
		
		babyMessage = new BabyMessage();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		// Release is queued without finishing, since the activity is already going away, and the
		// shared cached bitmap is recycled.
		super.onDestroy();
		releaseCameraAsync(false);
		this.recycleBitmap(cachedBitmap);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (camera != null && event.getRepeatCount() == 0 && state == CameraState.IDLE) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				this.finish();
				break;
			}
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_CAMERA: {
				startCapture();
				break;
			}
			default:
				handled = false;
				break;
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		orientationDetector.disable();
		// The camera is released on every pause, after any open still running; onResume reopens it
		// through a new InitCameraTask.
		cancelInitTask();
		releaseCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (orientationDetector.canDetectOrientation()) {
			orientationDetector.enable();
		}
		initTask = new InitCameraTask(this);
		initTask.execute();

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The preview target is gone, so release is queued without finishing.
		releaseCameraAsync(false);
	}

}

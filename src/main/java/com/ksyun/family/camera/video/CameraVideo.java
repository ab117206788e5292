/*
 * Records a short video clip with the device camera, with flash and camera switching, and hands it
 * to VideoPreviewActivity. onResume opens the back camera and previews on the SurfaceView, and
 * onPause stops any recording and releases it. The record button toggles between startRecording
 * and stopRecording. startRecording unlocks the camera to a MediaRecorder writing a time-named MP4
 * into the storage dir. stopRecording releases both, extracts a thumbnail and opens the preview.
 * While recording, CameraVideoHandler ticks updateRecordTimer each second, and
 * VideoOrientationListener keeps displayRotation current for the thumbnail's rotation.
 */
package com.ksyun.family.camera.video;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.sybedor.android.utils.PreferenceStore;

import com.ksyun.family.R;
import com.ksyun.family.BasicActivity;
import com.ksyun.family.babymsg.VideoPreviewActivity;
import com.ksyun.family.camera.CameraUtil;
import com.ksyun.family.util.FamilyDirs;
import com.ksyun.family.util.ViewState;
import com.ksyun.family.transfer.TaskResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 小视频页面
 *
 */
public class CameraVideo extends BasicActivity {
    /**
     * Modes cycled by switchFlash. flashIcons holds each mode's button icon at the same index, so
     * both arrays must keep the same length and order.
     */
    private static final String[] flashModes = {Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH
    };

    private static final int[] flashIcons = {R.drawable.selector_btn_flash_close, R.drawable.selector_btn_flash_open
    };
    /**
     * True only between a successful MediaRecorder.start and stopRecording, and flash and camera
     * switching are refused while it is set.
     */
    private boolean recording;
    //保存路径
    private String fileName = "";
    /**
     * Directory for both the MP4 and its .jpg thumbnail.
     */
    private String saveDir = FamilyDirs.getStorageDir();
    private View flashButton;
    private View switchCameraButton;
    private TextView timeText;
    private SurfaceHolder surfaceHolder;
    private MediaRecorder mediaRecorder;
    private VideoOrientationListener orientationListener;
    private Camera.Size videoSize;
    private File outputFile;
    /**
     * Package-visible so VideoOrientationListener skips readings while no camera is open. It is
     * null whenever the camera is released.
     */
    Camera camera;

    private SimpleDateFormat dateFormat;
    //是否开始录制小视频
    private boolean recordPressed = false;
    /**
     * 展示旋转
     */
    int displayRotation = 0;
    private int defaultCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Facing of the open camera, which decides whether extractVideoFrame turns the thumbnail by
     * +90 or -90.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * backCameraId stays 0 when no back camera is found or the API is below 9.
     */
    private int currentCameraId, backCameraId, cameraCount;
    private Camera.CameraInfo cameraInfo;
    /**
     * Created along with the activity, so its ticks run on the main thread and may touch views.
     */
    private Handler timerHandler = new CameraVideoHandler(this);
    /**
     * -1 means no tick has run for the current clip, and the first tick replaces it with the
     * current time.
     */
    private long recordStartTime = -1;


    /**
     * Picks the video size whose shorter side is nearest 720, and ties keep the earlier entry.
     * E.g. 1280x720 scores 0 and 1920x1080 scores 360. A camera without separate video sizes
     * records at its preview sizes.
     */
    private Camera.Size pickVideoSize(Camera.Parameters params) {
        List<Camera.Size> sizes = params.getSupportedVideoSizes();
        if (sizes == null)
            sizes = params.getSupportedPreviewSizes();
        // Assumes the camera reports at least one size.
        Camera.Size bestSize = sizes.get(0);
        int bestDistance = Math.abs(Math.min(bestSize.height, bestSize.width) - 720);
        for (Camera.Size size : sizes) {
            int min = Math.min(size.height, size.width);
            if (Math.abs(min - 720) < bestDistance) {
                bestDistance = Math.abs(min - 720);
                bestSize = size;
            }
        }
        return bestSize;
    }

    /**
     * 保存闪光灯状态
     *
     * @param flashMode
     */
    private void saveFlashMode(String flashMode) {
        // Stored per account under flash_mode. commit writes before returning.
        SharedPreferences.Editor editor = PreferenceStore.getInstance(
                getApplicationContext(), getCurrentAccount()).edit();
        editor.putString("flash_mode",
                flashMode);
        editor.commit();
    }

    /**
     * 切换闪光灯模式
     *
     * @param camera
     */
    private void switchFlash(Camera camera) {
        // E.g. stored off at index 0 saves torch and shows flashIcons[1], and a second press goes
        // back to off. A stored value not found in flashModes is left unchanged.
        if (camera != null && !recording) {
            try {
                String flashMode = loadFlashMode();
                for (int i = 0; i < flashModes.length; i++) {
                    if (flashModes[i].equals(flashMode)) {
                        saveFlashMode(flashModes[(i + 1) % flashModes.length]);
                        flashButton.setBackgroundResource(flashIcons[(i + 1) % flashModes.length]);
                        break;
                    }
                }
                // The mode is read back from the store, so the camera gets whatever was persisted.
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(loadFlashMode());
                camera.setParameters(params);
            } catch (Exception ex) {
                Log.e("CameraVideo", "switch flash error", ex);
            }
        }
    }

    /**
     * 从持久化存储读取闪光灯模式
     *
     * @return
     */
    private String loadFlashMode() {
        // Falls back to off when the account has never stored a mode.
        return PreferenceStore.getInstance(
                getApplicationContext(), getCurrentAccount()).getString(
                "flash_mode", Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * 恢复闪光灯状态 *
     */
    private void restoreFlash(Camera camera) {
        // Re-applies the stored mode and its icon to a newly opened camera, writing the same value
        // back. Any failure, such as the camera rejecting the mode in setParameters, is only
        // logged, so the caller still starts the preview.
        try {
            String flashMode = loadFlashMode();
            for (int i = 0; i < flashModes.length; i++) {
                if (flashModes[i].equals(flashMode)) {
                    saveFlashMode(flashModes[i]);
                    flashButton.setBackgroundResource(flashIcons[i]);
                    break;
                }
            }
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(loadFlashMode());
            camera.setParameters(params);
        } catch (Exception ex) {
            Log.e("CameraVideo", "", ex);
        }
    }

    /**
     * 释放摄像头
     */
    public void releaseCamera() {
        if (camera != null) {
            // lock takes the camera back from MediaRecorder after startRecording unlocked it.
            // Nulling the field makes later calls from onPause and onDestroy no-ops.
            camera.lock();
            camera.release();
            camera = null;
        }
    }

    /**
     * 切换前后摄像头 *
     */
    private void switchCamera() {
        if (cameraCount > 1 && !recording) {
            int cameraId;
            try {
                releaseCamera();
                // Cycles ids in order, e.g. with 2 cameras 0 goes to 1 and 1 to 0. currentCameraId
                // changes only after the open succeeds, so a failed open leaves the old id with
                // camera null.
                cameraId = (currentCameraId + 1) % cameraCount;
                camera = Camera.open(cameraId);
                restoreFlash(camera);
                Camera.getCameraInfo(cameraId, cameraInfo);
                facing = cameraInfo.facing;
                currentCameraId = cameraId;
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                // Chosen again because each camera reports its own sizes.
                videoSize = pickVideoSize(camera.getParameters());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void startRecording() {
        // Set first so the button acts as stop from here on. The prepare failure path below
        // reverts it.
        recordPressed = true;
        recordButton.setText(R.string.stop);
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        // MediaRecorder can use the camera only once it is unlocked. releaseCamera or the failure
        // path locks it again.
        camera.unlock();
        mediaRecorder.setCamera(camera);
        // Names the clip by the current time as a yyyyMMddHHmmss stamp.
        fileName = dateFormat.format(new Date());


        // The calls below follow MediaRecorder's required order: sources, output format, sizes and
        // encoders, output file, prepare, start. videoSize must already be set by openCamera
        // or switchCamera.
        mediaRecorder.reset();
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoSize(videoSize.width, videoSize.height);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        outputFile = new File(saveDir, fileName + ".mp4");
        // Caps the clip at 60 seconds, the same limit updateRecordTimer enforces.
        mediaRecorder.setMaxDuration(60000);
        mediaRecorder.setVideoFrameRate(24);

        mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
        try {
            mediaRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            // A recorder that cannot be prepared is not started: the camera is locked back and the
            // button offers recording again.
            mediaRecorder.reset();
            camera.lock();
            recordPressed = false;
            recordButton.setText(R.string.record);
            return;
        }
        mediaRecorder.start();
        // From here the clip is live: the flash and switch buttons are hidden and the first timer
        // tick is posted at once.
        recording = true;
        flashButton.setVisibility(View.GONE);
        switchCameraButton.setVisibility(View.GONE);
        timerHandler.sendEmptyMessage(1001);
    }

    private void stopRecording() {
        if (recording) {
            recordPressed = false;
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
            recording = false;
            // The camera goes too, so the preview stops. With an output file this screen finishes,
            // and otherwise the next onResume reopens the camera.
            releaseCamera();
            if (outputFile != null && outputFile.exists()) {
                // Frame from 10 ms into the clip, or null when the clip is shorter.
                String thumbPath = extractVideoFrame(outputFile, 10);
                Intent intent = new Intent(this, VideoPreviewActivity.class);
                intent.putExtra("extra_path", outputFile.getAbsolutePath());
                intent.putExtra("extra_thumb", thumbPath);
                startActivityForResult(intent, 1001);
                finish();
            }
            // Restores the controls hidden at start, which stay in view only when no output file
            // exists.
            flashButton.setVisibility(View.VISIBLE);
            switchCameraButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_camera_video;
    }

    @Override
    protected void onSuccess(TaskResult result, int requestCode) {

    }

    @Override
    protected ViewState getTitleMode() {
        return ViewState.GONE;
    }

    @Override
    protected int[] getClickIds() {
        // The four views whose clicks onClick handles.
        return new int[]{R.id.switch_camera, R.id.c_recode, R.id.flash, R.id.close
        };
    }

    /**
     * Runs on each 1001 message. E.g. 7 s elapsed shows 00:07 and 42 s shows 00:42. At 60000 ms
     * the text turns red and recording stops, and otherwise the next tick is posted a second
     * later.
     */
    final void updateRecordTimer() {
        if (recording) {
            long now = System.currentTimeMillis();
            // The first tick sets the base time, so elapsed time counts from that tick.
            if (recordStartTime <= 0) {
                recordStartTime = now;
            }
            timeText.setVisibility(View.VISIBLE);
            long seconds = (now - recordStartTime) / 1000;
            // One-digit seconds get a leading zero.
            timeText.setText("00:" + (seconds > 9 ? "" : 0) + seconds);

            if (now - recordStartTime >= 60000) {
                timeText.setTextColor(getResources().getColor(R.color.red));
                stopRecording();
            } else {
                timerHandler.sendEmptyMessageDelayed(1001, 1000);
            }
        } else {
            // Once recording has ended, the tick resets the clock for the next clip, clears the
            // text and drops queued ticks.
            recordStartTime = -1;
            timeText.setText(null);
            timeText.setVisibility(View.GONE);
            timerHandler.removeMessages(1001);
        }
    }

    @Override
    protected String getReferPage() {
        return "camera_video";
    }

    /**
     * 打开默认摄像头并开始预览
     */
    public void openCamera() {
        try {
            // Camera.open() with no id opens the first back-facing camera, which is why
            // currentCameraId becomes backCameraId. A failure is only printed and camera may stay
            // null.
            camera = Camera.open();
            restoreFlash(camera);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            currentCameraId = backCameraId;
            facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            videoSize = pickVideoSize(camera.getParameters());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from the preview started under 1001 closes this screen too.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    finish();
                    break;
            }
        }
    }

    @Override
    public String extractVideoFrame(File video, long time) {
        String storePath = null;
        // Returns null when video is null or time lies past the clip's duration.
        if (video != null) {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            media.setDataSource(outputFile.getAbsolutePath());
            // time is in milliseconds to match METADATA_KEY_DURATION, while getFrameAtTime takes
            // microseconds, hence time * 1000, and picks the nearest sync frame.
            if (time <= Long.valueOf(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))) {
                Bitmap b = media.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // The thumbnail sits beside the clip as its file name plus .jpg, e.g.
                // name.mp4.jpg.
                storePath = saveDir + File.separator + video.getName() + ".jpg";
                try (FileOutputStream output = new FileOutputStream(storePath)) {
                    // E.g. displayRotation 90 turns a back-camera frame by 180 and a front-camera
                    // frame by 0.
                    if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        b = CameraUtil.rotateBitmap(b, displayRotation + 90);
                    } else {
                        b = CameraUtil.rotateBitmap(b, displayRotation - 90);
                    }
                    b.compress(Bitmap.CompressFormat.JPEG, 100, output);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // The retriever is released whether or not a frame was taken.
            try {
                media.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return storePath;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                finish();
                break;
            case R.id.flash:
                switchFlash(camera);
                break;
            case R.id.switch_camera:
                switchCamera();
                break;
            case R.id.c_recode:
                try {
                    // recordPressed, not recording, picks the toggle. Throwables from starting or
                    // stopping are logged so the activity stays up.
                    if (recordPressed) {
                        stopRecording();
                    } else {
                        startRecording();
                    }
                } catch (Throwable t) {
                    Log.e("CameraVideo", "", t);
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("CameraVideo", "Config changed " + newConfig.getClass().getName());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fullscreen is requested before super.onCreate.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        surfaceView = (SurfaceView) findViewById(R.id.videoView);
        surfaceHolder = surfaceView.getHolder();
        // Push-buffer type for the camera preview surface, which older platform versions require.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        recordButton = (Button) findViewById(R.id.c_recode);
        recordButton.setOnClickListener(this);
        timeText = (TextView) findViewById(R.id.time);
        orientationListener = new VideoOrientationListener(this,
                this);
        flashButton = findViewById(R.id.flash);
        closeButton = findViewById(R.id.close);
        switchCameraButton = findViewById(R.id.switch_camera);
        cameraInfo = new android.hardware.Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // Keeps the id of the first back-facing camera, the one Camera.open() opens. This runs
            // only on API 9 and up.
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    backCameraId = i;
                    break;
                }
            }
        }
        // The button shows only with more than one camera, matching the check in switchCamera.
        if (cameraCount <= 1) {
            switchCameraButton.setVisibility(View.GONE);
        } else {
            switchCameraButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // A no-op when onPause already released the camera.
        releaseCamera();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Releases the camera on pause; onResume reopens it through openCamera.
        super.onPause();
        orientationListener.disable();
        // A clip being recorded is stopped and handed on as a stop would.
        if (recording)
            stopRecording();
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Orientation readings are turned on only when the device can report them.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
        openCamera();
    }

    private SurfaceView surfaceView;
    private Button recordButton;
    private View closeButton;
}

/*
 * Full-screen activity that plays one local video file. onCreate reads the path from the
 * "extra_path" intent extra; if that file exists, it hands the file to the VideoView with a
 * MediaController attached and starts playback, and otherwise it only shows a toast. The title bar
 * is hidden, and no click ids or refer page are supplied to BasicActivity.
 */
package com.ksyun.family.media;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ksyun.family.BasicActivity;
import com.ksyun.family.R;
import com.ksyun.family.transfer.TaskResult;
import com.ksyun.family.util.ViewState;

import java.io.File;

public class VideoPlayer extends BasicActivity {
    private VideoView videoView;
    MediaController mediaController;

    @Override
    protected void onSuccess(TaskResult result, int type) {
    }

    @Override
    protected ViewState getTitleMode() {
        return ViewState.GONE;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_playvideo;
    }

    @Override
    protected int[] getClickIds() {
        return null;
    }

    @Override
    protected String getReferPage() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        videoView = (VideoView) findViewById(R.id.video);
        mediaController = new MediaController(VideoPlayer.this);
        String path = getIntent().getStringExtra("extra_path");
        File file = new File(path);
        if (file.exists()) {
            videoView.setVideoPath(file.getAbsolutePath());
            // The controller is wired both ways: the view shows it, and setMediaPlayer lets its
            // buttons drive the view's playback.
            videoView.setMediaController(mediaController);
            mediaController.setMediaPlayer(videoView);
            videoView.requestFocus();
            videoView.start();
        } else {
            showToast(R.string.msg_file_note_exist);
        }
    }
}

/*
 * Shows one message's image, sized to the display, through the app's shared ImageLoader, and
 * redraws when the loader reports that the download is done. onCreate reads the message and its
 * url, then showImage asks the loader for the bitmap and passes this activity as the callback.
 * When the file has been fetched, onStateChanged calls showImage again, which now finds the stored
 * image and hides the progress bar.
 */
package com.ksyun.family.gallery;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ksyun.family.BasicActivity;
import com.ksyun.family.R;
import com.ksyun.family.babymsg.BabyMessage;
import com.ksyun.family.builder.ImageLoader;
import com.ksyun.family.builder.StateCallback;
import com.ksyun.family.transfer.AppInfo;
import com.ksyun.family.transfer.TaskResult;

/**
 * Shows the image of the message passed as "extra_message", at the size the screen takes. The
 * list stores the same image, so it usually shows at once; otherwise it is downloaded.
 */
public class ViewImageActivity extends BasicActivity implements StateCallback {

    private ImageView photoView;
    private ProgressBar loadingView;
    private ImageLoader imageLoader;
    private String imageUrl;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_view_image;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.photo);
        photoView = (ImageView) findViewById(R.id.photo);
        loadingView = (ProgressBar) findViewById(R.id.loading);
        BabyMessage message = getIntent().getParcelableExtra("extra_message");
        // A missing message closes the screen before imageUrl and imageLoader are set, so
        // showImage never runs with them unset.
        if (message == null) {
            finish();
            return;
        }
        // The loader hands this same url back as the key in onStateChanged, so it is kept for the
        // match there.
        imageUrl = message.getThumbnailUrlForScreen(this);
        imageLoader = app.getImageLoader();
        showImage();
    }

    /**
     * The progress bar shows while the image is being downloaded.
     */
    private void showImage() {
        AppInfo appInfo = AppInfo.getInstance(this);
        // With a null default bitmap, null means either an empty url or a download now running.
        // Calling again for the same url starts no second download, because the loader keeps one
        // pending entry per url and does not add a callback twice.
        Bitmap bitmap = imageLoader.loadThumbnail(imageUrl, appInfo.imageWidth, appInfo.imageHeight,
                ImageView.ScaleType.CENTER_INSIDE, null, null, this);
        if (bitmap != null) {
            photoView.setImageBitmap(bitmap);
            loadingView.setVisibility(View.GONE);
        } else {
            // An empty url starts no download, so the spinner is hidden instead of turning
            // forever.
            loadingView.setVisibility(TextUtils.isEmpty(imageUrl) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onStateChanged(String key, String state, boolean isEncrypted) {
        // The callback is posted to the main thread and can arrive after the screen was closed, so
        // finishing screens and other urls are ignored.
        if (!isFinishing() && TextUtils.equals(key, imageUrl)) {
            showImage();
        }
    }

    @Override
    protected void onSuccess(TaskResult result, int requestCode) {
    }

    @Override
    protected int[] getClickIds() {
        return null;
    }

    @Override
    protected String getReferPage() {
        return "view_image";
    }
}

/*
 * Base screen for previewing a photo before posting it as a family message. Subclasses supply the
 * retake action, preview setup, photo click handling and how sending uploads the files. onCreate
 * reads the photo path and optional thumbnail path from the intent and decodes the image in a
 * LoadPhotoTask, which posts to previewHandler to show progress and then the bitmap. Photo and
 * video uploads are sent with request codes 90081 and 90082, and onSuccess and handleFailure route
 * results by those codes and by 90180 for message creation. Image urls are stored on babyMessage
 * at upload time; createMessage copies them into sentMessage, which is handed back as the activity
 * result once the server answers.
 */
package com.ksyun.family.babymsg;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ksyun.family.BasicActivity;
import com.ksyun.family.R;
import com.ksyun.family.dialog.NoteDialogBuilder;
import com.ksyun.family.dialog.NoteSubmitCallback;
import com.ksyun.family.util.FamilyDirs;
import com.ksyun.family.util.JsonUtils;
import com.ksyun.family.util.MediaUtils;
import com.ksyun.family.util.TimeUtils;
import com.ksyun.family.util.ViewState;
import com.ksyun.family.transfer.TaskResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

/**
 * 图片上传预览
 */
public abstract class BabyPhotoPreviewActivity extends BasicActivity {

    /**
     * Path of the photo being previewed; after a camera or gallery result it points at tempFile.
     */
    protected String photoPath;
    /**
     * Scratch path beside the source where LoadPhotoTask writes the re-encoded bitmap before
     * renaming it over the source.
     */
    protected String tempPath;
    /**
     * Fixed file in the app storage directory that receives camera shots and copies of gallery
     * picks.
     */
    protected File tempFile;

    ImageView photoView;
    private TextView noteView;

    private View sendButton;
    private TextView retakeText;
    private TextView titleInfoView;
    /**
     * Path of the image decoded for display. It defaults to photoPath when the intent gives none.
     */
    protected String thumbPath;

    /**
     * Holds the image urls computed in uploadPhoto, which createMessage later reads back.
     */
    BabyMessage babyMessage;

    /**
     * Runs preview UI updates on the main thread for messages posted by LoadPhotoTask and by the
     * send click.
     */
    Handler previewHandler = new PreviewHandler(this);

    private int screenWidth;
    /**
     * Static, so the decoded preview is shared across instances. It is recycled before each new
     * decode and in onDestroy.
     */
    static Bitmap cachedBitmap;
    private NoteSubmitCallback keyboardListener = new KeyboardDoneListener(this);

    /**
     * @param destPath  缓存图片
     * @param bitmap    图片内容
     */
    void saveBitmap(String destPath, Bitmap bitmap) {
        File file = new File(destPath);
        FileOutputStream fos = null;
        try {
            file.createNewFile();
            fos = new FileOutputStream(file);
            // Re-encodes at JPEG quality 100. A failure is only printed, which is why
            // LoadPhotoTask checks whether the file exists afterwards.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * 缓存图片
     * @param file 图片文件
     * @return bitmap
     */
    Bitmap decodeSampledBitmap(File file) {
        Bitmap m = null;
        FileInputStream fis;
        int times = 3;
        for (int i = 0; i < times; i++) {
            int inSampleSize = 1;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the image dimensions and allocates no pixels.
                options.inJustDecodeBounds = true;
                fis = new FileInputStream(file);
                BitmapFactory.decodeStream(fis, null, options);
                fis.close();
                // The target edge is half the screen width, or the full width on screens narrower
                // than 480 px.
                int screenWidth = this.screenWidth / 2;
                if (this.screenWidth < 480)
                    screenWidth = this.screenWidth;
                int width = options.outWidth;
                int height = options.outHeight;
                // Doubles the sample size while both halved edges still reach the target, so
                // inSampleSize stays a power of two. Example: a 3000x2000 image on a 1080 px
                // screen (target 540) halves once to 1500x1000 and stops because 1000/2 is below
                // 540, giving inSampleSize 2.
                while ((width / 2 >= screenWidth) && (height / 2 >= screenWidth)) {
                    width /= 2;
                    height /= 2;
                    inSampleSize *= 2;
                }

                options = new BitmapFactory.Options();
                options.inSampleSize = inSampleSize;
                fis = new FileInputStream(file);
                m = BitmapFactory.decodeStream(fis, null, options);
                fis.close();
                break;
            } catch (OutOfMemoryError error) {
                Log.i("BabyNodeActivity", file.getAbsolutePath() + " try times " + (times - i), error);
            } catch (IOException e) {
                Log.i("BabyNodeActivity", file.getAbsolutePath(), e);
                break;
            }
        }
        return m;
    }

    private void disableSend() {
        sendButton.setClickable(false);
    }

    final void enableSend() {
        sendButton.setClickable(true);
    }

    /**
     * 上传图片回调
     * @param result
     *      服务器返回结果，具体参见{@link com.ksyun.family.transfer.TaskResult}定义
     * @param message
     *      上传结果
     */
    protected abstract void onPhotoUploaded(TaskResult result, BabyMessage message);

    protected void uploadPhoto(File file) {
        // Without network, the progress dialog is closed and nothing is sent.
        if (!checkNetworkOrPrompt()) {
            dismissProgressDialog();
            return;
        }
        String mobile = getCurrentAccount();
        String token = getToken(mobile);
        String familyId = getFamilyId(mobile);

        // The upload name is the current time in milliseconds with a .jpeg suffix, so the url can
        // be built now, before the upload completes.
        String dstName = System.currentTimeMillis() + ".jpeg";
        // Request code 90081 makes onSuccess pass the result to onPhotoUploaded.
        familyApi.uploadFile(getApplicationContext(), getHandler(), token, file, dstName, "", "image/*", familyId, 90081);

        // Requested thumbnail size is raised to at least 640 wide and 960 high, keeping larger
        // configured values.
        int width = 640 > appInfo.imageWidth ? 640 : appInfo.imageWidth;
        int height = 960 > appInfo.imageHeight ? 960 : appInfo.imageHeight;
        // The base comes from a system property with a built-in default, followed by the family
        // id, upload name and size parameters.
        String url = cn.sybedor.android.utils.SystemProperties.get("ksc.img.url", "http://img.example/family-private/")
                + familyId + '/' + dstName + "?height=" + height + "&thumbnail&width=" + width;
        babyMessage.setCustomSizeImageUrl(url + "&KSSAccessKeyId=");
        babyMessage.setThumbnailUrl(url + "&KSSAccessKeyId=");
        Log.d("BabyNodeActivity", url);

        // Keeps a local copy named by the MD5 of the url in the app storage directory.
        File dest = new File(FamilyDirs.getStorageDir() + cn.sybedor.android.utils.Md5Utils.getMd5(url));
        cn.sybedor.android.utils.FileUtils.copy(file, dest, file.length());
    }

    /**
     * 发送消息
     * @param original      原始图
     * @param compressed    压缩图
     */
    protected abstract void sendMessage(File original, File compressed);

    /**
     * 创建消息对象，消息创建结果在{@link #onSuccess(com.ksyun.family.transfer.TaskResult, int)}中返回
     * @param text          文本内容
     * @param audioUrl      音频地址
     * @param videoUrl      视频地址
     * @param imageUrl      图片地址
     * @param videoDuration 视频时长
     * @param audioDuration 音频时长
     */
    protected void createMessage(String text, String audioUrl, String videoUrl, String imageUrl, long videoDuration, long audioDuration) {
        // sentMessage is built locally from the signed-in member, the given text and media, and
        // the current time. Its image urls come from babyMessage, so they are set only if
        // uploadPhoto ran first. The imageUrl argument goes only into the server request.
        String mobile = getCurrentAccount();
        String token = getToken(mobile);
        String familyId = getFamilyId(mobile);
        sentMessage = new BabyMessage();
        sentMessage.setMemberId(accountStore.getMemberId());
        sentMessage.setMemberName(accountStore.getAppellation());
        sentMessage.setText(text);
        sentMessage.setVideoDuration(videoDuration);
        sentMessage.setAudioDuration(audioDuration);
        sentMessage.setVideoUrl(videoUrl);
        sentMessage.setAudioUrl(audioUrl);
        sentMessage.setCreateTime(TimeUtils.dateFormat.format(new Date(System.currentTimeMillis())));
        sentMessage.setCustomSizeImageUrl(babyMessage.getCustomSizeImageUrl());
        sentMessage.setThumbnailUrl(babyMessage.getThumbnailUrl());
        familyApi.createMessage(getApplicationContext(), getHandler(), token, familyId, text, audioUrl, videoUrl, imageUrl, videoDuration, audioDuration);
    }

    /**
     * The message handed back to the caller once creation succeeds.
     */
    private BabyMessage sentMessage;

    /**
     * 上传视频回调
     * @param result
     *      服务器返回结果，具体参见{@link com.ksyun.family.transfer.TaskResult}定义
     * @param message
     *      上传结果
     */
    protected abstract void onVideoUploaded(TaskResult result, BabyMessage message);

    protected void uploadVideo(File file) {
        if (!checkNetworkOrPrompt()) {
            dismissProgressDialog();
            return;
        }
        String mobile = getCurrentAccount();
        String token = getToken(mobile);
        String familyId = getFamilyId(mobile);
        // The video keeps its own file name, and request code 90082 sends its result to
        // onVideoUploaded.
        String dstName = file.getName();
        familyApi.uploadFile(getApplicationContext(), getHandler(), token, file, dstName, "", "video/mpeg", familyId, 90082);
    }

    @Override
    protected void handleFailure(TaskResult result, int what) {
        dismissProgressDialog();
        super.handleFailure(result, what);
        // errorCode is read from the "data" object of the JSON body, and a parse failure leaves it
        // at 0. An empty body returns right after the base handling, with no toast and no event
        // report.
        int code = 0;
        String errStr = (String) result.getData();
        try {
            if (TextUtils.isEmpty(errStr))
                return;
            JSONObject obj = new JSONObject(errStr);
            code = obj.getJSONObject("data").getInt("errorCode");
        } catch (Exception e) {
            Log.i("BabyNodeActivity", errStr, e);
        }

        switch (what) {
        case 90081:
            // For a failed photo upload, the toast is skipped when the error code is 550, but the
            // failure is still reported.
            if (code != 550)
                showToast(R.string.msg_upload_fail);
            reportEvent(app.getStoredMobile(), "upload_photo", "fail");
            break;

        case 90180:
            reportEvent(app.getStoredMobile(), "create_message", "fail");
            break;
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_preview;
    }

    @Override
    protected void onSuccess(TaskResult result, int what) {
        switch (what) {
        case 90081:
            onPhotoUploaded(result, babyMessage);
            break;

        case 90082:
            onVideoUploaded(result, babyMessage);
            break;

        case 90180:
            // The new message id is read from data.id and saved. If parsing fails, the message is
            // still returned with whatever id it had.
            try {
                JSONObject obj = new JSONObject((String) result.getData());
                obj = obj.getJSONObject("data");
                int id = JsonUtils.optInt(obj, "id");
                sentMessage.setMessageId(id);
                saveLastestId(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Hands sentMessage back under extra_message and closes the screen.
            Intent data = new Intent();
            data.putExtra("extra_message", sentMessage);
            setResult(RESULT_OK, data);
            reportEvent(app.getStoredMobile(), "create_message", "success");
            finish();
            break;
        }
    }

    @Override
    protected ViewState getTitleMode() {
        return ViewState.GONE;
    }

    @Override
    protected int[] getClickIds() {
        return new int[] { R.id.send, R.id.note, R.id.retake, R.id.close, R.id.photo };
    }

    protected void setTitleInfo(String titleInfo) {
        titleInfoView.setText(titleInfo);
    }

    protected abstract void retake();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

        case 1001:
            // Request 1001 expects the image to be already written to tempFile, and is ignored
            // otherwise.
            if (tempFile == null || !tempFile.exists())
                break;
            photoPath = tempFile.getAbsolutePath();
            thumbPath = photoPath;
            new LoadPhotoTask(this, photoPath).execute();
            break;

        case 1003:

            // Request 1003 delivers a uri. The path comes from the media store DATA column, or,
            // when the query yields no row, from the uri path itself, which must then be an image
            // file.
            if (data == null || data.getData() == null) {
                showToast(R.string.msg_select_photo_from_cdim);
                break;
            }

            // source
            Uri uri = data.getData();
            String filePath = uri.getPath();
            String strs[] = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(uri, strs, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                filePath = cursor.getString(cursor.getColumnIndex(strs[0]));
                cursor.close();
            } else {
                if (cursor != null)
                    cursor.close();
                File file = new File(filePath);
                if (!MediaUtils.isImageFile(file)) {
                    showToast(R.string.msg_select_image_only);
                    break;
                }
            }

            // clear previous bitmap
            if (photoView != null)
                photoView.setImageResource(android.R.color.transparent);

            // pick new photo
            File file = new File(filePath);
            // The pick is copied into tempFile, so the preview and later upload work on the app's
            // own copy.
            cn.sybedor.android.utils.FileUtils.copy(file, tempFile, file.length());

            if (tempFile == null || !tempFile.exists())
                break;
            photoPath = tempFile.getAbsolutePath();
            thumbPath = photoPath;
            new LoadPhotoTask(this, photoPath).execute();
            break;
        }
    }

    @Override
    public void onClick(View v) {
        String mobile = null;
        switch (v.getId()) {
        case R.id.photo:
            onPhotoClick();
            break;

        case R.id.close:
            finish();
            break;

        case R.id.retake:
            retake();
            break;

        case R.id.send:
            if (!checkNetworkOrPrompt())
                break;

            // Send stays disabled until previewHandler receives message 1002 two seconds later
            // (1000 << 1 = 2000 ms), which ignores repeated taps in that window.
            disableSend();
            sendMessage(new File(photoPath), new File(thumbPath));
            mobile = app.getStoredMobile();
            reportEvent(mobile, "click_send_message");
            previewHandler.sendEmptyMessageDelayed(1002, 1000 << 1);
            break;

        case R.id.note:
            // Dialog id 9004 is built as the note dialog in onCreateDialog.
            showDialog(9004);
            mobile = app.getStoredMobile();
            reportEvent(mobile, "click_note");
            break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photoPath = getIntent().getStringExtra("extra_path");
        if (TextUtils.isEmpty(photoPath))
            finish();
        // The scratch file sits beside the source so that LoadPhotoTask can rename it over that
        // path.
        tempPath = photoPath + ".temp";
        tempFile = new File(FamilyDirs.getStorageDir() + "su27.jpeg");
        thumbPath = getIntent().getStringExtra("extra_thumb");
        if (TextUtils.isEmpty(thumbPath))
            thumbPath = photoPath;

        retakeText = (TextView) findViewById(R.id.retake);
        retakeText.setText(getRetakeText());

        noteView = (TextView) findViewById(R.id.note);
        photoView = (ImageView) findViewById(R.id.photo);

        sendButton = findViewById(R.id.send);
        titleInfoView = (TextView) findViewById(R.id.title_info);

        babyMessage = new BabyMessage();
        // Must be set before LoadPhotoTask runs, since decodeSampledBitmap sizes its sampling
        // against it.
        screenWidth = app.getAppInfo().screenWidth;
        initPreview();
        new LoadPhotoTask(this, thumbPath).execute();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = super.onCreateDialog(id);

        switch (id) {
        case 9004:
            // Submitting the note dialog goes to keyboardListener, which sends the message.
            dlg = new NoteDialogBuilder(this, keyboardListener).setTextWatcher(new NoteTextWatcher(this)).create();

            break;
        }

        return dlg;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        recycleBitmap(cachedBitmap);
    }

    /**
     * @return
     *      text shown on the retake button
     */
    protected abstract String getRetakeText();
    protected abstract void initPreview();
    protected abstract void onPhotoClick();

    protected View getNoteView() {
        return noteView;
    }

}

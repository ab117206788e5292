package com.ksyun.family.camera.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.sybedor.android.utils.PreferenceStore;

import com.ksyun.family.R;
import com.ksyun.family.babymsg.VideoPreviewActivity;
import com.ksyun.family.util.FamilyDirs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that the screen's clock (System.currentTimeMillis) is the looper's clock.
@Config(instrumentedPackages = "com.ksyun.family.camera.video")
public class CameraVideoTest {

    /**
     * FamilyDirs keeps the first test's storage in a static field, clips included: a clip named
     * in the same second would stand at this test's output path.
     */
    @Before
    public void ownStorage() {
        ReflectionHelpers.setStaticField(FamilyDirs.class, "storageDir",
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/.family/");
    }

    private CameraVideo open(int cameraCount) {
        for (int i = 0; i < cameraCount; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = i == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(i, info);
        }
        return Robolectric.buildActivity(CameraVideo.class).setup().get();
    }

    private static void click(CameraVideo a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String flash(CameraVideo a) {
        return PreferenceStore.getInstance(a, a.getCurrentAccount()).getString("flash_mode", null);
    }

    /**
     * The recorder's part, which the shadow leaves out: the clip on disk, its length and a first
     * frame that is red on the left and blue on the right.
     */
    private static String record(ShadowMediaRecorder recorder, long ms) throws Exception {
        File clip = new File(recorder.getOutputPath());
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 24});
        Bitmap frame = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                frame.setPixel(x, y, Color.RED);
            }
        }
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 10000, frame);
        return clip.getPath();
    }

    /** Checks the preview was opened with the clip and its thumbnail, and returns the thumbnail. */
    private static BufferedImage assertPreview(CameraVideo a, String clip) throws Exception {
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(VideoPreviewActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(clip, next.intent.getStringExtra("extra_path"));
        File thumbFile = new File(next.intent.getStringExtra("extra_thumb"));
        assertEquals(new File(clip + ".jpg"), thumbFile);
        assertTrue(a.isFinishing());
        return ImageIO.read(thumbFile);
    }

    /**
     * Back camera: torch on and off, record with the time label, the controls hidden and the
     * flash tap ignored while recording, stop → the preview. Held at 270 the back camera's
     * frame needs no turn (it was turned 180 while facing held the front camera's value).
     */
    @Test
    public void backCameraClipGoesToPreview() throws Exception {
        CameraVideo a = open(2);
        assertTrue(shadowOf(a.camera).isPreviewing());
        click(a, R.id.flash);
        assertEquals("torch", flash(a));
        assertEquals("torch", a.camera.getParameters().getFlashMode());
        click(a, R.id.flash);
        assertEquals("off", flash(a));
        new VideoOrientationListener(a, a).onOrientationChanged(280);

        click(a, R.id.c_recode);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(a, "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(640, recorder.getVideoWidth());
        assertEquals(60000, recorder.getMaxDuration());
        assertEquals(a.getString(R.string.stop), ((TextView) a.findViewById(R.id.c_recode)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.switch_camera).getVisibility());
        click(a, R.id.flash);
        assertEquals("off", flash(a));
        String clip = record(recorder, 2000);
        // Each tick comes a little after its second, so the label is read between two ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("00:02", ((TextView) a.findViewById(R.id.time)).getText().toString());

        click(a, R.id.c_recode);
        BufferedImage thumb = assertPreview(a, clip);
        assertEquals(40, thumb.getWidth());
        assertTrue(Integer.toHexString(thumb.getRGB(5, 10)), (thumb.getRGB(5, 10) & 0xFF0000) > 0xC00000);
        assertTrue(Integer.toHexString(thumb.getRGB(35, 10)), (thumb.getRGB(35, 10) & 0xFF) > 0xC0);
    }

    /**
     * Front camera (1280x720 video sizes, unlike its picture sizes), held upright: at 60 s the
     * label turns red and recording stops by itself; the thumbnail is turned a quarter to portrait.
     */
    @Test
    public void frontCameraStopsAtTheLimit() throws Exception {
        Camera front = Camera.open(1);
        front.getParameters().set("picture-size-values", "1920x1080");
        front.getParameters().set("video-size-values", "1920x1080,1280x720,640x480");
        front.release();
        CameraVideo a = open(2);
        click(a, R.id.switch_camera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        new VideoOrientationListener(a, a).onOrientationChanged(10);
        click(a, R.id.c_recode);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(a, "mediaRecorder"));
        assertEquals(720, recorder.getVideoHeight());
        String clip = record(recorder, 60000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
        TextView time = (TextView) a.findViewById(R.id.time);
        assertTrue(time.getText().toString().startsWith("00:5"));
        assertNull(shadowOf(a).peekNextStartedActivityForResult());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("00:60", time.getText().toString());
        assertEquals(a.getResources().getColor(R.color.red), time.getCurrentTextColor());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        BufferedImage thumb = assertPreview(a, clip);
        assertEquals(20, thumb.getWidth());
        assertEquals(40, thumb.getHeight());
    }

    /**
     * One camera: no switch. A stop with no clip written stays here with the controls back. Leaving
     * while recording stops the clip and hands it on.
     */
    @Test
    public void oneCameraAndNoClip() throws Exception {
        CameraVideo a = open(1);
        assertEquals(View.GONE, a.findViewById(R.id.switch_camera).getVisibility());
        Camera only = a.camera;
        click(a, R.id.switch_camera);
        assertTrue(only == a.camera && !shadowOf(only).isReleased());
        click(a, R.id.c_recode);
        click(a, R.id.c_recode);
        assertNull(shadowOf(a).peekNextStartedActivityForResult());
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.flash).getVisibility());

        CameraVideo left = open(1);
        click(left, R.id.c_recode);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(left, "mediaRecorder"));
        String clip = record(recorder, 2000);
        left.onPause();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertPreview(left, clip);
    }
}

package com.ksyun.family.camera;

import static com.ksyun.family.ServerRule.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.CameraProfile;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.ksyun.family.R;
import com.ksyun.family.ServerRule;
import com.ksyun.family.babymsg.CameraPreviewActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.JpegQualityLevels.class)
public class CameraActivityTest {

    /** The host's part: a device's table of JPEG quality levels, which Robolectric lacks. */
    @Implements(CameraProfile.class)
    public static class JpegQualityLevels {
        @Implementation
        protected static int native_get_num_image_encoding_quality_levels(int cameraId) {
            return 3;
        }

        @Implementation
        protected static int native_get_image_encoding_quality_level(int cameraId, int index) {
            return 70 + 10 * index;
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Adds cameras with these facings (0 back, 1 front) and the usual mounting angles. */
    static void cameras(int... facings) {
        for (int i = 0; i < facings.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[i];
            info.orientation = facings[i] == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
            ShadowCamera.addCameraInfo(i, info);
        }
    }

    private CameraActivity open(Intent intent) throws Exception {
        CameraActivity a = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        ServerRule.await(() -> a.loadingView.getVisibility() == View.GONE || a.isFinishing());
        return a;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Location fix(String provider, double lat) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(116.4);
        l.setTime(1400000000000L);
        return l;
    }

    /**
     * Shutter → autofocus → the JPEG to camera.jpg in a folder not yet there, with the rotation
     * and last location → preview screen; retake, then the camera key with a failed focus (the
     * 3 s timeout shoots) and a newer JPEG; the preview's result closes the screen with OK.
     */
    @Test
    public void shotGoesToPreviewWithRotationAndLocation() throws Exception {
        cameras(0, 1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 39.9));
        File dir = new File(tmp.getRoot(), "new/album");
        CameraActivity a = open(new Intent(app, CameraActivity.class).putExtra("extra_path", dir.getPath()));
        assertEquals(View.VISIBLE, a.bottomBar.getVisibility());
        assertTrue(shadowOf(a.camera).isPreviewing());
        // Device turned to about 80 degrees: the back camera (mounted at 90) shoots at 180.
        new CameraOrientationListener(a, a).onOrientationChanged(80);

        click(a, R.id.shutter);
        Camera.Parameters p = a.camera.getParameters();
        assertEquals(180, p.getInt("rotation"));
        assertEquals("39.9", p.get("gps-latitude"));
        assertEquals(90, p.getJpegQuality());
        assertEquals("auto", p.getFlashMode());
        shadowOf(a.camera).invokeAutoFocusCallback(true, a.camera);
        // The shadow's shutter hands over an empty JPEG; the device's bytes come next.
        byte[] first = {(byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9};
        new JpegPictureListener(a).onPictureTaken(first, a.camera);
        ServerRule.await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        // The tasks run one after another: the empty one before saved nothing and opened nothing.
        assertNull(shadowOf(a).peekNextStartedActivityForResult());
        assertEquals(CameraPreviewActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(1001, next.requestCode);
        File photo = new File(dir, "camera.jpg");
        assertEquals(photo.getPath(), next.intent.getStringExtra("extra_path"));
        assertArrayEquals(first, Files.readAllBytes(photo.toPath()));

        click(a, R.id.retake);
        assertEquals(CameraState.IDLE, a.state);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 31.2));
        a.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(a.camera).hasRequestedAutoFocus());
        assertEquals("31.2", a.camera.getParameters().get("gps-latitude"));
        shadowOf(a.camera).invokeAutoFocusCallback(false, a.camera);
        assertEquals(CameraState.FOCUSING, a.state);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(CameraState.SNAPSHOT_IN_PROGRESS, a.state);
        byte[] second = {(byte) 0xFF, (byte) 0xD8, 3, (byte) 0xFF, (byte) 0xD9};
        new JpegPictureListener(a).onPictureTaken(second, a.camera);
        ServerRule.await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        next = shadowOf(a).getNextStartedActivityForResult();
        assertArrayEquals(second, Files.readAllBytes(photo.toPath()));

        shadowOf(a).receiveResult(next.intent, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    /** Flash auto → off → on → auto, saved and applied; switch opens the other camera and back. */
    @Test
    public void flashCyclesAndSwitchTakesTheOtherCamera() throws Exception {
        cameras(0, 1);
        CameraActivity a = open(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class));
        for (String mode : new String[] {"off", "on", "auto"}) {
            click(a, R.id.flash);
            assertEquals(mode, PreferenceManager.getDefaultSharedPreferences(a).getString("flash_mode", null));
            assertEquals(mode, a.camera.getParameters().getFlashMode());
        }
        Camera back = a.camera;
        click(a, R.id.switch_camera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(back).isReleased());
        assertTrue(shadowOf(a.camera).isPreviewing());
        // The mirrored front preview turns the other way (270 → 90).
        assertEquals(90, shadowOf(a.camera).getDisplayOrientation());
        // The shadow stores that display angle as the mounting angle: put the mounting back.
        cameras(0, 1);
        // Front camera mounted at 270, device at 180: the picture turns by 90.
        new CameraOrientationListener(a, a).onOrientationChanged(185);
        assertEquals(90, a.displayRotation);
        click(a, R.id.switch_camera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        click(a, R.id.close);
        assertTrue(a.isFinishing());
    }

    /** Sensor angles snap to quarter turns with hysteresis; unknown keeps the last one. */
    @Test
    public void orientationSnapsWithHysteresis() throws Exception {
        cameras(0);
        CameraActivity a = open(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class));
        CameraOrientationListener l = new CameraOrientationListener(a, a);
        int[][] steps = {{40, 0, 90}, {60, 90, 180}, {130, 90, 180}, {140, 180, 270}, {-1, 180, 270},
                {300, 270, 0}, {355, 0, 90}};
        for (int[] s : steps) {
            l.onOrientationChanged(s[0]);
            assertEquals("device at " + s[0], s[1], a.deviceRotation);
            assertEquals("picture at " + s[0], s[2], a.displayRotation);
        }
    }

    /** No storage card: sdcard_invalid, and the camera key is ignored after it. */
    @Test
    public void noStorageTellsAndStops() throws Exception {
        cameras(0, 1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        CameraActivity a = open(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class));
        click(a, R.id.shutter);
        shadowOf(a.camera).invokeAutoFocusCallback(true, a.camera);
        assertEquals(a.getString(R.string.sdcard_invalid), toast());
        a.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(a.camera).hasRequestedAutoFocus());
        assertFalse(a.isFinishing());
    }

    /**
     * One camera: switch hidden, a tap only tells. No camera: opening fails and the screen closes;
     * open_camera_fail can't be shown from the worker thread (no looper there), so the task's
     * init_camera_error is what the user reads.
     */
    @Test
    public void oneCameraCannotSwitchAndNoCameraCloses() throws Exception {
        cameras(0);
        CameraActivity a = open(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class));
        assertEquals(View.GONE, a.findViewById(R.id.switch_camera).getVisibility());
        Camera only = a.camera;
        click(a, R.id.switch_camera);
        assertEquals(a.getString(R.string.cannot_switch_camera), toast());
        assertTrue(only == a.camera && !shadowOf(only).isReleased());

        ShadowCamera.clearCameraInfo();
        CameraActivity none = open(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class));
        ServerRule.await(() -> none.isFinishing());
        assertEquals(a.getString(R.string.init_camera_error), toast());
        assertTrue(none.isFinishing());
    }
}

package com.ksyun.family.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * 相机方向工具
 */
public class CameraUtil {

    /**
     * Degrees past a 45 degree boundary before the rounded orientation moves on, so a device held
     * near a boundary does not flip back and forth.
     */
    private static final int ORIENTATION_HYSTERESIS = 5;

    /**
     * Rounds a sensor orientation (0..359) to 0, 90, 180 or 270. The previous value is kept until
     * the new one is more than 45 + ORIENTATION_HYSTERESIS degrees away from it.
     */
    public static int roundOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation;
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            int dist = Math.abs(orientation - orientationHistory);
            dist = Math.min(dist, 360 - dist);
            changeOrientation = dist >= 45 + ORIENTATION_HYSTERESIS;
        }
        if (changeOrientation) {
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }

    /**
     * The rotation of the activity's display in degrees: 0, 90, 180 or 270.
     */
    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The rotation a picture from this camera needs for the device orientation: the front camera
     * turns against the device (mirrored), the back camera with it.
     */
    public static int computeRotation(Camera.CameraInfo info, int orientation) {
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation - orientation + 360) % 360;
        }
        return (info.orientation + orientation) % 360;
    }

    /**
     * Before API 9 there is no CameraInfo: the one camera is taken as a back camera mounted at 90
     * degrees, as on most phones.
     */
    public static int computeLegacyRotation(int orientation) {
        return (90 + orientation) % 360;
    }

    /**
     * Rotates the bitmap clockwise by degrees (negative turns the other way). A whole turn, or a
     * null bitmap, comes back unchanged; otherwise the source is recycled once the rotated copy
     * exists, since callers replace their reference with the result.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}

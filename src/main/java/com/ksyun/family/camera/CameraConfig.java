package com.ksyun.family.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.location.Location;

/**
 * 相机配置
 */
class CameraConfig {

    /**
     * Facing and mounting angle of every camera, indexed by camera id; read by init.
     */
    private static Camera.CameraInfo[] cameraInfos;

    /**
     * Reads the info of each camera; the camera screen calls it each time it is created.
     */
    static synchronized void init(Context context) {
        int count = Camera.getNumberOfCameras();
        cameraInfos = new Camera.CameraInfo[count];
        for (int i = 0; i < count; i++) {
            cameraInfos[i] = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfos[i]);
        }
    }

    /**
     * Turns the preview of the opened camera upright for the activity's display rotation (the
     * front camera's preview is mirrored, so it turns the other way). init must have run.
     */
    static void setDisplayOrientation(Context context, int cameraId, Camera camera) {
        Camera.CameraInfo info = cameraInfos[cameraId];
        int degrees = CameraUtil.getDisplayRotation((Activity) context);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * Replaces the GPS data of the picture with the location; with no location the picture
     * carries none.
     */
    static void setLocation(Camera.Parameters params, Location location) {
        params.removeGpsData();
        if (location != null) {
            params.setGpsLatitude(location.getLatitude());
            params.setGpsLongitude(location.getLongitude());
            params.setGpsAltitude(location.hasAltitude() ? location.getAltitude() : 0);
            params.setGpsTimestamp(location.getTime() / 1000);
            params.setGpsProcessingMethod(location.getProvider());
        }
    }
}

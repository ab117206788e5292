/*
 * Reads a photo file's EXIF orientation tag and turns it into degrees for rotating the image.
 */
package com.ksyun.family.camera;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

/**
 * 照片工具
 */
public class PhotoUtil {

    /**
     * 照片Exif参数
     *
     * @param photoPath 照片的地址
     * @return rotate 旋转角度
     */
    public static int getExifRotation(String photoPath) {
        // Starts at 0 so a file that cannot be read is reported as upright.
        int rotate = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(photoPath);
            // 读取图片中相机方向信息
            int ori = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotation tags map to degrees, e.g. ORIENTATION_ROTATE_270 gives
            // 270. A missing tag is read as ORIENTATION_NORMAL, and it and the mirrored values
            // fall to 0.
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                default:
                    rotate = 0;
                    break;
            }
            Log.v("PhotoUtil", "Exif orientation: " + ori);
        } catch (IOException e) {
            // The error is only printed and the method still returns 0.
            e.printStackTrace();
        }
        return rotate;
    }

}

package com.ksyun.family.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.ImageView;

import java.io.File;
import java.lang.reflect.Field;

import cn.sybedor.android.utils.SdkCompat;
import cn.sybedor.android.log.LogUtil;

public class BitmapLoader {

    private final int maxSize;
    private Context context;

    public BitmapLoader(Context context) {
        maxSize = getMaxCacheSize(context);
        this.context = context;
    }

    private static int floorPowerOfTwo(int x) {
        int r = 1;
        while (r <= x) {
            r <<= 1;
        }
        return r >> 1;
    }

    private static int computeSampleSize(
            int width, int height, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {

        int scale = 1;
        switch (scaleType) {
            case CENTER:
            case MATRIX:
                scale = 1;
                break;
            case CENTER_CROP:
            case FIT_XY:
                float w = maxWidth > 0 ? (float) width / maxWidth : Float.MAX_VALUE;
                float h = maxHeight > 0 ? (float) height / maxHeight : Float.MAX_VALUE;
                scale = Math.max(1, (int)Math.min(w, h));
                break;
            case CENTER_INSIDE:
            case FIT_CENTER:
            case FIT_START:
            case FIT_END:
            default:
                float wr = maxWidth > 0 ? (float) width / maxWidth : 1.0f;
                float hr = maxHeight > 0 ? (float) height / maxHeight : 1.0f;
                scale =  Math.max(1, (int)Math.ceil(Math.max(wr, hr)));
        }

        return scale;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static int getMaxCacheSize(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        int sdkInt = SdkCompat.getSdkInt();
        
        int maxSize = 8 * 1024 * 1024;
        if (sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
            int max = am.getLargeMemoryClass() * 1024 * 1024;
            maxSize = Math.max(max / 8, Math.min(max / 4 * 3, 64 * 1024 * 1024));
        } else if (sdkInt >= Build.VERSION_CODES.ECLAIR) {
            int max = am.getMemoryClass() * 1024 * 1024;
            maxSize = Math.max(max / 8, Math.min(max / 2, 8 * 1024 * 1024));
        }
        LogUtil.debug("BitmapCreater", "BitmapCreater MaxSize set to " + maxSize);
        return maxSize;
    }

    public Bitmap decodeSampled(File file, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
        Bitmap bitmap = null;
        BitmapFactory.Options options;
        int height;
        int width;

        // Decode image size only
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        height = options.outHeight;
        width = options.outWidth;
        if (width < 0 || height < 0) {
            return null;
        }

        int sampleSize = 1;
        if (maxWidth > 0 && maxHeight > 0) {
            sampleSize = computeSampleSize(width, height, maxWidth, maxHeight, scaleType);
        }
        sampleSize = floorPowerOfTwo(sampleSize);
        LogUtil.debug("BitmapCreater", sampleSize + " target " + width / sampleSize
                + " " + height / sampleSize);

        options = new BitmapFactory.Options();
        // Perform actual decode content
        options.inSampleSize = sampleSize;

        try {
            Field field = options.getClass().getField("inNativeAlloc");
            field.setBoolean(options, true);
        } catch (Exception ignore) {
        }

        try {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (Throwable throwable) {
            try {
                System.gc();
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            } catch (Throwable throwable1) {
                LogUtil.warn("BitmapCreater", "Failed decode bitmap file.", throwable1);
            }
        }
        return bitmap;
    }



}

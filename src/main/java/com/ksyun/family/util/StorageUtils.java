package com.ksyun.family.util;

import android.os.Environment;
import android.text.TextUtils;

public class StorageUtils {
    
    public static final boolean isExternalStorageMounted() {
        return TextUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED);
    }
}

package com.ksyun.family.util;

import java.io.File;
import java.util.Locale;

public class MediaUtils {

    private static final String[] IMAGE_EXTENSIONS = { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp" };

    /**
     * An existing file whose name ends with an image extension, in any case. A path without an
     * extension, such as a content uri's path, is not an image file.
     */
    public static boolean isImageFile(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        String name = file.getName().toLowerCase(Locale.US);
        for (String extension : IMAGE_EXTENSIONS) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}

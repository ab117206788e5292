/*
 * Default configuration used when no custom config class loads: storage goes to a fixed
 * subdirectory of external storage, and other settings keep the base defaults.
 */
package com.ksyun.family.service;

import android.content.Context;
import android.os.Environment;

import java.io.File;

class DefaultServiceConfig extends ServiceConfig {

    DefaultServiceConfig(Context context) {
        super(context);
    }

    @Override
    public String getStoragePath() {
        return new File(Environment.getExternalStorageDirectory(), "Sybedor").getPath();
    }

}

package com.ksyun.family.setting;

import android.os.AsyncTask;

import com.ksyun.family.util.FamilyDirs;

import cn.sybedor.android.utils.FileUtils;

import java.io.File;

/**
 * Runs clearCache off the UI thread and then dismisses the progress dialog that
 * ClearCacheClickListener showed before starting it.
 */
class ClearCacheTask extends AsyncTask<Void, Void, Void> {
    final SettingActivity activity;

    ClearCacheTask(SettingActivity activity) {
        super();
        this.activity = activity;
    }

    protected Void clearCache(Void... params) {

        // Deletes the directory returned by FamilyDirs.getStorageDir() through FileUtils.delete.
        // It is made again, so the folder is left in place, empty.
        File f = new File(FamilyDirs.getStorageDir());
        FileUtils.delete(f);
        f.mkdirs();

        return null;
    }

    /**
     * Runs on the UI thread once doInBackground returns, so touching the dialog is allowed here.
     */
    protected void onCacheCleared(Void result) {
        super.onPostExecute(result);
        activity.dismissProgressDialog();

    }

    @Override
    protected Void doInBackground(Void... params) {
        return clearCache(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        onCacheCleared(result);
    }

}

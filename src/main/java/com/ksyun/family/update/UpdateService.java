/*
 * Handles each intent on the IntentService worker thread: reads a VersionInfo from the intent,
 * streams its downloadUrl into a temp file in the storage dir, renames that to an APK name built
 * from the version code, and starts the package installer on it. A missing extra, a non-200 reply,
 * an exception or a failed rename each end the work with no installer shown.
 */
package com.ksyun.family.update;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ksyun.family.util.FamilyDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK of the version in extra_version into the storage dir, then opens the
 * installer on it.
 */
public class UpdateService extends IntentService {

    public UpdateService() {
        super("UpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        VersionInfo version = intent.getParcelableExtra("extra_version");
        if (version == null) {
            return;
        }
        FamilyDirs.ensureDir(FamilyDirs.getStorageDir());
        // For versionCode 42 the download is written to family_42.apk.temp and only renamed to
        // family_42.apk once complete, so the installer is pointed at a fully written file.
        File apk = new File(FamilyDirs.getStorageDir(), "family_" + version.versionCode + ".apk");
        File temp = new File(apk.getPath() + ".temp");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(version.downloadUrl).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w("UpdateService", "download " + version.downloadUrl + ": " + conn.getResponseCode());
                return;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            in.close();
            conn.disconnect();
            // A failed rename leaves the temp file in place and skips the installer.
            if (!temp.renameTo(apk)) {
                return;
            }
        } catch (Exception e) {
            Log.w("UpdateService", "download " + version.downloadUrl, e);
            // Drops the partly written temp file after a failed download.
            temp.delete();
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // The activity is started from a Service, not an Activity, so it needs a new task.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(install);
    }
}

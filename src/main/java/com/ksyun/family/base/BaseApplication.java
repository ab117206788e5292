/*
 * Application base that records in each process whether it is the main one, installs a crash
 * handler chained to the previous handler, and at start-up sends crash text saved by the last run
 * as a report before deleting that file. attachBaseContext sets up ContextHolder and the process
 * info before onCreate. onCreate installs the handler first so later start-up steps are covered.
 * Two system properties drive the debug crash log that CrashHandler writes.
 */
package com.ksyun.family.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import cn.sybedor.android.log.LogController;
import cn.sybedor.android.log.LogUtil;
import cn.sybedor.android.log.ReportStore;
import cn.sybedor.android.utils.ContextHolder;
import cn.sybedor.android.utils.SystemProperties;

import com.ksyun.family.log.CrashReport;
import com.ksyun.family.provider.KssProvider;
import com.ksyun.family.service.ServiceManagerClient;
import com.ksyun.family.service.ServiceManagerListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class BaseApplication extends Application implements ServiceManagerListener {
    /**
     * Read once at class load; when true, CrashHandler also appends each crash to crashLogPath.
     */
    static boolean debug = SystemProperties.getBoolean("ksc.app.debug", false);
    /**
     * The ksc.app.log.crash property can override this path; the default is ksc_crash.log at the
     * external storage root.
     */
    static String crashLogPath = SystemProperties.get("ksc.app.log.crash", Environment.getExternalStorageDirectory() + "/ksc_crash.log");
    private ServiceManagerClient serviceManager;
    /**
     * Set in initProcessInfo and stays false when the current pid is not in the running process
     * list.
     */
    private boolean mainProcess = false;

    private void initProcessInfo() {
        List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        int pid = android.os.Process.myPid();
        ActivityManager.RunningAppProcessInfo process = null;
        // Finds this process by pid to learn its name.
        for (ActivityManager.RunningAppProcessInfo current : processes) {
            if (current.pid == pid) {
                process = current;
                break;
            }
        }
        if (process != null) {
            // The main process runs under the package name; secondary processes, such as those
            // named package:suffix, differ.
            mainProcess = TextUtils.equals(process.processName, getPackageName());
            LogUtil.verbose("KscApplication", "Process: " + process.processName + " started");
        }
    }

    private void installCrashHandler() {
        // Kept so the new handler can hand the crash on after its own work.
        Thread.UncaughtExceptionHandler captured = Thread.getDefaultUncaughtExceptionHandler();
        // An existing CrashHandler is not chained, so repeated installs never wrap one
        // CrashHandler inside another and record each crash twice.
        if (captured instanceof CrashHandler) {
            captured = null;
        }
        CrashHandler handler = new CrashHandler(this, captured);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // onCreate runs on the main thread, so the main thread also gets the handler directly,
        // replacing any per-thread handler it had.
        Thread.currentThread().setUncaughtExceptionHandler(handler);
    }

    private void uploadCrashLog() {
        File file = new File(CrashReport.CRASH_TEMP_LOG);
        // Nothing to send when the temp log is missing or empty.
        if (file == null || !file.exists() || file.length() <= 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        try {
            InputStream inputStream = new FileInputStream(CrashReport.CRASH_TEMP_LOG);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                // Reads with the default charset line by line and adds a newline after each line.
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line + "\n");
                }
                inputStream.close();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            // The temp log is deleted whether or not reading worked, so each saved crash is read
            // at most once.
            if (file != null) {
                file.delete();
            }
        }
        String crashContent = sb.toString();
        // If reading failed part way, the text gathered so far is still sent. A file with only
        // blank lines yields newlines and is sent too.
        if (TextUtils.isEmpty(crashContent)) {
            return;
        }
        // Sent through the ReportStore instance for this context with type appError and the file
        // text as content.
        ReportStore.getInstance(this).send(new CrashReport("", "appError", crashContent));
    }

    /**
     * Called by the crash handler before the previous handler; does nothing by default.
     */
    protected void handleUncaughtException(Thread thread, Throwable ex) {
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before any content provider is created and before onCreate, so
        // early code can already reach the context.
        ContextHolder.init(this);
        initProcessInfo();
    }

    /**
     * Empty service manager callbacks; subclasses may override them.
     */
    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    /**
     * Only forwards to the superclass; initProcessInfo gets the activity service through it.
     */
    @Override
    public Object getSystemService(String name) {
        return super.getSystemService(name);
    }

    public ServiceManagerClient getServiceManager() {
        return serviceManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed first so exceptions from the later start-up steps reach it.
        installCrashHandler();
        KssProvider.initAuthority(this, KssProvider.class);
        LogUtil.setListener(LogController.getInstance(this));
        // This application passes itself as both context and listener.
        serviceManager = new ServiceManagerClient(this, this);
        // Runs last, after logging is wired to LogController, so any start that finds the temp
        // file sends the previous crash.
        uploadCrashLog();
    }

}

/*
 * Default uncaught-exception handler that BaseApplication installs. Each crash is logged through
 * LogUtil and appended to the debug crash log when debug is on. It then overwrites
 * CrashReport.CRASH_TEMP_LOG with the same report for upload on the next start. Finally it calls
 * app.handleUncaughtException and then the previously installed handler. Each file write swallows
 * its own errors so the later steps still run.
 */
package com.ksyun.family.base;

import cn.sybedor.android.log.LogUtil;
import cn.sybedor.android.utils.FileUtils;

import com.ksyun.family.log.CrashReport;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

class CrashHandler implements Thread.UncaughtExceptionHandler {
    final BaseApplication app;
    /**
     * Null when BaseApplication found a CrashHandler already installed; then the chain stops after
     * handleUncaughtException.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(BaseApplication application, Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler) {
        this.app = application;
        this.defaultHandler = defaultUncaughtExceptionHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        LogUtil.error("UncaughtException-" + thread.getName(), e.getMessage(), e);
        if (BaseApplication.debug) {
            PrintStream writer = null;
            try {
                // Append mode keeps every crash in the debug log; autoflush is off and close
                // flushes.
                writer = new PrintStream(new FileOutputStream(
                        BaseApplication.crashLogPath, true), false);
                writer.print("#====== ");
                // toGMTString stamps the entry in GMT whatever the device time zone.
                writer.print(new Date().toGMTString());
                writer.println(" ======");
                writer.print("UncaughtException:");
                if (thread != null) {
                    writer.print(thread.getName());
                    writer.print("(" + thread.getId() + ")");
                }
                writer.println();
                if (e != null) {
                    e.printStackTrace(writer);
                    // One level of cause is also written separately under Case trace.
                    Throwable excpt = e.getCause();
                    if (excpt != null) {
                        writer.println("Case trace:");
                        excpt.printStackTrace(writer);
                    }
                }
            } catch (Throwable t) {
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Throwable t) {
                    }
                }
            }
            // 509 == 0775 (rwxrwxr-x)
            FileUtils.setPermissions(BaseApplication.crashLogPath, 509, 0, 0);
        }

        // This write happens whether or not debug is on.
        PrintStream tmpWriter = null;
        try {
            // append false keeps only the latest crash in the temp file;
            // BaseApplication.uploadCrashLog reads and deletes it on the next start.
            tmpWriter = new PrintStream(new FileOutputStream(
                    CrashReport.CRASH_TEMP_LOG, false), false);
            tmpWriter.print("#====== ");
            tmpWriter.print(new Date().toGMTString());
            tmpWriter.println(" ======");
            tmpWriter.print("UncaughtException:");
            if (thread != null) {
                tmpWriter.print(thread.getName());
                tmpWriter.print("(" + thread.getId() + ")");
            }
            tmpWriter.println();
            if (e != null) {
                e.printStackTrace(tmpWriter);
                Throwable excpt = e.getCause();
                if (excpt != null) {
                    tmpWriter.println("Case trace:");
                    excpt.printStackTrace(tmpWriter);
                }
            }

        } catch (Throwable t) {
        } finally {
            if (tmpWriter != null) {
                try {
                    tmpWriter.close();
                } catch (Throwable t) {
                }
            }
        }

        // Runs after both files are written, so a subclass sees the crash already recorded.
        app.handleUncaughtException(thread, e);

        // The previous handler runs last, so anything it does, such as ending the process, cannot
        // cut the recording short.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, e);
        }
    }
}

/*
 * Runs on the log thread's looper and routes each message to LogController by its what code,
 * casting obj to LogRecord, UploadCallback or InfoReport to match.
 */
package cn.sybedor.android.log;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

class LogHandler extends Handler {
	
	final LogController controller;
    
    public LogHandler(LogController ctrl, Looper looper) {
	    super(looper);
	    this.controller = ctrl;
    }

	@Override
    public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case LogController.WHAT_UPDATE_RECORD:
				LogRecord record = (LogRecord) msg.obj;
				controller.writeRecord(record);
				break;
				
			case LogController.WHAT_COMMIT_ZIP_FILE:
				controller.uploadLog((UploadCallback) msg.obj);
				break;
				
			case LogController.WHAT_SEND_REPORT:
				InfoReport report = (InfoReport) msg.obj;
				controller.sendReport(report);
				break;
			default: 
				break;
			}
		} catch (Throwable e) {
			Log.w("LogCtrl", "Meet Exception: ", e);
		}	    
    }
}

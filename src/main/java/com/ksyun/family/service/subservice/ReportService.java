/*
 * Collects logs and uploads them on AlarmManager schedules whose intents come back through
 * KscService as actions. When collection is enabled, onStart arms a repeating make-file alarm from
 * the next 03:00 and a send alarm two minutes out; when it is disabled, onStart cancels both. Each
 * action starts a worker thread, guarded by a flag under mLocker, that either turns ReportStore
 * log files into send files or posts the send files over HTTP. The switch is stored in
 * SharedPreferences and is also exposed over Binder.
 */
package com.ksyun.family.service.subservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.sybedor.android.log.LogUtil;
import cn.sybedor.android.log.ReportStore;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.HttpUtils;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.android.utils.SystemProperties;

import com.ksyun.family.service.KscService;
import com.ksyun.family.service.ServiceConfig;
import com.ksyun.family.service.ServiceConfigFactory;
import com.ksyun.family.service.SubService;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * 日志收集对外提供服务
 */
public class ReportService extends IReportService$Stub implements SubService {
    private final KscService mService;
    final Object mLocker = new Object();
    boolean mSending = false;
    boolean mConverting = false;
    /**
     * The fixed request code and FLAG_UPDATE_CURRENT make prepareSend and cancelSend reuse one
     * PendingIntent, so each new set replaces the pending send alarm.
     */
    private final PendingIntent mSendOperation;
    private final SharedPreferences mPreferences;
    private final String mReportLogRoot;
    
    /**
     * When above zero, sent files are copied into the log directory and pruned by mFileFilter.
     * When zero or less, no copies are kept and nothing is pruned.
     */
    final long mReportLogExistDuration;
    /**
     * The wifi-only rule is read from isReportSentOnlyOnWifi in the config.
     */
    private final boolean mSendReportLogOnlyOnWifi;
	private static final long ONE_DAY = 24 * 60 * 60 * 1000l;
    
    public ReportService(KscService service) {
    	this.mService = service;
    	this.mPreferences = this.mService.getSharedPreferences
                (ReportService.PREF_NAME, Context.MODE_PRIVATE);
    	Intent intent = new Intent(mService, KscService.class);
        intent.setAction(ACTION_SEND_FILE);
        this.mSendOperation = PendingIntent.getService(mService, ACTION_SEND_FILE.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        ServiceConfig config = ServiceConfigFactory.getConfig(mService);
        mReportLogExistDuration = config.getReportLogKeepTime();
        mReportLogRoot = config.getStoragePath();
        mSendReportLogOnlyOnWifi = config.isReportSentOnlyOnWifi();
    }
    
    public long needKeepService() {
        return 0 ;
    }
    
    public boolean isEnabled(){
        // Collection stays on until setEnable(false) has been stored.
        return mPreferences.getBoolean(PREF_KEY_OPEN, true);
    }
    
    public void setEnable(boolean open){
        mPreferences.edit().putBoolean(PREF_KEY_OPEN, open).commit();
    }
    
    public static String[] getDepends() {
        return new String [] { } ;
    }
    
	public void onCreate() {
		// mReportStore is set only here, so onCreate must run before any store or send work.
		mReportStore = ReportStore.getInstance(mService);
		mService.registerAction(ACTION_MAKE_FILE, this);
        mService.registerAction(ACTION_SEND_FILE, this);
        mService.registerEventReceiver("KscService.CONNECTIVITY_CHANGE", this);
	}

    public void onDestroy() {
        mService.unregisterAction(ACTION_MAKE_FILE);
        mService.unregisterAction(ACTION_SEND_FILE);
        mService.unregisterEventReceiver("KscService.CONNECTIVITY_CHANGE", this);
        cancelSend();
	}

    public void onEventSent(Intent intent) {
    }

	public void onReceiveAction(Intent intent) {
		String action = intent.getAction();
		if (TextUtils.equals(ACTION_MAKE_FILE, action)) {
			checkStoreData();
		} else if (TextUtils.equals(ACTION_SEND_FILE, action)) {
			checkSendData();
		}
	}

	public void onReceiveEvent(SubService sender, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.equals("KscService.CONNECTIVITY_CHANGE", action)) {
            // A network coming back schedules a send two minutes later; losing it cancels the
            // pending send.
            if (NetworkUtils.isNetworkAvailable(mService)) {
                prepareSend();
            } else {
                cancelSend();
            }
        }
    }

	public void onStart() {
       Intent intent;
       AlarmManager am = (AlarmManager) mService.getSystemService
                    (Context.ALARM_SERVICE);
       intent = new Intent(mService, KscService.class);
       intent.setAction(ACTION_MAKE_FILE);
       PendingIntent mMakeFileOperation = PendingIntent.getService(mService, 
                    ACTION_MAKE_FILE.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
       if (isEnabled()) {
    	   // The alarm first fires at the next 03:00 from getNotifyTime and then about every two
    	   // hours. Timing is inexact, and an RTC alarm does not wake the device.
    	   am.setInexactRepeating(AlarmManager.RTC, getNotifyTime(), AlarmManager.INTERVAL_HOUR * 2, mMakeFileOperation);
           prepareSend();
       } else {
           am.cancel(mMakeFileOperation);
           cancelSend();
       }
       // Runs a conversion now whatever the switch says, because doCheckStoreData itself returns
       // early when collection is off.
       checkStoreData();
	}
	
	
	private void checkStoreData() {
        synchronized (mLocker) {
            // The flag is tested and set together under the lock, so a call made while mConverting
            // is true starts no second thread.
            if (mConverting) {
                return ;
            }
            mConverting = true;
        }
        
        StoreLogThread thread = new StoreLogThread(this);
        thread.start();
    }
	
	private void checkSendData() {
        synchronized (mLocker) {
            if (mSending) {
                return ;
            }
            mSending = true;
        }
        
        SendLogThread thread = new SendLogThread(this);
        thread.start();
    }
	
	/**
	 * Runs on StoreLogThread. A log file is deleted only when it has a non-empty name and
	 * moveToSendFile succeeds.
	 */
	final void doCheckStoreData() {
		List<File> logFiles = mReportStore.getLogFiles();
		if (logFiles == null || logFiles.isEmpty() || !isEnabled()) {
			return;
		}

		Iterator<File> iterator = logFiles.iterator();
		File logFile;
		while (true) {
			if (!iterator.hasNext()) {
				return;
			}
			logFile = iterator.next();
			try {
				String name = mReportStore.getLogName(logFile);
				if (!TextUtils.isEmpty(name) && mReportStore.moveToSendFile(logFile, name)) {
                    FileUtils.delete(logFile);
				}
			} catch (Throwable e) {
				LogUtil.warn(LOG_TAG, "Failed cover log file: "
						+ logFile, e);
			}
		}
	}
	
	/**
	 * Uploads only when files are waiting, collection is on and a network is up. Under the
	 * wifi-only rule with no wifi, uploads are skipped but pruning still runs.
	 */
	final void doCheckSendData() {
		List<File> files = mReportStore.getPreSendFiles();
		if (files == null || files.isEmpty()) {
			return;
		}
		if (!isEnabled()) {
			return;
		}
		if (!NetworkUtils.isNetworkAvailable(this.mService)) {
			return;
		}
        Exception error = null;
		File[] waitSends = files.toArray(new File[files.size()]);
		File f = new File(mReportLogRoot, "log");
		if (!f.exists()) {
			f.mkdirs();
		}
		// 仅限wifi发送时检测是否在wifi下，若不是就放弃发送
		if (!this.mSendReportLogOnlyOnWifi || NetworkUtils.isWifiConnected(mService)) {
	        // 上传日志记录
			for (File waitSend : waitSends) {
				try {
					// The ksc.report.url system property can override the target address.
					HttpUtils.postFile(SystemProperties.get("ksc.report.url", SEND_URL), waitSend, SEND_USERAGENT, true);
					if (mReportLogExistDuration > 0 && f.exists() && f.isDirectory()) {
		        		FileUtils.copyFile(waitSend, new File(f, waitSend.getName()));
	        		}
					// A file is deleted only after postFile returns without throwing, so a file
					// whose post throws stays queued.
					waitSend.delete();
				} catch (Exception e) {
					// Only the last failure is kept, and the loop goes on with the remaining
					// files.
					error = e;
				}
			}
        }
		if(mReportLogExistDuration > 0){
			if(f.exists() && f.isDirectory()){
				File[] expiredFiles = f.listFiles(mFileFilter);
				for (File file : expiredFiles) {
					FileUtils.delete(file);
				}
			}
		}
		if (error != null) {
			// Rethrows the stored exception unchanged after pruning, with no throws clause.
			throw sneakyThrow(error);
		}
	}
	
	private final FileFilter mFileFilter = new ExpiredLogFilter(this);
    private ReportStore mReportStore;
    private static final String ACTION_MAKE_FILE = "ReportService.MAKE_FILE";
    private static final String ACTION_SEND_FILE = "ReportService.SEND_FILE";
    private static final String LOG_TAG = "ReportService";
    private static final String SEND_URL = "https://info.example";
    private static final String SEND_USERAGENT = "appclient; android";
    private static final String PREF_NAME = LOG_TAG;
    private static final String PREF_KEY_OPEN = PREF_NAME + ".OPEN";
    private static final long SEND_WAIT_TIME = 2 * 60 * 1000;
	
	/**
	 * Starts from today's 03:00:00 in local time, keeping the current milliseconds, and adds a day
	 * at a time until the result is after now. At 14:00 this gives tomorrow's 03:00; at 01:00 it
	 * gives today's 03:00.
	 */
	private long getNotifyTime(){
    	Date date = new Date();
    	date.setHours(3);
    	date.setMinutes(0);
    	date.setSeconds(0);
    	long result = date.getTime();
    	long current = System.currentTimeMillis();
    	while(result <= current){
    		result += ONE_DAY;
    	}
    	return result;
    }
	
	private void prepareSend() {
        AlarmManager am = (AlarmManager) mService.getSystemService
                (Context.ALARM_SERVICE);
        long current = SystemClock.elapsedRealtime();
        // A one-shot alarm two minutes ahead on the elapsed-realtime clock, which does not wake
        // the device.
        long triggerAtTime = current + SEND_WAIT_TIME;
        am.set(AlarmManager.ELAPSED_REALTIME, triggerAtTime, mSendOperation);
    }
	
    private void cancelSend() {
        AlarmManager am = (AlarmManager) mService.getSystemService
                (Context.ALARM_SERVICE);
        am.cancel(mSendOperation);
    }

    // 不声明受检异常而直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the unchecked cast lets the
        // original exception through. The return type exists only so that callers can write throw.
        throw (T) thrown;
    }

}

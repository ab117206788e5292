/*
 * Process-wide singleton that receives log lines through onLog, writes them to a per-process file
 * on external storage, and trims that file when it grows. It also zips and uploads the log
 * directory and sends InfoReport packets over UDP. All file and network work runs on one daemon
 * HandlerThread: onLog and other senders post messages to LogHandler, which calls writeRecord,
 * uploadLog or sendReport. Apart from finalize, logFile, writer and channel are therefore only
 * touched on that thread. ensureWriter runs before each write and creates, trims or reopens the
 * file as needed.
 */
package cn.sybedor.android.log;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.utils.AppInfo;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.HttpUtils;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.android.utils.StorageUtils;
import cn.sybedor.android.utils.SystemProperties;
import cn.sybedor.android.utils.ZipUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class LogController implements LogListener {
	
	/**
	 * Message codes dispatched by LogHandler; each expects a specific obj type.
	 */
	static final int WHAT_UPDATE_RECORD = 1000;
	static final int WHAT_SEND_REPORT = 1001;
	static final int WHAT_COMMIT_ZIP_FILE = 1002;
	
	private static volatile LogController instance;
	
	private final Context context;
	
	private final Handler handler;
	
	private File logFile;
	
	private Writer writer;
	
	private FileChannel channel;
	
	
	/**
	 * Shared format for zip file names and record timestamps.
	 */
	final static SimpleDateFormat 
			fileNameFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
	private final HashSet allowedTags = new HashSet();
	
	private String account = "";
	/**
	 * 1 MiB (128 * 8 * 1024 = 1,048,576 bytes); trimming keeps the last half of this.
	 */
	private long maxLogSize = 128 * 8 * 1024;
	
	/**
	 * The handler must be set before onLog, since onLog posts to it; the first record is queued,
	 * not written here.
	 */
	private LogController(Context context) {
		this.context = context;
		HandlerThread thread = 
				new HandlerThread("log_thread", Process.THREAD_PRIORITY_LOWEST);
		thread.setDaemon(true);
		thread.start();
		
		handler = new LogHandler(this, thread.getLooper());
		
		onLog(Log.WARN, "LogCtrl", String.format(
				"Start record log on %s version %d pid %d.", 
				this.context.getPackageName(), 
				AppInfo.getVersionCode(this.context), Process.myPid()), null);
	}
	
	/**
	 * Double-checked locking on a volatile field; only the first call's context is kept and later
	 * ones are ignored.
	 */
	public static LogController getInstance(Context context) {
		LogController c = instance;
		if (c == null) {
			synchronized (LogController.class) {
				c = instance;
				if (c == null) {
					c = new LogController(context);
					instance = c;
				}
			}
		}
		return c;
	}
	
	//下面的方法为 Handler的回调方法
	void uploadLog(UploadCallback callback) 
			throws IOException {
		if (context == null)  {
			callback.onUploadResult(false, "");
			return ;
		}
		// Having no log to send counts as success, with an empty file name.
		if (logFile == null || !logFile.exists() || logFile.length() <= 0) {
			callback.onUploadResult(true, "");
			return ;
		}
		
		// Closes the writer so the file is complete before trimming and zipping; the next write
		// reopens it.
		closeWriter();
		
		trimLogFile();
		
		final File parent = new File(logFile.getParent());
		if (!parent.isDirectory()) {
			return ;
		}
		// Every file in the log directory is zipped, including logs of the app's other processes.
		final File[] logFiles = parent.listFiles();
		
		final String zipName = account + "_" + 
				fileNameFormat.format(new Date()) +
				".zip";
		
		File zipFile = new File(logFile.getParent(), zipName);
		try {
			ZipUtils.zip(zipFile, logFiles);
			// The upload URL comes from a system property, with a built-in default.
			String url = SystemProperties.get("ksc.log.upload.url", "http://log-upload.example:8080/checkup.do?type=android");
			HttpUtils.uploadFile(url, "Filedata", zipFile);
			
			callback.onUploadResult(true, zipFile.getName());
			
			// Only the current process's log is deleted after a successful upload; the finally
			// block deletes the zip in every case.
			logFile.delete();
		} catch (Exception e) {
			callback.onUploadResult(false, zipFile.getName());
		} finally {
			if (zipFile != null) {
				zipFile.delete();
			}
		}
	}
	
	void writeRecord(LogRecord record) throws IOException {
		if (context == null)
			return ;
		
		//只输出warn级别以上的日志和已开放的日志
		if (record.level < Log.WARN 
				&& !allowedTags.contains(record.tag))
			return ;
		// Records are dropped while external storage is not mounted.
		if (!Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			return ;
		}
		
		ensureWriter();
		// Holds an exclusive lock on the whole file during the write and releases it even if
		// writing fails.
		FileLock lock = channel.lock();
		try {
			if (writer != null) {
				writer.write(record.toString());
				writer.append("\r\n");
				writer.flush();
			}
		} finally {
			lock.release();
		}
	}
	
	void sendReport(InfoReport report)
			throws IOException {
		if (context == null)
			return ;
		
		String content = "";
		// Without a network nothing is sent and content stays empty.
		if (NetworkUtils.isNetworkAvailable(context)) {
			content = report.buildReport(context, account);
			InetAddress dst = InetAddress
					.getByName("analysis.example");
			DatagramSocket dgSocket = new DatagramSocket();
			try {
				byte[] data = content.getBytes("UTF-8");
				DatagramPacket dp = new DatagramPacket(data, data.length, dst,
						8080);
				dgSocket.send(dp);
			} finally {
				dgSocket.close();
			}
		}
		// The record is at INFO, so writeRecord keeps it only if "LogCtrl" is in allowedTags;
		// transSpeed reports are never logged.
		if (!TextUtils.equals(report.infoType, "transSpeed"))
		    writeRecord(new LogRecord(Log.INFO, "LogCtrl", content, null));
	}
	
	//下面的方法为内部方法
	static char levelToChar(int level) {
		// Any other level, such as Log.ASSERT, maps to 'V'.
		switch (level) {
		case Log.VERBOSE:
			return 'V';
		case Log.DEBUG:
			return 'D';
		case Log.INFO:
			return 'I';
		case Log.WARN:
			return 'W';
		case Log.ERROR:
			return 'E';
		default:
			return 'V';
		}
	}
	
	
	private void closeWriter() throws IOException {
		if (writer != null) {
			writer.close();
			writer = null;
			// Closing the writer closes the underlying stream and its channel; clearing both makes
			// ensureWriter open a fresh stream.
			channel = null;
		}
	}
	
	private void ensureWriter() throws IOException {
		// A missing file is recreated; an oversized one is trimmed, then reopened in append mode.
		if (logFile == null || !logFile.exists()) {
			closeWriter();
			createLogFile();
		} else if (logFile.length() > maxLogSize) {
			closeWriter();
			trimLogFile();
		}
		
		if (writer == null) {
			FileOutputStream fos = new FileOutputStream(logFile, true);
			channel = fos.getChannel();
			writer = new OutputStreamWriter(fos);
		}
	}
	
	private void trimLogFile() throws IOException {
		//只保留日志文件末尾 maxLogSize / 2 大小的内容。
		long toSkip = logFile.length() - maxLogSize / 2;
		// E.g. a 1,100,000-byte file gives toSkip = 1,100,000 - 524,288 = 575,712; a file at or
		// below half the limit is left alone.
		if (toSkip > 0) {
			// Copies the log aside, then rewrites the original from the copy, so the copy can
			// restore it on failure.
			String tempPath = 
					FileUtils.copyTo(
							logFile.getAbsolutePath(), 
							logFile.getParent());
			
			File tempLogFile = new File(tempPath);
			
			BufferedReader reader = null;
			BufferedWriter nWriter = null;
			try {
				reader = new BufferedReader(
						new InputStreamReader(
								new FileInputStream(tempLogFile)));
				nWriter = new BufferedWriter(
								new OutputStreamWriter(
										new FileOutputStream(logFile, false)));
				
				reader.skip(toSkip);
				/*
				 * 这里只需要skip过后的下一个整行即可，因为只存在中文乱码，所以利用String的性质
				 * 可以肯定的是到下一行时的位置是一个合法的位置.
				 */
				reader.readLine();
				String line = null;
				while ((line = reader.readLine()) != null) {
					nWriter.write(line);
					nWriter.write("\r\n");
				}
				
				nWriter.close();
			} catch (Exception e) {
				try {
					reader.close();
				} catch (Exception e1) {
					
				}
				//出错时用临时副本恢复原日志文件
				if (tempLogFile.exists() && logFile.delete()) {
					tempLogFile.renameTo(logFile);
				}
				throw e;
			} finally {
				try {
					nWriter.close();
				} catch (Exception e) {
					
				}
				try {
					reader.close();
				} catch (Exception e) {
					
				}
			}
			// The copy is deleted only after a successful rewrite.
			tempLogFile.delete();
		}
	}
	
	private void createLogFile() throws IOException {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
		// The log directory is the app directory plus "log", created if absent.
		File sdFile = StorageUtils.getAppDir(context, mounted);
		File sdLogFile = new File(sdFile, "log");
		sdLogFile.mkdirs();
		
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Finds this process by pid among running app processes; if it is not found, logFile is
		// left unchanged.
		List appProcessList = activityManager.getRunningAppProcesses();
		int pid = android.os.Process.myPid();
		ActivityManager.RunningAppProcessInfo appProcess = null;
		Iterator iterator = appProcessList.iterator();
		do {
			if (!iterator.hasNext()) {
				appProcess = null;
				break;
			}
			appProcess = (ActivityManager.RunningAppProcessInfo) iterator
					.next();
		} while (appProcess.pid != pid);

		if (appProcess != null) {
			// Both ':' and '.' become '_', so a process named "a.b:c" logs to a_b_c.log.
			String name = appProcess.processName.replace(":", ".");
			name = name.replace(".", "_");
			logFile = new File(sdLogFile, name + ".log");
			if (!logFile.exists())
				logFile.createNewFile();
		}
	}

	//下面的方法为实现父类的方法
	@Override
	public void onLog(int level, String tag, String msg, Throwable t) {
		LogRecord record = new LogRecord(level, tag, msg, t);
		// Only queues the record, so callers never block on file I/O.
		handler.obtainMessage(WHAT_UPDATE_RECORD, record).sendToTarget();
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			closeWriter();
		} catch (Exception e) {
			Log.e("LogCtrl", "LogCtrl finalize meet exception", e);
		} finally {
			super.finalize();
		}
	}
}

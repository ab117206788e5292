/*
 * Runs report storage and UDP sending on one lowest-priority handler thread that is created on
 * demand and quits after ten idle minutes. queueStore and queueUdp post messages under LOCK. A
 * store message appends one line per report to a per-account PrintStream for the current day; the
 * stream is opened lazily and closed when the day rotates or the thread quits. Writes of most
 * report types stop once the log directory grows past 20 MB. TCP sending bypasses the thread and
 * starts one TcpSender per report.
 */
package cn.sybedor.android.log;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.text.format.DateUtils;

import cn.sybedor.android.utils.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

public class ReportWriter extends Handler {

	private static volatile ReportWriter instance;

	/**
	 * Held while posting and while quitIfIdle checks for pending work, so no message can be posted
	 * to a writer that has already decided to quit; once instance is cleared, the next post starts
	 * a fresh thread.
	 */
	private static final ReentrantLock LOCK = new ReentrantLock();

	private final Context context;

	private static final int QUIT_DELAY = 10 * 60 * 1000;
	private static final int WHAT_QUIT_CHECK = 0x1;
	private static final int WHAT_STORE = 0x2;
	private static final int WHAT_SEND_UDP = 0x3;
	private static final int WHAT_ROTATE = 0x4;
	private static final int MAX_LOG_SIZE = 20 * 1024 * 1024;
	private static final int LOG_SIZE_CHECK_INTERVAL = 60 * 1000;

	/**
	 * Maps each account to its open stream; a null value records a failed open, so writes for that
	 * account are skipped until the streams are next closed.
	 */
	private HashMap printStreams = new HashMap();

	/**
	 * Midnight that starts the current day, used in file names; nextRotateTime holds the following
	 * day's start in milliseconds.
	 */
	private Date rotateDate;
	private long nextRotateTime;
	/**
	 * Last measured size of the log directory and the time of that measurement; both are -1 until
	 * the first measurement.
	 */
	private long cachedLogSize = -1;
	private long lastSizeCheckTime = -1;

	/**
	 * Each TCP report gets its own thread and does not pass through the handler or LOCK.
	 */
	public static void queueTcp(Context context, AbsReport report) {
		new TcpSender(report, context).start();
	}

	private static ReportWriter getInstance(Context context) {
		ReportWriter result = instance;
		if (result == null) {
			synchronized (ReportWriter.class) {
				result = instance;
				if (result == null) {
					HandlerThread thread = new HandlerThread("Report writer",
							Process.THREAD_PRIORITY_LOWEST);
					thread.start();
					instance = new ReportWriter(context, thread.getLooper());
					result = instance;
				}
			}
		}
		return result;
	}

	public ReportWriter(Context context, Looper looper) {
		super(looper);
		this.context = context;
	}

	public static void queueUdp(Context context, AbsReport report) {
		LOCK.lock();
		try {
			getInstance(context).obtainMessage(WHAT_SEND_UDP, report)
								.sendToTarget();
		} finally {
			LOCK.unlock();
		}
	}

	public static void queueStore(Context context, AbsReport report) {
		LOCK.lock();
		try {
			getInstance(context).obtainMessage(WHAT_STORE, report).sendToTarget();
		} finally {
			LOCK.unlock();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case WHAT_QUIT_CHECK:
			quitIfIdle();
			break;
		case WHAT_ROTATE:
			closeStreams();
			break;
		case WHAT_SEND_UDP:
			// A failure on one report is swallowed so the thread keeps serving later messages.
			try {
				AbsReport report = (AbsReport) msg.obj;
				sendUdpPacket(report);
			} catch (Throwable ignore) {
			}
			// Every handled report pushes the quit check ten minutes further out.
			scheduleQuitCheck();
			break;
		case WHAT_STORE:
			try {
				AbsReport report = (AbsReport) msg.obj;
				writeReport(getPrintStream(report.getAccount()), report);
			} catch (Throwable ignore) {
			}
			scheduleQuitCheck();
			break;
		default:
			super.handleMessage(msg);
		}
	}

	private void scheduleQuitCheck() {
		removeMessages(WHAT_QUIT_CHECK);
		sendEmptyMessageDelayed(WHAT_QUIT_CHECK, QUIT_DELAY);
	}

	/**
	 * Quits only if no store or UDP message is pending; otherwise it returns, and the next handled
	 * report schedules a new check.
	 */
	private void quitIfIdle() {
		LOCK.lock();
		try {
			if (!hasMessages(WHAT_STORE) 
					&& !hasMessages(WHAT_SEND_UDP)) {
				closeStreams();
				instance = null;
			} else {
				return;
			}
		} finally {
			LOCK.unlock();
		}
		Looper looper = getLooper();
		if (looper != null) {
			looper.quit();
		}
		// Listing the log files here is used only for its side effect of deleting files older than
		// fourteen days.
		ReportStore.getInstance(context).getLogFiles();
	}

	@Override
	protected void finalize() throws Throwable {
		closeStreams();
		super.finalize();
	}

	private void writeReport(PrintStream printStream, AbsReport report) {
		if (report == null || printStream == null || !report.isNeedStore()) {
			return;
		}
		// A failed measurement returns -1, which passes the limit check and leaves the cache
		// invalid, so the next write measures again.
		if (isSizeLimited(report.type, report.getName())) {
			cachedLogSize = getLogDirSize();
			if (cachedLogSize > MAX_LOG_SIZE) {
				return;
			}
		}
		String msg = ReportStore.getReportString(report, context);
		if (!TextUtils.isEmpty(msg)) {
			printStream.println(msg);
		}
	}

	// Environment, app info, crash and file list reports are always written.
	private boolean isSizeLimited(String type, String name) {
		if (type.equals("env")) {
			return false;
		}
		if (type.equals("appinfo")) {
			return false;
		}
		if (type.equals("error") && name.equals("crash")) {
			return false;
		}
		if (type.equals("page") && name.equals("file_list")) {
			return false;
		}
		return true;
	}

	/**
	 * Reuses the cached size while it is positive and the last check was at most a minute ago;
	 * each reuse also moves the check time forward, so writes arriving less than a minute apart
	 * keep using the cached value.
	 */
	private long getLogDirSize() {
		long time = System.currentTimeMillis();
		if (cachedLogSize > 0 && lastSizeCheckTime > 0 && time 
				- lastSizeCheckTime <= LOG_SIZE_CHECK_INTERVAL) {
			lastSizeCheckTime = time;
			return cachedLogSize;
		}
		try {
			long result = getDirSize(ReportStore.getLogDir(context));
			lastSizeCheckTime = System.currentTimeMillis();
			return result;
		} catch (Exception e) {
			LogUtil.error("ReportWriter", "error", e);
		}
		return -1;
	}

	private long getDirSize(File f) {
		long size = 0;
		if (f != null) {
			if (f.isFile()) {
				size = f.length();
			} else {
				File[] listFiles = f.listFiles();
				if (listFiles != null) {
					for (int i = 0; i < listFiles.length; i++) {
						size += getDirSize(listFiles[i]);
					}
				}
			}
		}
		return size;
	}

	private PrintStream getPrintStream(String account) {
		rotateIfNeeded();
		PrintStream printer;
		if (printStreams.containsKey(account)) {
			printer = (PrintStream) printStreams.get(account);
		} else {
			PrintStream tmp = null;
			try {
				File file = ReportStore.getLogFile(context, rotateDate, account);
				tmp = new PrintStream(new FileOutputStream(file, true), true);
				// A new or empty file first gets an environment report as its header line.
				if (file.length() <= 0) {
					writeReport(tmp, new EnvReport(context, account));
				}
			} catch (Throwable e) {
				LogUtil.warn("ReportWriter", "Faied create log printer.", e);
			} finally {
				printStreams.put(account, tmp);
			}
			printer = tmp;
		}
		return printer;
	}

	private void rotateIfNeeded() {
		long time = System.currentTimeMillis();
		// Rotates on the first call (nextRotateTime starts at 0), after the next day begins, or
		// when the clock has moved back before the start of the current day.
		if (time >= nextRotateTime || time < nextRotateTime 
				- DateUtils.DAY_IN_MILLIS) {
			closeStreams();

			Date now = new Date(time);
			now.setHours(0);
			now.setMinutes(0);
			now.setSeconds(0);
			rotateDate = now;
			// The setters clear hours, minutes and seconds; dividing by 1000 drops the leftover
			// milliseconds, so the result is the day's start plus one day.
			nextRotateTime = now.getTime() / 1000 * 1000 + DateUtils.DAY_IN_MILLIS;
			// The delayed rotate message closes the streams at that time, so the next write
			// reopens files under the new date.
			sendEmptyMessageDelayed(WHAT_ROTATE, nextRotateTime - time);
		}
	}

	private void closeStreams() {
		if (!printStreams.isEmpty()) {
			// The map is emptied before closing, so it stays clear even if a close throws.
			HashMap tmp = new HashMap(printStreams);
			printStreams.clear();
			Iterator iterator = tmp.values().iterator();
			while (iterator.hasNext()) {
				PrintStream stream = (PrintStream) iterator.next();
				if (stream != null) {
					try {
						stream.close();
					} catch (Throwable ignore) {
					}
				}
			}
		}
	}

	private void sendUdpPacket(AbsReport report) throws IOException {
		// The UDP flag and the network are checked again when the message is handled; each report
		// goes out as one UTF-8 datagram.
		if (report != null && report.isUdpDirectSend() && NetworkUtils.isNetworkAvailable(context)) {
			String data = report.getSendStr(context, true);
			DatagramSocket udpSock = new DatagramSocket();
			try {
				InetAddress addr = InetAddress.getByName("info.analysis.example");
				byte[] b = data.getBytes("UTF-8");
				DatagramPacket pkg = new DatagramPacket(b, b.length, 
						addr, 8080);
				udpSock.send(pkg);
			} finally {
				udpSock.close();
			}
		}
	}

}

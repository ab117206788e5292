/*
 * Manages on-disk report logs: send routes a report to the UDP, TCP or storage queues on
 * ReportWriter, and getLogFile names the per-day, per-account files that the writer appends to in
 * the private "log_store" directory. moveToSendFile gzips a finished log into the "pre_send"
 * directory. listFiles serves both directories and deletes files whose names date from more than
 * fourteen days ago. File names start with a yyyyMMdd date, so the date cutoffs work by plain
 * string comparison.
 */
package cn.sybedor.android.log;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import cn.sybedor.android.utils.EnvInfo;
import cn.sybedor.android.utils.EnvKey;
import cn.sybedor.android.utils.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class ReportStore {

	private static final SimpleDateFormat DATE_FORMAT =
			new SimpleDateFormat("yyyyMMdd");

	private static volatile ReportStore instance;

	private final Context context;
	private final Comparator fileComparator = new FileComparator(this);

	private ReportStore(Context context) {
		this.context = context;
	}

	/**
	 * Double-checked on the volatile field so only one store is created; the first caller's
	 * context is kept and later contexts are ignored.
	 */
	public static ReportStore getInstance(Context context) {
		ReportStore result = instance;
		if (result == null) {
			synchronized (ReportStore.class) {
				result = instance;
				if (result == null) {
					instance = new ReportStore(context);
					result = instance;
				}
			}
		}
		return result;
	}

	private File getPreSendFile(String name, String suffix) {
		File dir = context.getDir("pre_send", Context.MODE_PRIVATE);
		// Name and suffix are joined directly, so name "u1" with ".tmp" gives "u1.tmp".
		return new File(dir, name + suffix);
	}

	/**
	 * Builds "<date>_<account>[_<suffix>].log", using "no_user" for an empty account; e.g. account
	 * "u1" in a process whose suffix is "push" gives "<yyyyMMdd>_u1_push.log".
	 */
	static File getLogFile(Context context, Date date, String account) {
		File dir = context.getDir("log_store", Context.MODE_PRIVATE);
		if (TextUtils.isEmpty(account)) {
			account = "no_user";
		}
		String time = formatDate(date); 
		String suffix = getProcessSuffix(context);
		String fileName;
		if (TextUtils.isEmpty(suffix)) {
			fileName = String.format("%s_%s", time, account);
		} else {
			fileName = String.format("%s_%s_%s", time, account, suffix);
		}
		return new File(dir, fileName + ".log");
	}

	/**
	 * Formats the date that lies a whole number of days from now; -14 gives the date two weeks
	 * ago.
	 */
	private static String getDateStringOffset(int offset) {
		Date date = new Date(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS * offset);
		return formatDate(date);
	}

	private static String formatDate(Date date) {
		return DATE_FORMAT.format(date);
	}

	public static File getLogDir(Context context) {
		return context.getDir("log_store", Context.MODE_PRIVATE);
	}

	protected static String getReportString(AbsReport report, Context context) {
		String result = null;
		if (report != null) {
			try {
				String s = report.getStoreData(context).toString();
				// Line breaks become ESC characters so each report stays on one log line, since
				// the writer emits one println per report.
				s = s.replaceAll("\n", "\u001b");
				s = s.replaceAll("\r", "\u001b");
				result = s;
			} catch (Exception e) {
				LogUtil.warn("ReportFactory", "Failed save report. type:"
						+ report.type, e);
			}
		}
		return result;
	}

	/**
	 * Each path is queued asynchronously and independently; the two network paths are skipped when
	 * no network is available, while storage does not depend on it.
	 */
	public void send(AbsReport report) {
		if (report.isUdpDirectSend() && NetworkUtils.isNetworkAvailable(context)) {
			sendUdp(report);
		}
		if (report.isTcpDirectSend() && NetworkUtils.isNetworkAvailable(context)) {
			sendTcp(report);
		}
		if (report.isNeedStore()) {
			storeReport(report);
		}
	}

	/**
	 * Compresses to "<name>.tmp" first and only then renames it to "<name>.log". A
	 * half-written archive therefore never carries the name getPreSendFiles lists. Returns false
	 * for a missing file, an empty name or any exception.
	 */
	public boolean moveToSendFile(File file, String name) {
		if (file != null && !TextUtils.isEmpty(name)
				&& file.exists() && file.isFile()) {
			boolean error = true;
			File tmp = null;
			try {
				tmp = getPreSendFile(name, ".tmp");
				// Clears a temp file left by an earlier failed attempt.
				tmp.delete();
				compressFile(file, tmp);
				File dest = getPreSendFile(name, ".log");
				// Removes any earlier archive of the same name before the rename.
				dest.delete();
				tmp.renameTo(dest);
				error = false;
			} catch (Throwable e) {
				LogUtil.warn("ReportFactory", 
						"Meet exception when genreate Send Data.", e);
			}
			return !error;
		}
		return false;
	}

	private void compressFile(File src, File dest) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(src));
			out = new BufferedOutputStream(
					new GZIPOutputStream(new FileOutputStream(dest)));
			byte[] buffer = new byte[16384];
			int len;
			// read returns -1 only at end of stream; closing out first flushes the gzip trailer
			// into dest.
			while ((len = in.read(buffer)) >= 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
		}
	}

	public List getLogFiles() {
		return listFiles("log_store", ".log");
	}

	public List getPreSendFiles() {
		return listFiles("pre_send", ".log");
	}

	/**
	 * Returns null for a null file or a name without the ".log" suffix.
	 */
	public String getLogName(File file) {
		String result = null;
		if (file != null) {
			String name = file.getName();
			if (name.endsWith(".log")) {
				result = name.substring(0, 
						name.length() - ".log".length());
			}
		}
		return result;
	}

	/**
	 * Returns null when the directory is missing or empty, otherwise a list that may be empty.
	 */
	private List listFiles(String dirName, String suffix) {
		File dir = context.getDir(dirName, Context.MODE_PRIVATE);
		File[] fs = dir == null ? null : dir.listFiles();
		if (fs != null && fs.length > 0) {
			Arrays.sort(fs, fileComparator);

			String today = getDateStringOffset(0);
			String obsolate = getDateStringOffset(-14);

			ArrayList ret = new ArrayList();
			for (File f : fs) {
				if (f == null || !f.isFile()) {
					continue;
				}
				String name = f.getName();
				// Names that sort before the cutoff date string date from more than fourteen days
				// ago and are deleted, whatever their suffix.
				if (obsolate.compareTo(name) > 0) {
					f.delete();
				} else if (today.compareTo(name) > 0) {
					if (name.endsWith(suffix)) {
						ret.add(f);
					}
				}
			}
			return ret;
		}
		return null;
	}

	private void sendUdp(AbsReport report) {
		ReportWriter.queueUdp(context, report);
	}

	private void sendTcp(AbsReport report) {
		ReportWriter.queueTcp(context, report);
	}

	private void storeReport(AbsReport report) {
		ReportWriter.queueStore(context, report);
	}

	/**
	 * Returns the part of the process name after the package name and one separator, e.g. package
	 * "a.b" and process "a.b:push" give "push"; it is empty when the process name is null or no
	 * longer than the package name.
	 */
	private static String getProcessSuffix(Context context) {
		String processName = EnvInfo.get(context, EnvKey.PROCESS_NAME);
		String appPackage = EnvInfo.get(context, EnvKey.APP_PACKAGE);
		int dpLen = appPackage == null ? 0 : appPackage.length();
		return (processName == null || processName.length() <= dpLen) ?
				"" : processName.substring(dpLen + 1);
	}

}

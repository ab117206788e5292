/*
 * Static logging front end. Each level method prints to logcat through printLog and then forwards
 * the call to the listener set by setListener, such as a LogController.
 */
package cn.sybedor.android.log;

import android.util.Log;

public final class LogUtil {
	
	private static volatile LogListener sListener;
	
	public static void setListener(LogListener l) {
		sListener = l;
	}
	
	public static int verbose(String tag, String msg) {
		return printLog(Log.VERBOSE, tag, msg, null);
	}
	
	public static int debug(String tag, String msg) {
		return printLog(Log.DEBUG, tag, msg, null);
	}
	
	public static int debug(String tag, String msg, Throwable t) {
		return printLog(Log.DEBUG, tag, msg, t);
	}
	
	public static int info(String tag, String msg) {
		return printLog(Log.INFO, tag, msg, null);
	}
	
	public static int info(String tag, String msg, Throwable t) {
		return printLog(Log.INFO, tag, msg, t);
	}
	
	public static int warn(String tag, String msg) {
		return printLog(Log.WARN, tag, msg, null);
	}
	
	public static int warn(String tag, Throwable t) {
		return printLog(Log.WARN, tag, null, t);
	}
	
	public static int warn(String tag, String msg, Throwable t) {
		return printLog(Log.WARN, tag, msg, t);
	}
	
	public static int error(String tag, String msg) {
		return printLog(Log.ERROR, tag, msg, null);
	}
	
	public static int error(String tag, String msg, Throwable t) {
		return printLog(Log.ERROR, tag, msg, t);
	}
	
	private static int printLog(int level, String tag, String msg, Throwable t) {
		// Logcat gets the message, or an empty string if it is null, plus the stack trace; the
		// listener gets the original msg and throwable unchanged.
		String text = msg;
		if (text == null) {
			text = "";
		}
		if (t != null) {
			text += "\n" + Log.getStackTraceString(t);
		}
		int ret = Log.println(level, tag, text);
		// Reads the volatile listener once, so a concurrent setListener(null) cannot cause a null
		// call.
		LogListener l = sListener;
		if (l != null) {
			l.onLog(level, tag, msg, t);
		}
		
		return ret;
	}
}

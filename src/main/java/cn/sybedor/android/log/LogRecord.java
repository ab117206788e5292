/*
 * Immutable log entry stamped with the current time on creation, formatted for the log file by
 * toString.
 */
package cn.sybedor.android.log;

import android.util.Log;

import java.util.Date;

class LogRecord {
	public final int level;
	public final String tag, message;
	public final Throwable throwable;
	public final long timestamp;
	
	public LogRecord(int level, String tag, String msg, Throwable t) {
		timestamp = System.currentTimeMillis();
		this.level = level;
		this.tag = tag;
		this.message = msg;
		this.throwable = t;
	}

	/**
	 * Writes time, level letter, tag and message, each followed by a tab, with an optional stack
	 * trace after a CRLF; a null message is omitted rather than written as "null".
	 */
	@Override
    public String toString() {
	    StringBuffer sb = new StringBuffer();
	    sb.append(LogController.fileNameFormat.format(new Date(timestamp))).append("\t");
	    sb.append(LogController.levelToChar(level)).append("\t");
	    sb.append(tag).append("\t");
	    if (message != null)
	    	sb.append(message).append("\t");
	    
	    if (throwable != null) {
	    	sb.append("\r\n");
	    	sb.append(Log.getStackTraceString(throwable));
	    }
	    return sb.toString();
    }

	
}

/*
 * Callback that receives each log call's level, tag, message and throwable.
 */
package cn.sybedor.android.log;

public interface LogListener {
	
	void onLog(int level, String tag, String msg, Throwable t);
}

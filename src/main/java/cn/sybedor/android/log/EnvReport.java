/*
 * Environment report of type "env" with name "default" and no extra, flagged only for storing
 * (FLAG_TCP_PANDDING) rather than direct sending. When getValue runs, it fills params with device
 * model, screen size, SDK version and operators, read from EnvInfo through the context kept at
 * construction.
 */
package cn.sybedor.android.log;

import android.content.Context;

import cn.sybedor.android.utils.EnvInfo;
import cn.sybedor.android.utils.EnvKey;

import org.json.JSONException;
import org.json.JSONObject;

public class EnvReport extends AbsReport {
	
	private final static String KEY_DEVICE_MODEL = "model";
	
	private final static String KEY_SCREEN_SIZE = "resolution";
	
	private final static String KEY_FRAMEWORK_VER = "sysver";
	
	private final static String KEY_OPERATORS = "operators";
	
	private final static String NAME_DEFAULT = "default";
	
	private final Context mContext;
	
	/**
	 * Protected, so only code in this package or in subclasses can create it.
	 */
	protected EnvReport(Context context, String account) {
		super("env");
		mContext = context;
		setBasicAttr(account, NAME_DEFAULT);
	}

	@Override
    protected int getSendFlag() {
		return FLAG_TCP_PANDDING;
    }

	@Override
    protected JSONObject getValue() throws JSONException {
		JSONObject data = new JSONObject();
		data.put(KEY_DEVICE_MODEL, 
				EnvInfo.get(mContext, EnvKey.DEVICE_MODEL));
		data.put(KEY_SCREEN_SIZE, 
				EnvInfo.get(mContext, EnvKey.SCREEN_SIZE));
		data.put(KEY_FRAMEWORK_VER, 
				EnvInfo.get(mContext, EnvKey.SDK_VERSION));
		data.put(KEY_OPERATORS, 
				EnvInfo.get(mContext, EnvKey.OPERATORS));
	    return data;
    }

}
